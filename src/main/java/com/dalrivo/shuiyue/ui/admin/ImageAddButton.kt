/*
 * Add button whose click sets the creatingImage state to true and never resets it.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ImageAddButton(creatingImage: MutableState<Boolean>) {
    PrimaryButton("添加", onClick = { creatingImage.value = true })
}
