package com.dalrivo.shuiyue.ui.screens

// Maps an item index to the key of the item at that position.
class ChatItemsKey(
    val key: (Any?) -> Any,
    val items: List<Any?>
) : (@JvmSuppressWildcards Int) -> @JvmSuppressWildcards Any {
    /**
     * The index must lie within items, and each key must be unique.
     */
    override operator fun invoke(it: Int): Any = key(items[it])
}
