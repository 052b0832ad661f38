package com.dalrivo.shuiyue.ui.admin

/** 按索引取出元素，交给 key 函数求出 LazyColumn 的行 key。 */
private class ItemKeyForTwo(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * LazyColumn rejects duplicate keys, so key must give each element a distinct value.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
