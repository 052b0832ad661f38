/*
 * Builds column content listing beta accounts from raw JSON user objects. It shows an empty
 * placeholder when the list is empty, and otherwise one record row per user with a remove button.
 * The coroutine scope, ctx and tick are not used for drawing; they are only handed to setBeta with
 * false when the button is clicked.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Science
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class AdminBetaListContent(
    private val betas: List<JsonObject>,
    private val scope: CoroutineScope,
    private val ctx: AdminCtx,
    private val tick: MutableIntState,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) { if (betas.isEmpty()) { EmptyBlock("还没有内测账号", "从下方列表里挑一个加进来", Icons.Outlined.Science) } else { for (user in betas) { val name: String = user.str("nickname").ifBlank { user.str("username") }; RecordRow(title = name, subtitle = "@" + user.str("username") + "  UID " + user.str("uid") + if (user.str("email").isBlank()) "" else "\n" + user.str("email"), leading = { InitialBadge(name, Tone.WARN, 40.dp) }, chips = listOf(Chip("管理员", Tone.ACCENT).takeIf { user.str("role") == "admin" }, Chip("已禁用", Tone.BAD).takeIf { user.str("status") != "active" }).filterNotNull(), action = { SoftButton("移出", Tone.NEUTRAL) { setBeta(scope, ctx, tick, user, false) } }); if (user !== betas.last()) { AdminDivider(Modifier.padding(horizontal = Spacing.l)) } } } }
}
