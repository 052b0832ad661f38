package com.dalrivo.shuiyue.ui.screens

// Default content type for list items: always null.
object NullItemContent : (Any?) -> Any? {
    /**
     * The argument is ignored, whatever it is.
     */
    override fun invoke(unused: Any?): Any? = null
}
