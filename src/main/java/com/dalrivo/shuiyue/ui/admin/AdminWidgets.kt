/*
 * Holds the admin pages' shared palette, small text, chip and button widgets, pager rows, state
 * blocks, cards, bottom panels, action helpers and formatters. Most widgets build on Text or Card
 * and take their colors from the tokens below, with toneColor mapping a Tone to one of them.
 * FormSheet passes its field specs to FormBody, which keeps every value as a string while editing,
 * shows them inside Sheet and converts them to a JsonObject only on submit. scopeAction, saveAdmin
 * and runAdminDelete run a request, then toast the result, and on success close the dialog and
 * trigger a refresh, in that order.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.KeyboardActions
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import com.dalrivo.shuiyue.ui.components.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ━━━━━━━━━━ 管理后台的小部件与格式化（页面共用） ━━━━━━━━━━

// 颜色 token
val Fg = Color(0xFFE8ECF6)
val Fg3 = Color(0xFFB4BCCF)
val Muted = Color(0xFF8A93A8)
val Accent = Color(0xFF8FB8FF)
val Pri = Color(0xFF6D8CFF)
val Warn = Color(0xFFE8A33D)
val Bad = Color(0xFFE5484D)
val Good = Color(0xFF30A46C)
val Surface2 = Color(0x1F8A93A8)
/**
 * The default border of Card, so every card drawn through Card, AppCard, AdminCardRow and the
 * other rows gets it unless a caller passes another.
 */
val BorderSoft = BorderStroke(1.dp, Color(0x338A93A8))
/**
 * An alias rather than a separate color, so changing Pri also recolors TextBtn, the pager arrows
 * and the other Brand-colored text.
 */
val Brand = Pri

/** 卡片行上的一个操作按钮。 */
data class RowAction(val label: String, val icon: ImageVector, val danger: Boolean = false, val onClick: () -> Unit)

/**
 * The when is used as an expression, so it must cover every Tone; adding a Tone needs a branch
 * here or this stops compiling.
 */
private fun toneColor(t: Tone): Color = when (t) {
    Tone.NEUTRAL -> Muted
    Tone.ACCENT -> Accent
    Tone.OK -> Good
    Tone.WARN -> Warn
    Tone.BAD -> Bad
}

// ━━━━━━━━━━ 文本与间距 ━━━━━━━━━━
@Composable
fun Txt(
    text: String, color: Color = Fg, fontSize: TextUnit = 13.sp, fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified, maxLines: Int = Int.MAX_VALUE, overflow: TextOverflow = TextOverflow.Clip,
    modifier: Modifier = Modifier,
) = Text(text, modifier, color = color, fontSize = fontSize, fontWeight = fontWeight, lineHeight = lineHeight,
    maxLines = maxLines, overflow = overflow)

@Composable
fun VSpace(h: Dp) = Spacer(Modifier.height(h))

@Composable
fun HSpace(w: Dp) = Spacer(Modifier.width(w))

@Composable
fun AdminDivider(modifier: Modifier = Modifier) = HorizontalDivider(modifier, color = Color(0x338A93A8))

@Composable
fun GroupTitle(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier.padding(horizontal = 2.dp), color = Fg, fontSize = 13.sp, fontWeight = FontWeight.Bold)

// ━━━━━━━━━━ 标签 ━━━━━━━━━━
@Composable
fun ChipView(text: String, tone: Tone = Tone.NEUTRAL) {
    val c = toneColor(tone)
    // The background is the text color at 0.14 alpha, so a chip's fill always follows its tone
    // without a second color token.
    Text(text, Modifier.background(c.copy(alpha = 0.14f), RoundedCornerShape(Radius.chip)).padding(horizontal = 8.dp, vertical = 2.dp),
        color = c, fontSize = 11.sp)
}

@Composable
fun AdminBadge(text: String) = ChipView(text, Tone.ACCENT)

/** [key] names what the badge stands for (e.g. "type:alipay"); only [text] is shown. */
@Composable
fun StatusBadge(key: String, text: String) = ChipView(text)

@Composable
fun StatusDot(tone: Tone, text: String) {
    // The dot and the label both read toneColor(tone), so they always match.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(7.dp).background(toneColor(tone), CircleShape))
        Spacer(Modifier.width(4.dp))
        Text(text, color = toneColor(tone), fontSize = 11.sp)
    }
}

// ━━━━━━━━━━ 按钮与选择 ━━━━━━━━━━
@Composable
fun TextBtn(text: String, fontWeight: FontWeight, onClick: () -> Unit) =
    Text(text, Modifier.clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp), color = Brand, fontSize = 12.sp, fontWeight = fontWeight)

@Composable
fun TextBtn(text: String, color: Color, onClick: () -> Unit) =
    Text(text, Modifier.clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp), color = color, fontSize = 12.sp)

@Composable
fun ChipButton(text: String, color: Color, onClick: () -> Unit) =
    Text(text, Modifier.background(color.copy(alpha = 0.16f), RoundedCornerShape(Radius.pill)).clickable(onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 6.dp), color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, icon: ImageVector? = null) {
    Row(Modifier.background(Pri, RoundedCornerShape(Radius.control)).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // With no icon there is no spacer either, so the label stays centered in the padding.
        if (icon != null) { Icon(icon, null, Modifier.size(16.dp), tint = Color.White); Spacer(Modifier.width(6.dp)) }
        Text(text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 一排可点的选项（value to label），[selected] 高亮。 */
@Composable
fun TapChips(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for ((v, label) in options) {
            // Selection compares values, not labels, so two options with the same label are still
            // told apart.
            val sel = v == selected
            // Selection changes the fill, the text color and the weight together; an unselected
            // chip has a null weight, which leaves the default.
            Text(label, Modifier.background(if (sel) Pri.copy(alpha = 0.22f) else Surface2, RoundedCornerShape(Radius.pill))
                .clickable { onSelect(v) }.padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (sel) Pri else Fg3, fontSize = 12.sp, fontWeight = if (sel) FontWeight.SemiBold else null)
        }
    }
}

/**
 * Only reorders its arguments for TapChips, so it looks and behaves the same.
 */
@Composable
fun SegControl(value: String, options: List<Pair<String, String>>, onChange: (String) -> Unit) = TapChips(options, value, onChange)

@Composable
fun SearchBox(value: String, placeholder: String, onChange: (String) -> Unit, onSubmit: () -> Unit) {
    // onSubmit runs only from the keyboard's search action; typing just calls onChange.
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), placeholder = { Text(placeholder, fontSize = 13.sp) },
        singleLine = true, shape = RoundedCornerShape(Radius.control),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSubmit() }))
}

// ━━━━━━━━━━ 分页 ━━━━━━━━━━
@Composable
fun PageBar(page: Int, pages: Int, onPage: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The arrow is greyed and also ignores taps on the first page, so onPage never receives 0.
        TextBtn("上一页", if (page > 1) Brand else Muted) { if (page > 1) onPage(page - 1) }
        // Only the shown total is raised to 1, so page 1 of 0 pages reads "1 / 1" while the next
        // arrow stays disabled because 1 < 0 is false.
        Txt("$page / ${pages.coerceAtLeast(1)}", color = Muted, fontSize = 12.sp)
        TextBtn("下一页", if (page < pages) Brand else Muted) { if (page < pages) onPage(page + 1) }
    }
}

@Composable
fun PagerRow(page: Int, total: Int, canPrev: Boolean, canNext: Boolean, onPage: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Txt("共 $total 条", color = Muted, fontSize = 12.sp)
        Spacer(Modifier.weight(1f))
        // canPrev and canNext come from the caller, so this row neither checks page against a
        // range nor clamps it.
        TextBtn("上一页", if (canPrev) Brand else Muted) { if (canPrev) onPage(page - 1) }
        Txt("第 $page 页", color = Muted, fontSize = 12.sp)
        TextBtn("下一页", if (canNext) Brand else Muted) { if (canNext) onPage(page + 1) }
    }
}

/**
 * Maps the page-based callback back to two callbacks: on page 3 of 5, prev asks for 2, which is
 * less than 3, so onPrev runs, and next asks for 4, so onNext runs. Total is passed as 0, so this
 * form always reads "共 0 条".
 */
@Composable
fun PagerRow(page: Int, pages: Int, onPrev: () -> Unit, onNext: () -> Unit) =
    PagerRow(page, 0, page > 1, page < pages, { if (it < page) onPrev() else onNext() })

// ━━━━━━━━━━ 状态块 ━━━━━━━━━━
@Composable
fun EmptyBlock(title: String, hint: String? = null, icon: ImageVector? = null) {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The icon and its 8.dp gap appear together or not at all.
        if (icon != null) { Icon(icon, null, Modifier.size(28.dp), tint = Muted); VSpace(8.dp) }
        Txt(title, color = Fg3, fontSize = 14.sp)
        // A null or blank hint skips both the text and its spacer, so the block does not grow.
        if (!hint.isNullOrBlank()) { VSpace(4.dp); Txt(hint, color = Muted, fontSize = 12.sp) }
    }
}

@Composable
fun LoadingBlock() {
    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(26.dp), strokeWidth = 2.dp)
    }
}

@Composable
fun ErrorBlock(message: String, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Txt(message, color = Bad, fontSize = 13.sp)
        VSpace(6.dp)
        TextBtn("重试", FontWeight.Bold, onRetry)
    }
}

// ━━━━━━━━━━ 卡片 ━━━━━━━━━━
@Composable
fun Card(surface: Color = Surface2, shape: Shape = RoundedCornerShape(14.dp), border: BorderStroke = BorderSoft,
         content: @Composable ColumnScope.() -> Unit) {
    // The background and the border take the same shape, so the fill and the outline always share
    // their corners.
    Column(Modifier.fillMaxWidth().background(surface, shape).border(border, shape).padding(12.dp), content = content)
}

@Composable
fun AppCard(title: String, subtitle: String, status: String, badge: String?, onEdit: () -> Unit, onOps: () -> Unit,
            body: @Composable ColumnScope.() -> Unit) {
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // fill = false lets a short title take only its width, so the chips sit right after
            // it, while a long title still shrinks and ends in an ellipsis.
            Txt(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false))
            if (badge != null) { HSpace(6.dp); ChipView(badge, Tone.ACCENT) }
            HSpace(6.dp)
            // published maps to OK and draft to NEUTRAL, and every other status, including review
            // and unknown ones, maps to WARN; the label comes from statusLabel.
            ChipView(statusLabel(status), if (status == "published") Tone.OK else if (status == "draft") Tone.NEUTRAL else Tone.WARN)
        }
        VSpace(2.dp)
        Txt(subtitle, color = Muted, fontSize = 11.5.sp)
        VSpace(4.dp)
        body()
        // The leading weighted spacer pushes both buttons to the right edge.
        Row {
            Spacer(Modifier.weight(1f))
            TextBtn("编辑", FontWeight.Bold, onEdit)
            TextBtn("操作", Brand, onOps)
        }
    }
}

@Composable
fun AdminCardRow(title: String, subtitle: String, status: String, actions: List<RowAction>) {
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A full weight here, unlike AppCard, pins the status chip to the right edge however
            // short the title is.
            Txt(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            ChipView(status)
        }
        VSpace(2.dp)
        Txt(subtitle, color = Muted, fontSize = 11.5.sp)
        Row {
            Spacer(Modifier.weight(1f))
            // The buttons keep the list's order, and a danger action is drawn in Bad.
            for (a in actions) TextBtn(a.label, if (a.danger) Bad else Brand, a.onClick)
        }
    }
}

@Composable
fun OfficerRow(name: String, meta: String, value: String, valueColor: Color) {
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Txt(name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Txt(meta, color = Muted, fontSize = 11.5.sp)
            }
            Txt(value, color = valueColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** 一条订单：点行看详情；发货/取消与删除。 */
@Composable
fun OrderRow(o: JsonObject, onDetail: (Pair<String, String>) -> Unit, onPrimary: () -> Unit, onDelete: () -> Unit) {
    val s = o.str("status")
    Card {
        // The tap hands over the trade number with every field of the order as "key：value" lines;
        // a primitive shows its content without JSON quotes, and anything else shows its JSON
        // text.
        Column(Modifier.clickable { onDetail(o.str("tradeNo") to o.entries.joinToString("\n") { (k, v) -> "$k：${(v as? JsonPrimitive)?.content ?: v}" }) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Txt(o.str("title").ifBlank { o.str("name") }, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // A status not found in ORDER_STATUS is shown as its raw value.
                ChipView(ORDER_STATUS[s] ?: s)
            }
            // The amount is read as a string and parsed, so a missing or non-numeric amount shows
            // as ¥0.00.
            Txt("${o.str("tradeNo")} · ${adminCny(o.str("amount").toDoubleOrNull() ?: 0.0)}", color = Muted, fontSize = 11.5.sp)
        }
        Row {
            Spacer(Modifier.weight(1f))
            // Only the label depends on the status, "发货" for todeliver or dealed and "取消"
            // otherwise; both cases call the same onPrimary.
            TextBtn(if (s == "todeliver" || s == "dealed") "发货" else "取消", Brand, onPrimary)
            TextBtn("删除", Bad, onDelete)
        }
    }
}

@Composable
fun ErrorReportCard(l: JsonObject, onClick: () -> Unit) {
    Card {
        Column(Modifier.clickable(onClick = onClick)) {
            Txt(l.str("message"), fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            VSpace(4.dp)
            // createdAt goes through adminTime, so seconds and milliseconds both format, and 0
            // shows "—".
            Txt("${l.str("platform")} ${l.str("version")} · ${l.str("device")} · ${l.str("username")} · ${adminTime(l.num("createdAt"))}",
                color = Muted, fontSize = 11.sp)
        }
    }
}

// ━━━━━━━━━━ 面板（盖在页面上） ━━━━━━━━━━
@Composable
private fun Sheet(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The full-screen dimmed Box calls onDismiss when tapped, so a tap outside the panel closes
    // it.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = onDismiss)) {
        // The panel is anchored to the bottom and capped at 640.dp high; longer content scrolls
        // inside the Column below.
        Surface(Modifier.align(Alignment.BottomCenter).fillMaxWidth().heightIn(max = 640.dp).clickable(enabled = false) {},
            RoundedCornerShape(topStart = Radius.sheet, topEnd = Radius.sheet), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(18.dp)) {
                Txt(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                VSpace(10.dp)
                content()
            }
        }
    }
}

@Composable
fun ActionSheet(title: String, actions: List<Act>, onDismiss: () -> Unit) {
    Sheet(title, onDismiss) {
        for (a in actions) {
            // A blank label is shown as "删除". The row dismisses the sheet first and then runs the
            // action, and a disabled action ignores taps.
            Text(a.label.ifBlank { "删除" }, Modifier.fillMaxWidth().clickable(enabled = a.enabled) { onDismiss(); a.onClick() }
                .padding(vertical = 12.dp), color = if (a.tone == Tone.NEUTRAL) MaterialTheme.colorScheme.onSurface else toneColor(a.tone),
                fontSize = 14.sp)
        }
    }
}

@Composable
fun DetailSheet(title: String, body: String, copyable: Boolean = false, onDismiss: () -> Unit) {
    Sheet(title, onDismiss) {
        // Only the copyable form wraps the text in SelectionContainer, which lets the body be
        // selected and copied.
        if (copyable) SelectionContainer { Txt(body, color = MaterialTheme.colorScheme.onSurface) }
        else Txt(body, color = MaterialTheme.colorScheme.onSurface)
        TextButton(onClick = onDismiss) { Text("关闭") }
    }
}

/** [onCancel] is the older name of [onDismiss]. */
@Composable
fun ConfirmSheet(title: String, message: String, onDismiss: () -> Unit = {}, onCancel: () -> Unit = onDismiss, onConfirm: () -> Unit) {
    // onDismiss is used only as the default of onCancel, so a caller passing either one gets the
    // same handling of the scrim tap and the cancel button.
    Sheet(title.ifBlank { "确认删除" }, onCancel) {
        Txt(message, color = MaterialTheme.colorScheme.onSurface)
        Row {
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onCancel) { Text("取消") }
            // onConfirm does not close the sheet itself; the caller has to clear whatever shows
            // it.
            TextButton(onClick = onConfirm) { Text("确定", color = Bad) }
        }
    }
}

/** What a [FormSheet] was filled in with: text fields as strings, numbers as numbers, switches as booleans. */
class FormValues(val json: JsonObject) {
    operator fun get(key: String): String = json.str(key)
}

@Composable
private fun FormBody(title: String, fields: List<FieldSpec>, submitLabel: String, onDismiss: () -> Unit, onSubmit: (JsonObject) -> Unit) {
    // Keyed on fields, so a new fields list resets every value to the specs' defaults. Switches
    // are stored as "true" or "false" strings, so one map of strings holds every kind of field.
    val values = remember(fields) { mutableStateMapOf<String, String>().apply { fields.forEach { put(it.key, if (it.kind == FieldKind.SWITCH) it.bool.toString() else it.value) } } }
    Sheet(title.ifBlank { "编辑" }, onDismiss) {
        var section = ""
        for (f in fields) {
            // A section header is drawn only when it is non-blank and differs from the last header
            // drawn, so a run of fields in one section gets a single title.
            if (f.section.isNotBlank() && f.section != section) { section = f.section; VSpace(6.dp); Txt(section, color = Muted, fontSize = 12.sp) }
            val label = f.label.ifBlank { f.key }
            when (f.kind) {
                // Tapping anywhere on the row flips the value, and any stored value other than
                // "true" becomes "true".
                FieldKind.SWITCH -> Row(Modifier.fillMaxWidth().clickable(enabled = f.enabled) { values[f.key] = (values[f.key] != "true").toString() }, verticalAlignment = Alignment.CenterVertically) {
                    Txt(label, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
                    Switch(values[f.key] == "true", { values[f.key] = it.toString() }, enabled = f.enabled)
                }
                FieldKind.SELECT -> Column {
                    Txt(label, color = Muted, fontSize = 12.sp)
                    // An option with a blank label shows its value instead.
                    TapChips(f.options.map { it.first to it.second.ifBlank { it.first } }, values[f.key].orEmpty()) { values[f.key] = it }
                }
                else -> OutlinedTextField(values[f.key].orEmpty(), { values[f.key] = it }, Modifier.fillMaxWidth(),
                    enabled = f.enabled, label = { Text(label) }, placeholder = { Text(f.placeholder) },
                    supportingText = if (f.hint.isNotBlank()) ({ Text(f.hint) }) else null,
                    singleLine = f.kind != FieldKind.MULTILINE,
                    keyboardOptions = if (f.kind == FieldKind.NUMBER) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
                    visualTransformation = if (f.kind == FieldKind.PASSWORD) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None)
            }
            VSpace(6.dp)
        }
        Row {
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onDismiss) { Text("取消") }
            TextButton(onClick = {
                val missing = fields.firstOrNull { it.required && values[it.key].isNullOrBlank() }
                if (missing == null) onSubmit(JsonObject(fields.mapNotNull { f ->
                    val v = values[f.key].orEmpty()
                    // omitIfBlank drops the key entirely, so the result holds no empty string for
                    // that field.
                    if (f.omitIfBlank && v.isBlank()) null
                    else f.key to when (f.kind) {
                        FieldKind.SWITCH -> JsonPrimitive(v == "true")
                        // NUMBER is parsed as a double first, so with asInt "12.7" is sent as 12,
                        // and text that does not parse is sent as 0.
                        FieldKind.NUMBER -> if (f.asInt) JsonPrimitive(v.toDoubleOrNull()?.toLong() ?: 0L) else JsonPrimitive(v.toDoubleOrNull() ?: 0.0)
                        else -> JsonPrimitive(v)
                    }
                }.toMap()))
            }) { Text(submitLabel.ifBlank { "保存" }) }
        }
    }
}

/** A form whose result is read as JSON (`b.str("name")`). */
@Composable
internal fun FormSheet(title: String, fields: List<FieldSpec>, submitLabel: String = "保存", onClose: () -> Unit, onSubmit: (JsonObject) -> Unit) =
    FormBody(title, fields, submitLabel, onClose, onSubmit)

/** A form whose result is read by key (`f["name"]`). */
@JvmName("FormSheetValues")
@Composable
internal fun FormSheet(title: String, fields: List<FieldSpec>, submitLabel: String = "保存", onDismiss: () -> Unit, onSubmit: (FormValues) -> Unit) =
    FormBody(title, fields, submitLabel, onDismiss) { onSubmit(FormValues(it)) }

// ━━━━━━━━━━ 动作 ━━━━━━━━━━
/** Runs [block] in [scope]; on success toasts [okMsg] (when not blank) and runs [onSuccess], on failure toasts the error. */
fun scopeAction(scope: CoroutineScope, ctx: AdminCtx, okMsg: String, onSuccess: () -> Unit = {}, block: suspend () -> Unit) {
    // This returns at once; the work and every toast happen later in the launched coroutine.
    scope.launch {
        try {
            block()
            // A blank okMsg skips the toast, but onSuccess still runs.
            if (okMsg.isNotBlank()) ctx.toast(okMsg, false)
            onSuccess()
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a scope cancelled mid-request shows no error toast.
            throw e
        } catch (e: Exception) {
            // An exception with no message shows the generic failure text; a throw inside
            // onSuccess is also caught here, because it runs inside the try.
            ctx.toast(e.message ?: "操作失败", true)
        }
    }
}

/** Saves a form's values through [block]; on success toasts, closes ([onDone]) and bumps [refresh]. */
suspend fun saveAdmin(ctx: AdminCtx, v: FormValues, okMsg: String, refresh: MutableIntState, onDone: () -> Unit, block: suspend (JsonObject) -> Unit) {
    // This suspends in the caller's coroutine and launches nothing of its own, unlike scopeAction.
    try {
        block(v.json)
        ctx.toast(okMsg, false)
        onDone()
        // The refresh is bumped last, after the toast and onDone, and is skipped on failure, so a
        // failed save keeps the form open with its values.
        refresh.intValue++
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ctx.toast(e.message ?: "保存失败", true)
    }
}

/**
 * Works like saveAdmin but takes no form values and shows its own failure text.
 */
suspend fun runAdminDelete(ctx: AdminCtx, block: suspend () -> Unit, okMsg: String, refresh: MutableIntState, onDone: () -> Unit) {
    try {
        block()
        ctx.toast(okMsg, false)
        onDone()
        refresh.intValue++
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ctx.toast(e.message ?: "删除失败", true)
    }
}

// ━━━━━━━━━━ 格式化与标签 ━━━━━━━━━━
val MODE_LABEL = mapOf("story" to "剧情", "roleplay" to "角色扮演", "group" to "群像", "chat" to "聊天")
val ORDER_STATUS = mapOf("pending" to "待支付", "paid" to "已支付", "expired" to "已过期", "todeliver" to "待发货",
    "dealed" to "已处理", "cancelled" to "已取消")
val POINT_KIND_NAME = mapOf("recharge" to "充值", "monthcard" to "月卡", "gift" to "礼包", "checkin" to "签到",
    "claim" to "月卡领取", "spend" to "消费", "admin" to "后台调整")

/**
 * An unknown mode is shown as its raw key.
 */
fun modeLabel(mode: String): String = MODE_LABEL[mode] ?: mode
/**
 * Every value other than private or unlisted, including blank, reads as public.
 */
fun visLabel(v: String): String = when (v) { "private" -> "私密"; "unlisted" -> "不公开"; else -> "公开" }
/**
 * vision_review is shown as rejected; an unknown status shows its raw value.
 */
private fun statusLabel(s: String): String = when (s) {
    "published" -> "已上架"; "review" -> "待审核"; "vision_review" -> "已拒绝"; "draft" -> "草稿"; else -> s
}

/**
 * The ellipsis is added after n characters, so "abcdefg" with n = 5 gives "abcde…", which is six
 * characters long.
 */
fun trunc(s: String, n: Int): String = if (s.length <= n) s else s.take(n) + "…"

/** Epoch seconds or milliseconds, as local "yyyy-MM-dd HH:mm"; 0 gives "—". */
fun adminTime(epoch: Long): String {
    // Zero and negative values both give "—" before any conversion.
    if (epoch <= 0) return "—"
    // Values below 100_000_000_000 are taken as seconds and multiplied by 1000, so 1_700_000_000
    // becomes 1_700_000_000_000 ms, while a 13-digit value is already in milliseconds.
    val ms = if (epoch < 100_000_000_000L) epoch * 1000 else epoch
    // Locale.CHINA only sets how the pattern is printed; the time zone is the device default,
    // since none is set.
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(ms))
}

/** A time sent as a number (s or ms) or as text; text is shown as it is. */
fun fmtTime(s: String): String = s.toLongOrNull()?.let { adminTime(it) } ?: s.ifBlank { "—" }

/**
 * digits sets the number of decimals in the format pattern, so 3.14159 with 2 digits gives "3.14".
 */
fun formatMoney(v: Double, digits: Int): String = "%.${digits}f".format(v)
fun adminCny(v: Double): String = "¥" + "%.2f".format(v)
fun Double.cny(): String = adminCny(this)
fun Long.pts(): String = "$this 分"

/** "1"/"0" for a switch's value, [def] when it is blank. */
fun flagStr(v: String, def: String): String = when (v) { "true" -> "1"; "false" -> "0"; "" -> def; else -> v }
