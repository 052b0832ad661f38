/*
 * Builds a callback that stores a chosen URL in the shared preview state.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.MutableState

fun setPreviewUrlAction(previewUrl: MutableState<String>): (String) -> Unit {
    return { url ->
        previewUrl.value = url
    }
}
