package com.dalrivo.shuiyue.ui.screens

private class ItemKeyLambda(
    private val key: Function1<Any?, Any>,
    private val items: List<*>
) : Function1<Int, Any?> {
    /**
     * index must lie inside items; the key of that element is returned.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
