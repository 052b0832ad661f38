/*
 * Adapts setAppealImages to a (List<String>) -> Unit callback, passing the held state and each
 * received list straight through.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState

internal class AppealImagesUpdater(
    private val appealImages: MutableState<List<String>>,
) : (List<String>) -> Unit {
    override fun invoke(it: List<String>) {
        setAppealImages(appealImages, it)
    }
}
