/*
 * Supplies the shared building blocks that the admin console pages are drawn from: a letter badge,
 * section headers, a titled form card, the list item card with chips, metrics and buttons, a
 * labelled text field, a switch row and a few small adapters. Colours go through kitTone, so a
 * Tone gives the same colour on a badge as on an ItemCard button. reload works with pages whose
 * LaunchedEffect is keyed on a MutableIntState: bumping the count reruns their loads.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrivo.shuiyue.data.str
import com.dalrivo.shuiyue.ui.components.Text
import kotlinx.serialization.json.JsonObject

// The rest of the admin kit (after AdminWidgets.kt): the members the console pages call.

private fun kitTone(t: Tone) = when (t) {
    // Each Tone maps to one palette colour. The when has no else branch, so adding a Tone value
    // stops this from compiling until that value gets a colour.
    Tone.NEUTRAL -> Muted; Tone.ACCENT -> Accent; Tone.OK -> Good; Tone.WARN -> Warn; Tone.BAD -> Bad
}

/** A round badge with the first letter of [text]. */
@Composable
fun InitialBadge(text: String, tone: Tone, size: Dp) {
    val c = kitTone(tone)
    // The circle is filled with the tone colour at 18% alpha, behind a letter drawn in the full
    // colour.
    Box(Modifier.size(size).background(c.copy(alpha = 0.18f), CircleShape), contentAlignment = Alignment.Center) {
        // take(1) followed by ifBlank gives "?" for an empty text and also for a text that starts
        // with a space, e.g. " Li" gives " ", which becomes "?".
        Txt(text.take(1).ifBlank { "?" }, color = c, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/** Section header: title, count and the actions on the right. */
@Composable
fun AdminSection(title: String, count: String = "", action: (@Composable RowScope.() -> Unit)? = null) {
    // The weighted Spacer takes all free width and pushes action to the right end. action is
    // invoked on this RowScope, so it can use weight and alignment itself. A blank count adds
    // neither the gap nor the text.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Txt(title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        if (count.isNotBlank()) { HSpace(6.dp); Txt(count, color = Muted, fontSize = 12.sp) }
        Spacer(Modifier.weight(1f))
        action?.invoke(this)
    }
}

/** A titled card holding a form section, with its actions below. */
@Composable
fun SectionCard(title: String, subtitle: String = "", content: @Composable ColumnScope.() -> Unit, actions: (@Composable RowScope.() -> Unit)? = null) {
    Card {
        Txt(title, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        if (subtitle.isNotBlank()) Txt(subtitle, color = Muted, fontSize = 11.5.sp)
        content()
        if (actions != null) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, content = actions)
    }
}

/** The list card of the admin pages: title, body, a leading/extra slot, chips, metrics and actions. */
@Composable
internal fun ItemCard(
    title: String, body: String = "", extra: (@Composable () -> Unit)? = null, chips: List<Chip> = emptyList(),
    metrics: List<Metric> = emptyList(), actions: List<Act> = emptyList(), onMore: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    Card {
        Txt(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        if (body.isNotBlank()) Txt(body, color = Muted, fontSize = 11.5.sp)
        extra?.invoke()
        if (chips.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { chips.forEach { ChipView(it.text, it.tone) } }
        // Metrics go two to a row, so five metrics give rows of 2, 2 and 1. Each column has weight
        // 1, and a lone last metric gets an equal-weight Spacer beside it so it keeps half the
        // width instead of filling the row.
        for (row in metrics.chunked(2)) Row {
            for (m in row) Column(Modifier.weight(1f)) {
                Txt(m.value, color = if (m.accent) Pri else Fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Txt(m.label, color = Muted, fontSize = 11.sp)
            }
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
        // The buttons row is always laid out, even when there are no buttons. The leading Spacer
        // pushes them right, in the order actions, then 更多, then 删除.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            // A disabled Act is still drawn in its tone colour; only its click is dropped.
            for (a in actions) TextBtn(a.label, kitTone(a.tone)) { if (a.enabled) a.onClick() }
            if (onMore != null) TextBtn("更多", Brand, onMore)
            if (onDelete != null) TextBtn("删除", Bad, onDelete)
        }
    }
}

/** One labelled text field of a settings form. */
@Composable
fun FormRow(label: String, value: String, onValueChange: (String) -> Unit, placeholder: String = "", secret: Boolean = false, hint: String = "") {
    // Placeholder and supporting text are passed as null when blank, so the field shows no empty
    // slots. secret masks the input with PasswordVisualTransformation.
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), label = { Text(label) },
        placeholder = if (placeholder.isNotBlank()) ({ Text(placeholder) }) else null,
        supportingText = if (hint.isNotBlank()) ({ Text(hint) }) else null, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None)
}

/** A switch with its title and subtitle. */
@Composable
fun SwitchLine(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Txt(title, fontSize = 13.5.sp)
            if (subtitle.isNotBlank()) Txt(subtitle, color = Muted, fontSize = 11.5.sp)
        }
        Switch(checked, onChange)
    }
}

@Composable
fun announcementLabel() = Text("站点公告")

@Composable
fun announcementPlaceholder() = Text("留空则不显示公告")

/** The node card's extra line: its probe address. */
@Composable
fun nodeExtraContent(node: JsonObject) {
    // Trailing slashes are trimmed, so a url ending in "/" still gets a single slash before
    // api/probe. A blank url shows no line.
    val url = str(node, "url").trimEnd('/')
    if (url.isNotBlank()) Txt("探针 $url/api/probe", color = Muted, fontSize = 11.sp)
}

/** [PageBar] for the pages that count in Long; [total] rows in all. */
@Composable
fun PagerBar(page: Long, pages: Long, total: Long, onPage: (Long) -> Unit) = PageBar(page.toInt(), pages.toInt()) { onPage(it.toLong()) }

fun adminMoney(v: Double): String = adminCny(v)

/** Reloads the page whose loads are keyed on [tick]. */
fun reload(tick: MutableIntState) { tick.intValue++ }
