/*
 * Picks the pay button's text by whether payment goes through Alipay or a generic payment page.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.dalrivo.shuiyue.ui.components.Text

@Composable
internal fun androidx.compose.foundation.layout.RowScope.PayButtonLabel(isAlipay: Boolean) {
    Text(if (isAlipay) "打开支付宝支付" else "打开支付页面")
}
