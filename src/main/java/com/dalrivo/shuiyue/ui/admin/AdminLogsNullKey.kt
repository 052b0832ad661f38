package com.dalrivo.shuiyue.ui.admin

// Default content type for list items: none.
class AdminLogsNullKey : (Any) -> Nothing? {
    /**
     * Returning null for every item gives them all one shared content type.
     */
    override fun invoke(p1: Any): Nothing? = null
}
