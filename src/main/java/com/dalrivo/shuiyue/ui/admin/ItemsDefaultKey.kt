package com.dalrivo.shuiyue.ui.admin

// Default content type for lazy list items: none.
private object ItemsDefaultKey : (Any) -> Any? {
    /**
     * Returns the same null for every item, whatever its type.
     */
    override fun invoke(item: Any): Any? = null
}
