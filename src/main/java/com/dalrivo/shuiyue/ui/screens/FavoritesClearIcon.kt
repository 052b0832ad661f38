/*
 * Clear button shown only while the keyword state is non-empty; a tap sets the keyword to empty,
 * so the next recomposition removes the button.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

@Composable
internal fun FavoritesClearIcon(keyword: MutableState<String>) {
    if (keyword.value.isNotEmpty()) {
        val onClear = remember { { keyword.value = "" } }
        IconButton(onClick = onClear) {
            Text("×", fontSize = 18.sp)
        }
    }
}
