/*
 * Renders a month card's price inside a row as a yuan sign followed by the formatted discount
 * value.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.dalrivo.shuiyue.data.MonthCard
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.formatPrice

@Composable
internal fun androidx.compose.foundation.layout.RowScope.MonthCardTabPrice(card: MonthCard) {
    // Only the discount field is shown here.
    Text("¥${formatPrice(card.discount)}")
}
