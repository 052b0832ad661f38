/*
 * A no-argument callback that, each time it runs, calls adminPagesLambda33 with the scope,
 * context, two state holders and query object it captured.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class AdminPagesOpsLambda33(
	private val scope: CoroutineScope,
	private val ctx: AdminCtx,
	private val err: MutableState<Any?>,
	private val busy: MutableIntState,
	private val q: JsonObject,
) : Function0<Unit> {
	override fun invoke() = adminPagesLambda33(scope, ctx, err, busy, q)
}
