/*
 * Draws the chat-model section header inside a lazy list item, with the current model count and an
 * add button that flips creatingModel.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

@Composable
internal fun LazyItemScope.AdminModelsSectionItem(
    models: MutableState<List<JsonObject>>,
    creatingModel: MutableState<Boolean>,
) {
    // Reading models.value here means replacing the list refreshes the count; an empty list shows
    // 0.
    AdminSection(title = "对话模型", count = models.value.size.toString(), action = { AdminModelsAddButton(creatingModel) })
}
