package com.dalrivo.shuiyue.ui.admin

// Content type used when the list items declare none.
private object AdminNodesNoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
