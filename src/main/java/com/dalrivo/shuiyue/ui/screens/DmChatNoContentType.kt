package com.dalrivo.shuiyue.ui.screens

// Default per-item content type for the lazy message list: always null.
internal object DmChatNoContentType : (Any?) -> Any? {
    /**
     * A null content type puts every message in one type.
     */
    override fun invoke(item: Any?): Any? = null
}
