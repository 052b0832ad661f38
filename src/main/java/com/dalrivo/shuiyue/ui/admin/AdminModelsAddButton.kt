/*
 * Renders the add button; a click sets the shared creatingModel state to true and never sets it
 * back.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AdminModelsAddButton(creatingModel: MutableState<Boolean>) {
    PrimaryButton("添加", onClick = { creatingModel.value = true })
}
