/*
 * Packages the scope, five state holders and admin context so that adminPagesSystemAction can be
 * passed around as a no-argument callback. Each invoke forwards the same captured values in the
 * same order.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AdminPagesSystemAction(
    private val scope: CoroutineScope,
    private val state: MutableState<Boolean>,
    private val state1: MutableState<Long?>,
    private val state2: MutableState<String>,
    private val state3: MutableState<String>,
    private val state4: MutableState<String>,
    private val state5: MutableState<String>,
    private val ctx: AdminCtx,
) : Function0<Unit> {
    override fun invoke() = adminPagesSystemAction(scope, state, state1, state2, state3, state4, state5, ctx)
}
