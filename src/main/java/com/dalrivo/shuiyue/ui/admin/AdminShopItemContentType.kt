/*
 * Maps a list index to its item's content type by applying contentType to items[index].
 */
package com.dalrivo.shuiyue.ui.admin

import kotlinx.serialization.json.JsonObject

private class AdminShopItemContentType(private val contentType: (JsonObject) -> Any?, private val items: List<JsonObject>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
