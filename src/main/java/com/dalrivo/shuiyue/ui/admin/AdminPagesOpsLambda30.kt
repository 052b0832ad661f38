/*
 * Builds lazy-list content: each call receives a LazyListScope and passes it to
 * adminPagesLambda30, together with the thirteen values captured at construction.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The class holds the state holders themselves, not copies of their values, so adminPagesLambda30
 * reads whatever they contain at the time of each call.
 */
internal class AdminPagesOpsLambda30(
	private val busy: MutableState<Any?>,
	private val err: MutableState<Any?>,
	private val onDone: Function1<Any?, Unit>,
	private val delete: Function1<Any?, Unit>,
	private val scope: CoroutineScope,
	private val ctx: AdminCtx,
	private val code: MutableState<Any?>,
	private val name: MutableState<Any?>,
	private val amount: MutableState<Any?>,
	private val durationDays: MutableState<Any?>,
	private val active: MutableState<Any?>,
	private val pkg: MutableIntState,
	private val confirmDelete: MutableState<Any?>,
) : Function1<LazyListScope, Unit> {
	/**
	 * The scope argument goes last, after the fields in the order they are declared.
	 */
	override fun invoke(p1: LazyListScope) = adminPagesLambda30(busy, err, onDone, delete, scope, ctx, code, name, amount, durationDays, active, pkg, confirmDelete, p1)
}
