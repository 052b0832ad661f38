package com.dalrivo.shuiyue.ui.screens

class ItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Maps a position to its item's content type, which may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
