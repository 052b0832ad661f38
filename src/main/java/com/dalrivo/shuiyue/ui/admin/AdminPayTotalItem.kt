/*
 * Draws the order-ledger section header with the total order count and the paid amount taken from
 * the orders state. While orders is null, it shows 0 and 0.0.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.dbl
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.ui.components.Text
import kotlinx.serialization.json.JsonObject

private class AdminPayTotalItem(
    private val orders: MutableState<JsonObject?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        AdminSection("订单流水", adminNum(orders.value?.num("total") ?: 0L)) {
            // orders.value is read during composition, so this text recomposes whenever that state
            // object changes.
            Text(
                "实收 ${adminMoney(orders.value?.dbl("paidAmount") ?: 0.0)}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
