package com.dalrivo.shuiyue.ui.admin

import kotlinx.serialization.json.JsonObject

// Maps a list index to the key of the item at that index
class AdminErrorsItemKey(
    private val key: (JsonObject) -> Any,
    private val items: List<JsonObject>,
) : (Int) -> Any {
    /**
     * i must be a valid index into items, or items[i] throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
