/*
 * Gives the create button its text, which follows the view model's saving flag.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.vm.AgentsViewModel

@Composable
internal fun RowScope.SaveButtonLabel(vm: AgentsViewModel) {
            // While vm.saving is true the label reads as in progress, matching the disabled
            // button.
            val label = if (vm.saving) {
                "创建中…"
            } else {
                "创建"
            }
        Text(text = label)
}
