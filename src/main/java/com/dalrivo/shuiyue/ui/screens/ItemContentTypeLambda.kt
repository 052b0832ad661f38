package com.dalrivo.shuiyue.ui.screens

private class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    /**
     * index must lie inside items; a null content type is passed through.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
