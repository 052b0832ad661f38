/*
 * Holds a context, a scope, a row object and three state holders, and forwards each incoming
 * JsonObject together with them to adminPagesLambda40.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class AdminPagesOpsLambda40(
	private val ctx: AdminCtx,
	private val scope: CoroutineScope,
	private val row: JsonObject,
	private val items: MutableState<Any?>,
	private val total: MutableState<Any?>,
	private val selected: MutableIntState,
) : Function1<JsonObject, Unit> {
	/**
	 * The incoming object is the final argument.
	 */
	override fun invoke(p1: JsonObject) = adminPagesLambda40(ctx, scope, row, items, total, selected, p1)
}
