/*
 * A key function that returns null for every item.
 */
package com.dalrivo.shuiyue.ui.screens

private object RoomChatDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
