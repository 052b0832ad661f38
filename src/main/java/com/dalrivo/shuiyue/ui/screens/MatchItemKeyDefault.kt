package com.dalrivo.shuiyue.ui.screens

// Default content type of a list item: none.
internal object MatchItemKeyDefault : (Any?) -> Nothing? {
    /**
     * The item is ignored, so every item gets the same null type.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
