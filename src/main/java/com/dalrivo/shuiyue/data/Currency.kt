package com.dalrivo.shuiyue.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Display name of the currency. Texts use the canonical 灵汐, which is
 * relabelled to the current name at display time.
 */
object Currency {
    /** Compose-observable so a change repaints every 灵汐 across screens. */
    var name by mutableStateOf("灵汐")
        /**
         * Only update() writes the name, so it is never blank.
         */
        private set

    /**
     * Null, empty or whitespace-only input is ignored and the current name stays. Otherwise the
     * trimmed text is stored, so " X " becomes "X".
     */
    fun update(value: String?) {
        val v = value?.trim().orEmpty()
        if (v.isNotEmpty()) name = v
    }

    /** Relabel a "…灵汐…" text for display; unchanged while the name is 灵汐. */
    fun of(text: String): String =
        if (name == "灵汐") text else text.replace("灵汐", name)
}
