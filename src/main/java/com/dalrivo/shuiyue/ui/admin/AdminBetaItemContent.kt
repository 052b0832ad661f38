/*
 * Renders one candidate user as a card in the beta admin list, with a button that adds that user
 * to the beta.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class AdminBetaItemContent(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val ctx: AdminCtx,
    private val tick: MutableIntState
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        // The cast throws if the entry at this index is not a JsonObject, so items must hold only
        // user objects.
        val u = items[index] as JsonObject
        // A blank nickname falls back to the username, e.g. nickname "" with username "u1" shows
        // "u1".
        val nick = str(u, "nickname"); val name = nick.ifBlank { str(u, "username") }
        val uname = "@${str(u, "username")}  UID ${str(u, "uid")}"
        // Both the chip text and its tone test role == "admin", and any other role gets the
        // neutral plain-user chip.
        ItemCard(name, uname, { InitialBadge(name, Tone.NEUTRAL, 38.dp) },
            listOf(Chip(if (str(u, "role") == "admin") "管理员" else "普通用户",
                if (str(u, "role") == "admin") Tone.ACCENT else Tone.NEUTRAL)),
            listOf(Metric("会话", adminNum(num(u, "conversations"))),
                Metric("邮箱", str(u, "email").ifBlank { "未绑定" })),
            listOf(Act("加入内测", Tone.ACCENT,
                onClick = { setBeta(scope, ctx, tick, u, true) }))
        )
    }
}
