/*
 * Renders one node from the admin list as an ItemCard built from its name, url, enabled flag and
 * sort value. Edit and delete only store this node's object into the caller's editing or deleting
 * state, and whoever observes that state does the rest.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

@Composable
fun LazyItemScope.AdminNodesItem(
    items: List<JsonObject>,
    index: Int,
    editing: MutableState<JsonObject?>,
    deleting: MutableState<JsonObject?>,
) {
    // The index must lie within items, or this lookup throws.
    val obj = items[index]
    val name = str(obj, "name")
    val url = str(obj, "url")
    val extra: @Composable () -> Unit = { nodeExtraContent(obj) }
    // The enabled flag picks both the status label and its tone, so the two always agree.
    val chips = listOf(
        Chip(
            if (flag(obj, "enabled")) "启用中" else "已停用",
            if (flag(obj, "enabled")) Tone.OK else Tone.BAD,
        ),
        Chip("排序 ${num(obj, "sort")}"),
    )
    val editAction = { editing.value = obj }
    val acts = listOf(Act("编辑", Tone.ACCENT, onClick = editAction))
    val deleteAction = { deleting.value = obj }
    ItemCard(title = name, body = url, extra = extra, chips = chips, actions = acts, onDelete = deleteAction)
}
