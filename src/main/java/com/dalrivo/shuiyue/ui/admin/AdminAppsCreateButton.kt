/*
 * Shows the primary create button; tapping it sets the shared creating flag to true.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AdminAppsCreateButton(creating: MutableState<Boolean>) {
    PrimaryButton("新建作品", onClick = { creating.value = true })
}
