package com.dalrivo.shuiyue.ui.screens

// Default per-item lookup for the lazy message list: always null.
internal object DmChatNoItemKey : (Any?) -> Any? {
    /**
     * A null key leaves item identity to the list's default, its position.
     */
    override fun invoke(item: Any?): Any? = null
}
