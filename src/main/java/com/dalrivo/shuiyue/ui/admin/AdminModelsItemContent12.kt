/*
 * Renders one speech-to-text model entry as a card showing its name, enabled state, model ID and
 * base URL. Edit stores the row's object in voiceForm and the overflow action stores it in
 * moreTarget, so the caller reacts to whichever state is set.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

// One row of the speech-to-text model list
@Composable
internal fun LazyItemScope.itemContent12(
    items: List<JsonObject>,
    index: Int,
    voiceForm: MutableState<JsonObject?>,
    moreTarget: MutableState<JsonObject?>,
) {
    // The index must be within items; List access throws otherwise.
    val m = items[index]
    ItemCard(
        title = m.str("name"),
        desc = "语音转文字",
        badges = listOf(
            Chip(
                if (m.flag("enabled")) "已启用" else "已停用",
                if (m.flag("enabled")) Tone.OK else Tone.BAD,
            ),
        ),
        metrics = listOf(
            Metric("模型 ID", m.str("modelId")),
            Metric("接口", m.str("baseUrl")),
        ),
        actions = listOf(Act("编辑", Tone.ACCENT) { voiceForm.value = m }),
        onMore = { moreTarget.value = m },
    )
}
