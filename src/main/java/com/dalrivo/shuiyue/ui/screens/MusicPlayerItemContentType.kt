package com.dalrivo.shuiyue.ui.screens

private class MusicPlayerItemContentType(private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // No content type; the item is still read so the index gets checked
        items[p1]
        // Every item gets the same null content type.
        return null
    }
}
