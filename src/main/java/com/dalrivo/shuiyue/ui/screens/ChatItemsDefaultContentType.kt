package com.dalrivo.shuiyue.ui.screens

// Default content type for chat list items: every item has none.
object ChatItemsDefaultContentType : (@JvmSuppressWildcards Any?) -> @JvmSuppressWildcards Nothing? {
    /**
     * Always null, so every item reports the same content type.
     */
    override operator fun invoke(it: Any?): Nothing? = null
}
