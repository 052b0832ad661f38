/*
 * Shows the type filter bar for the current case list with the selected type marked, and writes
 * each newly picked type back into typePick.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class TypeFilterItem(
    private val cases: MutableState<List<JsonObject>>,
    private val typePick: MutableState<String>,
) {
    /**
     * The LazyItemScope parameter is not used; both values are read from their state holders on
     * each call.
     */
    @Composable
    fun invoke(scope: LazyItemScope) {
        TypeFilterBar(cases.readCases(), typePick.readTypePick()) {
            typePick.writeTypePick(it)
        }
    }
}
