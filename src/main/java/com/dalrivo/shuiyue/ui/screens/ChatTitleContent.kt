/*
 * Builds a two-line chat title as a composable lambda object that reads view model state on each
 * invocation. The first line shows the conversation title, or a fixed fallback, and opens the
 * linked work when one exists. The second line shows either that work's likes and rating or the
 * current mode and model names.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.formatCount
import com.dalrivo.shuiyue.ui.vm.ChatViewModel
import java.util.Locale

internal class ChatTitleContent(
    private val vm: ChatViewModel,
    private val onOpenApp: (Long) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val appDetail = vm.appDetail
            val appId = appDetail?.id
            Text(
                text = vm.conversation?.title ?: "剧情",
                style = MaterialTheme.typography.titleMedium,
                modifier = if (appId != null) {
                    Modifier.clickable { onOpenApp(appId) }
                } else {
                    Modifier
                },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With a linked work show its stats, otherwise the current mode and model
            val subtitle =
                if (appDetail != null) {
                    val ratingLabel =
                        if (appDetail.rating > 0) {
                            String.format(Locale.CHINA, "%.1f", appDetail.rating)
                        } else {
                            "—"
                        }
                    "${formatCount(appDetail.likes)} 人喜欢  平均评分 $ratingLabel"
                } else {
                    // If no entry in modes matches, the raw mode value is shown; if no model
                    // matches the selected id, a fixed label is used.
                    val modeLabel = modes.firstOrNull { it.first == vm.mode }?.second ?: vm.mode
                    val modelLabel = vm.models.firstOrNull { it.id == vm.selectedModelId }?.name ?: "默认模型"
                    "$modeLabel  $modelLabel"
                }
            Text(
                text = subtitle,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
