package com.dalrivo.shuiyue.ui.admin

// Default per-item lambda for the shop list: yields null for every item.
private data object AdminShopNullItemKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type permits only null, so no item gets its own key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
