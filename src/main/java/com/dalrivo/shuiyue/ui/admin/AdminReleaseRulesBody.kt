/*
 * Shows the fixed update-rules hints as a padded column of four small captions; releaseRulesCard
 * passes it to SectionCard, and it reads no state, so every render shows the same text.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalrivo.shuiyue.ui.components.Text

/**
 * Body of the update-rules card, passed to SectionCard by releaseRulesCard. Its own Column puts 8.dp
 * between the hint lines, so adding or removing a Text keeps the spacing even.
 */
internal val releaseRulesBody: @Composable (ColumnScope.() -> Unit) = {
    Column(
        modifier = Modifier.padding(Spacing.l),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // States that only the integer version code is compared, so each release needs a larger
        // code than the live one.
        Text(
            "客户端带自己的版本码请求 /api/version，只比较整数版本码，升级号必须比线上大。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Every Text here repeats bodySmall and onSurfaceVariant, so a style change must edit all
        // four calls.
        Text(
            "开启强制更新后，低于最低支持版本码的客户端不更新就无法继续使用。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "安装包在表单里直接选文件上传，保存后自动回填下载地址和包体大小。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Gives the fallback order: the resolved link first, then the server's own package if
        // resolving fails.
        Text(
            "填了蓝奏云链接和提取码后，用户更新时由服务器现场解析直链再跳转下载，可以不上传安装包；解析失败会自动退回服务器上的安装包。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
