/*
 * Maps a lazy-list index to the content type of the item at that index.
 */
package com.dalrivo.shuiyue.ui.admin

import kotlinx.serialization.json.JsonObject

private class AdminNodesItemContentType(
    private val contentType: (JsonObject) -> Any?,
    private val items: List<JsonObject>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
