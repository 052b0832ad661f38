/*
 * Lays out the basic site settings as three labelled text rows for site name, slogan and currency
 * name. Each row reads its text from the caller's MutableState and writes every edit straight
 * back. The caller therefore owns the values and sees each change as it is typed.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.AdminSettingsBasicSection(
    siteName: MutableState<String>,
    slogan: MutableState<String>,
    currency: MutableState<String>,
) {
    // This inner Column adds padding and 10dp gaps between the rows, nested inside the column
    // whose scope is the receiver.
    Column(
        modifier = Modifier.padding(Spacing.l),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        FormRow(
            label = "站点名称",
            value = siteName.value,
            onValueChange = { siteName.value = it },
            placeholder = "显示在登录页与侧边栏",
        )
        FormRow(
            label = "站点标语",
            value = slogan.value,
            onValueChange = { slogan.value = it },
            placeholder = "一句话说明这个产品",
        )
        FormRow(
            label = "货币名称",
            value = currency.value,
            onValueChange = { currency.value = it },
            placeholder = "例如 灵汐、金币、星石",
        )
    }
}
