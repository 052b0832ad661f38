/*
 * Maps a list index to its item's key by applying key to items[index].
 */
package com.dalrivo.shuiyue.ui.admin

import kotlinx.serialization.json.JsonObject

private class AdminShopItemKey(private val key: (JsonObject) -> Any?, private val items: List<JsonObject>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
