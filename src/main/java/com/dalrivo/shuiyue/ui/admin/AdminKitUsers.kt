package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrivo.shuiyue.data.AdminApi
import com.dalrivo.shuiyue.data.num
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// The admin kit members the overview, users and beta pages call (after AdminWidgets.kt and AdminKitMore.kt).

/** A count, in 万 from ten thousand on. */
fun adminNum(n: Long): String = if (n >= 10_000) "%.1f万".format(n / 10_000.0) else n.toString()

/** How long ago an epoch (s or ms) was; 0 gives "—". */
fun adminAgo(epoch: Long): String {
    if (epoch <= 0) return "—"
    val min = (System.currentTimeMillis() - (if (epoch < 100_000_000_000L) epoch * 1000 else epoch)) / 60_000
    return when {
        min < 1 -> "刚刚"; min < 60 -> "$min 分钟前"; min < 24 * 60 -> "${min / 60} 小时前"; else -> "${min / (24 * 60)} 天前"
    }
}

/** A list row inside a card: leading badge, title with chips, subtitle, and an action on the right. */
@Composable
internal fun RecordRow(title: String, subtitle: String, leading: @Composable () -> Unit, chips: List<Chip>, action: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        leading(); HSpace(10.dp)
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Txt(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold); chips.forEach { ChipView(it.text, it.tone) }
            }
            Txt(subtitle, color = Muted, fontSize = 11.5.sp)
        }
        action()
    }
}

/** Figures as tiles, two to a row. */
@Composable
fun MetricGrid(metrics: List<Metric>) {
    for (row in metrics.chunked(2)) Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        for (m in row) Box(Modifier.weight(1f)) {
            Card {
                Txt(m.value, color = if (m.accent) Pri else Fg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Txt(m.label, color = Muted, fontSize = 12.sp)
            }
        }
        if (row.size == 1) Box(Modifier.weight(1f)) {}
    }
}

/** The user row's leading badge, toned by role. */
internal fun userTitleContent(name: String, u: JsonObject): @Composable () -> Unit = { RoleBadge(name, u).invoke() }

/** Bans ([status] "banned", with [reason]) or unbans (any other status) the user [id]. */
suspend fun AdminApi.adminUserBan(id: String, status: String, reason: String) {
    if (status == "banned") post("/api/admin/users/$id/ban", buildJsonObject { put("reason", reason) })
    else post("/api/admin/users/$id/unban")
}

/** Puts the user [u] on the beta list ([on]) or takes them off it, then reloads through [tick]. */
internal fun setBeta(scope: CoroutineScope, ctx: AdminCtx, tick: MutableIntState, u: JsonObject, on: Boolean) =
    scopeAction(scope, ctx, if (on) "已加入内测" else "已移出内测", { tick.intValue++ }) {
        ctx.api.patch("/api/admin/users/${num(u, "id")}", buildJsonObject { put("beta", on) })
    }
