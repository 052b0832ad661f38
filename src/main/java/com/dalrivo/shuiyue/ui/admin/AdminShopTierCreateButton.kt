/*
 * Renders a primary button whose click sets tierCreating to true. remember keeps one click lambda
 * across recompositions of this call.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class AdminShopTierCreateButton(
    private val tierCreating: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PrimaryButton("新增档位", onClick = remember { {
                tierCreating.value = true
            } })
    }
}
