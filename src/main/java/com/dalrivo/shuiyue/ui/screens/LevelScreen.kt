/*
 * Fetches the level info once and shows the same loading and error handling as the other detail
 * pages: a loader, then either the error alone or the content. The content shows the level with a
 * progress bar and an experience summary line. Below it come the unlocked perks, today's
 * experience items and the running totals by source. Every label and value pair is drawn by the
 * private Line row.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.LevelInfo
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.LoadingBox
import com.dalrivo.shuiyue.ui.components.SectionHeader
import com.dalrivo.shuiyue.ui.components.Text

/** 等级：当前等级与进度、排名、已解锁的权益、今日与累计经验明细。 */
@Composable
fun LevelScreen(repo: Repository, onBack: () -> Unit) {
    var info by remember { mutableStateOf<LevelInfo?>(null) }
    var error by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        try { info = repo.level() } catch (e: Exception) { error = e.message ?: "加载失败" }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
            Text("等级", style = MaterialTheme.typography.titleLarge)
        }
        if (error.isNotBlank()) ErrorBanner(error, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        // Returns from the Column lambda early, so the header and any banner stay. The loader
        // shows only while there is no error.
        val l = info ?: run { if (error.isBlank()) LoadingBox(); return@Column }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Lv.${l.level}", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
            // Progress is clamped into 0..1, so a value of 1.3 draws as a full bar and -0.2 as
            // empty.
            LinearProgressIndicator(progress = { l.progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
            // The rank part is added only when rank is above 0, e.g. rank 0 gives just the
            // experience text.
            Text(
                "经验 ${l.levelExp} / ${l.levelNeed} · 总经验 ${l.exp}" + if (l.rank > 0) " · 排名第 ${l.rank}" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            SectionHeader("等级权益")
            // Counts show only for unlocked perks; otherwise the row reads "未解锁".
            Line("作品折扣", if (l.discountUnlocked) "每日 ${l.discountDaily} 次 · 每部 ${l.discountPerApp} 次" else "未解锁")
            Line("消耗返还", if (l.refundUnlocked) "每日 ${l.refundDaily} 次" else "未解锁")
            Line("图库容量", "${l.galleryCapacity} 张")
            SectionHeader("今日经验", "活跃 ${l.activeTodayUsed} / ${l.activeDailyLimit}")
            // Each entry is labelled by its label, or by its key when the label is blank.
            l.todayDetail.forEach { Line(it.label.ifBlank { it.key }, "+${it.amount}") }
            SectionHeader("累计经验")
            Line("充值", "+${l.rechargeTotal}")
            Line("邀请", "+${l.inviteTotal}")
            Line("创作", "+${l.createTotal}")
            Line("勋章", "+${l.medalTotal}")
        }
    }
}

/**
 * The label takes the remaining width, so the value sits at the row's end.
 */
@Composable
private fun Line(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, Modifier.weight(1f))
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
