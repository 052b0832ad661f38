package com.dalrivo.shuiyue.ui.screens

// Maps an item index to the content type of the item at that position.
class ChatItemsContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (@JvmSuppressWildcards Int) -> @JvmSuppressWildcards Any? {
    /**
     * The index must lie within items; equal types let items share compositions.
     */
    override operator fun invoke(it: Int): Any? = contentType(items[it])
}
