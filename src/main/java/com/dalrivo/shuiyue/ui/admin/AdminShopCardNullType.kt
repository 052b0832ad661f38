/*
 * A content-type function that returns null for every item given.
 */
package com.dalrivo.shuiyue.ui.admin

private object AdminShopCardNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
