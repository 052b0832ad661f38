/*
 * A content-type function that returns null for every record given.
 */
package com.dalrivo.shuiyue.ui.admin

private object AdminShopRecordNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
