/*
 * Supplies lazy-list content: each call hands the given LazyListScope, the captured msgs list and
 * seven other captured values to adminPagesLambda59.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Unlike the state holders, msgs is a plain List reference fixed at construction.
 */
internal class AdminPagesOpsLambda59(
	private val msgs: List<Any?>,
	private val typing: MutableState<Any?>,
	private val conv: JsonObject,
	private val scope: CoroutineScope,
	private val ctx: AdminCtx,
	private val listState: MutableState<Any?>,
	private val goChat: MutableState<Any?>,
	private val back: MutableState<Any?>,
) : Function1<LazyListScope, Unit> {
	override fun invoke(p1: LazyListScope) = adminPagesLambda59(msgs, typing, conv, scope, ctx, listState, goChat, back, p1)
}
