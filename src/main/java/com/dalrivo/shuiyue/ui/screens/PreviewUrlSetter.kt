/*
 * Stores the given URL in the shared preview state, so composables that read it recompose.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.MutableState

internal class PreviewUrlSetter(private val previewUrl: MutableState<String?>) : Function1<String, Unit> {
    override operator fun invoke(url: String) {
        previewUrl.value = url
    }
}
