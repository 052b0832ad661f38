/*
 * Renders one work as a clickable column: a 4:3 cover with 12 dp corners, the name on one
 * ellipsized line, and a one-line stats row built by appMetaLine. The cover only gets an image
 * address when coverUrl holds non-blank text, and that address is made through repo.imageUrl.
 * Otherwise CoverArt receives null and has only coverSeed and the name to draw from.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.data.SocialRepository
import com.dalrivo.shuiyue.ui.components.CoverArt
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.appMetaLine

/** 作品卡：4:3 封面（地址经 repo 拼成完整地址）+ 名称 + 统计，点击打开作品。 */
@Composable
internal fun WorkCard(item: AppItem, repo: SocialRepository, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier comes before clickable, so any padding it carries lies outside the tap
    // area while its size limits still apply.
    Column(modifier.clickable(onClick = onClick)) {
        CoverArt(
            item.coverSeed, item.name, Modifier.fillMaxWidth().aspectRatio(4f / 3f), radiusDp = 12.dp,
            imageUrl = item.coverUrl.takeIf { it.isNotBlank() }?.let { repo.imageUrl(it) }, thumbPx = 480,
        )
        Text(item.name, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(appMetaLine(item), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}
