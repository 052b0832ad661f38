/*
 * Handles a nullable Uri: each call passes the Uri, null included, to adminPagesLambda8 with the
 * scope, two state holders, the urlInput object, the admin context, an Android Context and
 * safeKey.
 */
package com.dalrivo.shuiyue.ui.admin

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class AdminPagesOpsLambda8(
	private val scope: CoroutineScope,
	private val err: MutableState<Any?>,
	private val uBusy: MutableState<Any?>,
	private val urlInput: JsonObject,
	private val ctx: AdminCtx,
	private val context: Context,
	private val safeKey: MutableState<Any?>,
) : Function1<Uri?, Unit> {
	override fun invoke(p1: Uri?) = adminPagesLambda8(scope, err, uBusy, urlInput, ctx, context, safeKey, p1)
}
