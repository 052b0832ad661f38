/*
 * A JsonObject callback that keeps a scope, a context, two state holders and an object named
 * items, and passes all five plus its argument to adminPagesLambda42.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class AdminPagesOpsLambda42(
	private val scope: CoroutineScope,
	private val ctx: AdminCtx,
	private val mode: MutableState<Any?>,
	private val selected: MutableIntState,
	private val items: JsonObject,
) : Function1<JsonObject, Unit> {
	override fun invoke(p1: JsonObject) = adminPagesLambda42(scope, ctx, mode, selected, items, p1)
}
