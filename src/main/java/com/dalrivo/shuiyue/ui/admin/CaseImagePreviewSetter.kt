/*
 * Callback that hands its string argument to setImagePreview together with the shared preview
 * state.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState

internal class CaseImagePreviewSetter(
    private val imagePreview: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setImagePreview(imagePreview, it)
    }
}
