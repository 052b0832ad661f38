/*
 * Shows the registration settings: a multi-line announcement field and a switch for open
 * registration. Both controls read from and write straight back to the caller's MutableState, so
 * this section keeps no state of its own.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.AdminSettingsRegisterSection(
    announcement: MutableState<String>,
    allowRegister: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(Spacing.l),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The field fills the width and starts three lines tall. It grows to six lines and then
        // scrolls. Its label and placeholder come from announcementLabel and
        // announcementPlaceholder.
        OutlinedTextField(
            value = announcement.value,
            onValueChange = { announcement.value = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyMedium,
            label = { announcementLabel() },
            placeholder = { announcementPlaceholder() },
            maxLines = 6,
            minLines = 3,
            shape = RoundedCornerShape(Radius.control),
        )
        // Turning the switch off sets allowRegister to false, and the subtitle warns that new
        // users can then no longer register on their own.
        SwitchLine(
            title = "开放注册",
            subtitle = "关闭后新用户无法自助注册",
            checked = allowRegister.value,
            onChange = { allowRegister.value = it },
        )
    }
}
