/*
 * Holds a fixed set of captured values and, as a JsonObject callback, forwards each call with them
 * to adminPagesLambda18.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class AdminPagesOpsLambda18(
	private val ctx: AdminCtx,
	private val q: JsonObject,
	private val scope: CoroutineScope,
	private val list: MutableState<Any?>,
	private val total: MutableState<Any?>,
	private val err: MutableIntState,
) : Function1<JsonObject, Unit> {
	/**
	 * The argument order here must match the parameter list of adminPagesLambda18, with p1 passed
	 * last.
	 */
	override fun invoke(p1: JsonObject) = adminPagesLambda18(ctx, q, scope, list, total, err, p1)
}
