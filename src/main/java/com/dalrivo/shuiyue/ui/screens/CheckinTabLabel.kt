/*
 * Renders the check-in tab's label inside a row: a small outlined check icon, a 6dp gap, then text
 * that switches on today's check-in state.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalrivo.shuiyue.data.CheckinStatus
import com.dalrivo.shuiyue.ui.components.Text

@Composable
internal fun androidx.compose.foundation.layout.RowScope.CheckinTabLabel(status: CheckinStatus?) {
    Icon(
        Icons.Outlined.CheckCircle,
        null,
        Modifier.size(16.dp),
    )
    Spacer(Modifier.width(6.dp))
    // A null status makes the safe call yield null, which is not true, so it shows the same
    // unclaimed text as not having checked in today.
    Text(if (status?.checkedToday == true) "今日已签到" else "签到领取")
}
