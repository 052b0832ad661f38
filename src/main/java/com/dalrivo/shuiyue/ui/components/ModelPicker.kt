/*
 * Renders a full-screen dialog for picking a model from a list, with text search, provider tabs,
 * in-memory favourites and price labels. ModelPickerDialog holds the query, tab, favourites and
 * test-result state in remembered MutableState holders and passes them to ModelPickerContent. The
 * content writes user input back into those holders, which recomposes the dialog and recomputes
 * the filtered list. The price helpers format ModelInfo prices with compactNum and trimNum, so a
 * value with no fractional part prints without a trailing ".0".
 */
package com.dalrivo.shuiyue.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.dalrivo.shuiyue.data.Currency
import com.dalrivo.shuiyue.data.ModelInfo

// Provider is the model's group, or else the name's first segment before a space, '-' or '_'.
private fun providerOf(m: ModelInfo): String {
    val g = m.group.trim()
    if (g.isNotEmpty()) return g
    val n = m.name.trim()
    // A separator at index 0 does not split, so "gpt-4o" gives "gpt" but "-beta" stays "-beta"; a
    // blank name falls back to "其他".
    val i = n.indexOfFirst { it == ' ' || it == '-' || it == '_' }
    val head = if (i > 0) n.substring(0, i) else n
    return head.ifBlank { "其他" }
}

/**
 * Both the model list and the search query must match for a row to show; choosing a row only calls
 * onSelect, so closing the dialog is left to the caller.
 */
@Composable
fun ModelPickerDialog(
    models: List<ModelInfo>,
    selectedId: String,
    onSelect: (ModelInfo) -> Unit,
    onDismiss: () -> Unit,
    onTestModel: ((Long, (Boolean, String) -> Unit) -> Unit)? = null
) {
    val scope = rememberCoroutineScope()
    // Test results are keyed by the model id as a string, each holding a success flag and a
    // message; they last only while the dialog stays in composition.
    val testState = remember { mutableStateOf<Map<String, Pair<Boolean, String>>>(emptyMap()) }
    val query = remember { mutableStateOf("") }
    val tab = remember { mutableStateOf("全部") }
    val favorites = remember { mutableStateOf<Set<String>>(emptySet()) }

    // Recomputed only when models changes. "全部" always comes first, then providers in alphabetical
    // order with "未分组" moved to the end; distinct() drops duplicates before sorting.
    val providers = remember(models) {
        val list = models.map { providerOf(it) }.distinct()
        listOf("全部") + list.sortedWith(compareBy({ if (it == "未分组") 1 else 0 }, { it }))
    }
    // Not remembered, so it is rebuilt on every recomposition from the current tab and query. Both
    // comparisons ignore case, and a blank query matches every model.
    val filtered = models.filter {
        (tab.value == "全部" || providerOf(it) == tab.value) &&
            (query.value.isBlank() || it.name.contains(query.value, true) || it.description.contains(query.value, true))
    }

    // Turning off the platform default width lets the Surface below fill the whole screen instead
    // of a narrow dialog box.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            ModelPickerContent(
                providers, filtered, selectedId, onSelect, onTestModel,
                onDismiss, tab, query, favorites, testState, models
            )
        }
    }
}

/** 选择器全屏内容：标题栏、搜索框、分组标签，下面是模型列表（收藏的排在前面）。 */
@Composable
private fun ModelPickerContent(
    providers: List<String>,
    filtered: List<ModelInfo>,
    selectedId: String,
    onSelect: (ModelInfo) -> Unit,
    onTestModel: ((Long, (Boolean, String) -> Unit) -> Unit)?,
    onDismiss: () -> Unit,
    tab: MutableState<String>,
    query: MutableState<String>,
    favorites: MutableState<Set<String>>,
    testState: MutableState<Map<String, Pair<Boolean, String>>>,
    models: List<ModelInfo>,
) {
    // statusBarsPadding keeps the title row below the system status bar in the full-screen dialog.
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "关闭") }
            Text("选择模型", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // 当前筛选数 / 全部模型数
            Text(
                "${filtered.size} / ${models.size}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(end = 10.dp)
            )
        }
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
            placeholder = { Text("搜索模型名称或描述") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Each chip writes its provider into tab, so the parent's filter uses it on the next
            // recomposition.
            items(providers) { p ->
                FilterChip(selected = tab.value == p, onClick = { tab.value = p }, label = { Text(p) })
            }
        }
        // Favourites first; the sort is stable, so the order within each part is kept.
        val list = filtered.sortedByDescending { it.id.toString() in favorites.value }
        // This covers a search or tab that matches nothing as well as an empty models list.
        if (list.isEmpty()) {
            EmptyState("没有匹配的模型")
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                items(list) { m ->
                    val key = m.id.toString()
                    // selectedId is compared with the id's string form, so the caller must pass an
                    // id in that same form.
                    val active = key == selectedId
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surface,
                        border = BorderStroke(
                            1.dp,
                            if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
                        ),
                        modifier = Modifier.fillMaxWidth().clickable { onSelect(m) }
                    ) {
                        // The favourites holder itself is passed along with the current flag, so
                        // the item can toggle membership by replacing the set.
                        ModelPickerItemContent(m, active, key in favorites.value, favorites, onTestModel, testState)
                    }
                }
            }
        }
    }
}

/**
 * The background is the same colour as the text at 14% opacity, so one colour argument tints the
 * whole badge.
 */
@Composable
internal fun Badge(text: String, color: Color) {
    Surface(shape = RoundedCornerShape(6.dp), color = color.copy(alpha = 0.14f)) {
        Text(
            text,
            color = color,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp)
        )
    }
}

/**
 * Rounds to one decimal of the unit: 1_234_567 becomes 12 after dividing by 100_000 and rounding,
 * then 1.2, giving "1.2M"; 2000 becomes 2.0, and trimNum turns it into "2K"; values below 1000 are
 * printed in full.
 */
private fun compactNum(v: Double): String = when {
    v >= 1_000_000 -> "${trimNum(Math.round(v / 100_000) / 10.0)}M"
    v >= 1_000 -> "${trimNum(Math.round(v / 100) / 10.0)}K"
    else -> trimNum(v)
}

/**
 * Each entry is a label, a formatted value and a colour. Prices of zero or below are skipped, so
 * an input price of 2500 alone yields one chip reading "2.5K" plus the unit.
 */
internal fun priceChips(m: ModelInfo): List<Triple<String, String, Color>> {
    val list = mutableListOf<Triple<String, String, Color>>()
    val cat = Color(0xFF7E8CA8)
    val unit = " " + Currency.name + "/百万字"
    if (m.priceInput > 0) list.add(Triple("输入", compactNum(m.priceInput) + unit, cat))
    if (m.priceOutput > 0) list.add(Triple("输出", compactNum(m.priceOutput) + unit, cat))
    if (m.priceCache > 0) list.add(Triple("缓存", compactNum(m.priceCache) + unit, cat))
    // Reached only when no price is above zero.
    if (list.isEmpty()) list.add(Triple("价格", "免费", Color(0xFF43C463)))
    return list
}

/**
 * Unlike priceChips, this prints prices at full precision and joins the parts with two spaces, so
 * 2500 stays "2500".
 */
private fun priceText(m: ModelInfo): String {
    val cur = Currency.name
    val parts = listOfNotNull(
        if (m.priceInput > 0) "输入 ${trimNum(m.priceInput)} $cur/百万字" else null,
        if (m.priceOutput > 0) "输出 ${trimNum(m.priceOutput)} $cur/百万字" else null,
        if (m.priceCache > 0) "缓存 ${trimNum(m.priceCache)} $cur/百万字" else null
    )
    return if (parts.isEmpty()) "免费" else parts.joinToString("  ")
}

/**
 * Whole values drop the decimal part: 3.0 gives "3", while 0.5 keeps its Double form "0.5".
 */
private fun trimNum(v: Double): String {
    val l = v.toLong()
    return if (v == l.toDouble()) l.toString() else v.toString()
}
