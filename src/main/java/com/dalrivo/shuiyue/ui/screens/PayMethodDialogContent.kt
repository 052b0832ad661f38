/*
 * Builds the body of the payment-method picker: a title and note, a warning banner when no channel
 * is ready, a two-column grid of method cards, and a cancel button. Tapping a card passes that
 * method's code to onPick. Dismissal is left to the caller through onDismiss, which only the
 * cancel button triggers. payReady changes only whether the banner appears.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dalrivo.shuiyue.data.PayMethod
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.Text

import kotlin.collections.chunked

@Composable
internal fun PayMethodDialogContent(
    payReady: Boolean,
    methods: List<PayMethod>,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    Column(Modifier.padding(20.dp)) {
        Text("选择支付方式", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(
            "支付完成后积分自动到账",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (!payReady) {
            Spacer(Modifier.height(10.dp))
            ErrorBanner("当前没有可用支付通道")
        }
        Spacer(Modifier.height(16.dp))

        // An empty list is replaced with a single Alipay entry, so the grid always has at least
        // one card.
        val displayList = methods.ifEmpty {
            listOf(
                PayMethod("alipay", "支付宝", "alipay"),
            )
        }
        // 双列网格（两个一行）
        displayList.chunked(2).forEach { line ->
            Row(
                Modifier.fillMaxWidth().padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // With three methods, chunked(2) gives one row of two and one row of one. Each
                // card has weight 1, and the lone last card is paired with an equal-weight spacer,
                // so it stays half width instead of stretching across the row.
                line.forEach { method ->
                    PayMethodCard(
                        method = method,
                        onClick = { onPick(method.code) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // 最后一行如果只有一个，补一个占位
                if (line.size == 1) Spacer(Modifier.weight(1f))
            }
        }

        Spacer(Modifier.height(6.dp))
        TextButton(onClick = onDismiss, Modifier.fillMaxWidth()) {
            Text("取消", fontWeight = FontWeight.SemiBold)
        }
    }
}
