package com.dalrivo.shuiyue.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Paid
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.Currency
import com.dalrivo.shuiyue.data.ShopOrder
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.formatPrice
import com.dalrivo.shuiyue.ui.vm.PayDialogState

// 扫码支付弹窗内容：匹配支付方式 → 唤起 App / 二维码图 / 链接兜底。
@Composable
internal fun PaymentDialogContent(
    state: PayDialogState,
    order: ShopOrder?,
    context: Context,
    onOpenUrl: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(20.dp)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = if (state.paid) "支付成功" else "扫码支付",
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(androidx.compose.ui.Modifier.height(6.dp))
        // A null order gives an empty title, but amountLabel then shows the creating-order
        // placeholder instead, so the title and price appear only once an order exists.
        val title = order?.title.orEmpty()
        val amountLabel =
            if (order == null) "正在创建订单…" else "$title  ¥${formatPrice(order.amount)}"
        Text(
            amountLabel,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(androidx.compose.ui.Modifier.height(14.dp))

        // Branch order matters: paid wins over error, and any non-blank error hides every payment
        // option even when the order already carries a QR code or link. An error made only of
        // whitespace counts as no error.
        when {
            state.paid -> {
                Icon(
                    Icons.Outlined.Paid,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(androidx.compose.ui.Modifier.height(10.dp))
                Text(
                    Currency.of("灵汐已到账。"),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            state.error.isNotBlank() -> ErrorBanner(state.error)

            else -> {
                // With a null order all three values are empty, so no method matches, schemeUrl
                // stays blank and the spinner branch is shown.
                val method = order?.payMethod.orEmpty().lowercase()
                val payQr = order?.payQr.orEmpty()
                val payUrl = order?.payUrl.orEmpty()
                // The blob is lowercased, so substring checks are case-insensitive, but the
                // startsWith checks below test payQr in its own case.
                val blob = "$payQr $payUrl".lowercase()

                // Alipay is tested first and isWechat requires !isAlipay, so at most one flag is
                // true. For example, method "wxpay" with a payQr containing "alipay" gives
                // isAlipay true and isWechat false. Any method containing "wx" counts as WeChat.
                val isAlipay = "alipay" in method || "alipay" in blob || payQr.startsWith("alipays://")
                val isWechat = !isAlipay && (
                    "wx" in method || "wechat" in method ||
                        "weixin" in blob || "wxpay" in blob || payQr.startsWith("weixin://")
                    )

                val isWechatScheme = payQr.startsWith("weixin://")

                // 可唤起 App 的链接：明确的 payUrl > 一个本身就是 http 的 payQr。
                val schemeUrl = payUrl.ifBlank { if (payQr.startsWith("http")) payQr else "" }

                if (isWechatScheme) {
                    // 微信 weixin://：展示收款码，引导用微信【扫一扫】完成付款，也可先保存到相册。
                    QrImage(payQr, sizePx = 220)
                    Spacer(androidx.compose.ui.Modifier.height(10.dp))
                    Text(
                        "打开微信，用「扫一扫」扫描上方二维码完成支付。\n扫不到本机屏幕时，先保存图片，再用微信扫一扫里的「相册」选它。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(androidx.compose.ui.Modifier.height(12.dp))
                    OutlinedButton(
                        onClick = {
                            val ok = saveQrToAlbum(context, payQr)
                            Toast.makeText(
                                context,
                                if (ok) "二维码已保存到相册" else "保存失败，请直接扫码支付",
                                Toast.LENGTH_SHORT,
                            ).show()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("保存二维码图片")
                    }
                } else if (schemeUrl.isNotBlank()) {
                    // Keyed on schemeUrl, the effect opens the link once when this branch enters
                    // composition or when the URL changes, not on every recomposition. The button
                    // below lets the user retry by hand.
                    LaunchedEffect(schemeUrl) { onOpenUrl(schemeUrl) }
                    Button(
                        onClick = { onOpenUrl(schemeUrl) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // PayButtonLabel receives isAlipay, which is false for WeChat and for
                        // unknown methods alike.
                        PayButtonLabel(isAlipay)
                    }
                    Spacer(androidx.compose.ui.Modifier.height(10.dp))
                    Text(
                        "如未自动跳转，请点击上方按钮",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else if (payQr.isNotBlank()) {
                    // 仅在识别到微信或支付宝时提供唤起按钮；未知方式只给二维码。
                    if (isWechat || isAlipay) {
                        Button(
                            onClick = { onOpenUrl(payQr) },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // PayButtonIcon receives isWechat here, unlike PayButtonLabel above.
                            PayButtonIcon(isWechat)
                        }
                        Spacer(androidx.compose.ui.Modifier.height(10.dp))
                    }
                    QrImage(payQr, sizePx = 200)
                    Spacer(androidx.compose.ui.Modifier.height(10.dp))
                    val tip = when {
                        isWechat || isAlipay -> "或扫码支付"
                        else -> "请用对应 App 扫码支付"
                    }
                    Text(
                        tip,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else {
                    // Reached when payQr and payUrl are both blank, which includes the case where
                    // no order exists yet.
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        strokeWidth = 2.dp
                    )
                    Spacer(androidx.compose.ui.Modifier.height(8.dp))
                    Text("正在生成收款码…", style = MaterialTheme.typography.labelSmall)
                }

                // The polling hint appears only under the pending view, below whichever of its
                // four branches was chosen. It is never shown on the paid or error views.
                if (state.polling) {
                    Spacer(androidx.compose.ui.Modifier.height(10.dp))
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(13.dp),
                            strokeWidth = 2.dp
                        )
                        Spacer(androidx.compose.ui.Modifier.width(6.dp))
                        Text("等待支付结果…", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }

        Spacer(androidx.compose.ui.Modifier.height(16.dp))
        HorizontalDivider()
        Spacer(androidx.compose.ui.Modifier.height(10.dp))
        TextButton(
            onClick = onDismiss,
        ) {
            // All three labels trigger the same onDismiss: "完成" after payment, "取消" on error, and
            // "取消支付" otherwise.
            Text(
                if (state.paid) "完成" else if (state.error.isNotBlank()) "取消" else "取消支付"
            )
        }
    }
}
