/*
 * A key function that returns null for every item it is given.
 */
package com.dalrivo.shuiyue.ui.admin

private val NullItemKey: (Any?) -> Any? = { null }
