/*
 * Draws the image-model section header as a lazy-list item. It shows the current model count and
 * an add button that sets the shared creatingImage flag.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class ImageModelsItem(private val imageModels: MutableState<List<JsonObject>>, private val creatingImage: MutableState<Boolean>) : @Composable (LazyItemScope) -> Unit {
        @Composable
            override fun invoke(item: LazyItemScope) {
                // Reading imageModels.value here makes the count recompose whenever the list state
                // is replaced.
                AdminSection("图片模型", imageModels.value.size.toString()) {
                    // The flag is only set to true here, never cleared.
                    PrimaryButton("添加", onClick = { creatingImage.value = true })
                }
            }
}
