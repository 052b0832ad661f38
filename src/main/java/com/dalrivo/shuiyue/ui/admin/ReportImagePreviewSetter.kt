/*
 * Private callback that forwards its string to setImagePreview with the shared preview state, as
 * the case variant does.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState

private class ReportImagePreviewSetter(
    private val imagePreview: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setImagePreview(imagePreview, it)
    }
}
