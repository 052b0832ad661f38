/*
 * Header item for the node section, showing the current node count and an add button. The button
 * only sets the creating flag, and its remembered handler is built once and reused across
 * recompositions.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonObject

internal class AdminNodesSectionItem(
    private val nodes: MutableState<List<JsonObject>>,
    private val creating: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        AdminSection("节点线路", nodes.value.size.toString()) {
            PrimaryButton("添加节点", onClick = remember { { creating.value = true } })
        }
    }
}
