/*
 * Renders the captcha settings block of the admin auth page as a composable lambda that runs
 * inside a ColumnScope. One row edits the captcha ID and one masked row edits the captcha key,
 * both reading and writing the MutableState holders passed in by the caller. The key-set flag
 * changes only the label and hint, never the stored key.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AdminAuthPageCaptchaSection(
    private val captchaId: MutableState<String>,
    private val captchaKeySet: MutableState<Boolean>,
    private val captchaKey: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        with(columnScope) {
            Column(
                modifier = Modifier.padding(horizontal = Spacing.l).padding(bottom = Spacing.l),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                FormRow(
                    "Captcha ID",
                    adminAuthPageCaptchaId(captchaId),
                    onValueChange = remember { { setAdminAuthPageCaptchaId(captchaId, it) } },
                )
                // When a key is already set, the label gains "(already set)" and the hint says
                // that leaving the field blank keeps it unchanged; otherwise the hint is empty.
                FormRow(
                    if (adminAuthPageCaptchaKeySet(captchaKeySet)) {
                        "Captcha Key（已设置）"
                    } else {
                        "Captcha Key"
                    },
                    adminAuthPageCaptchaKey(captchaKey),
                    secret = true,
                    hint = if (adminAuthPageCaptchaKeySet(captchaKeySet)) "留空表示不修改" else "",
                    onValueChange = remember { { setAdminAuthPageCaptchaKey(captchaKey, it) } },
                )
            }
        }
    }
}
