/*
 * Item key function that maps every item, including null, to null.
 */
package com.dalrivo.shuiyue.ui.screens

private object DefaultItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
