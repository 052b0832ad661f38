/*
 * Maps a lazy-list index to the key the given function derives for that item.
 */
package com.dalrivo.shuiyue.ui.admin

import kotlinx.serialization.json.JsonObject

private class AdminNodesItemKey(
    private val key: (JsonObject) -> Any?,
    private val items: List<JsonObject>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
