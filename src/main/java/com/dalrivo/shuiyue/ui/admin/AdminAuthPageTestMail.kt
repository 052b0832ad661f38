/*
 * Posts a test-mail request whose "to" field is the testTo text with leading and trailing
 * whitespace trimmed. Failures from the post are not caught here and reach the caller.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class AdminAuthPageTestMail(
    private val ctx: AdminCtx,
    private val testTo: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        ctx.api.post(
            "/api/admin/auth-settings/test-mail",
            buildJsonObject { put("to", adminAuthPageTestTo(testTo).trim()) },
        )
    }
}
