/*
 * Holds a direct-message event; defaults make every constructor argument optional.
 */
package com.dalrivo.shuiyue.data

data class DmEvent(
    val type: String = "dm",
    val fromId: Long = 0,
    val message: DmMessage? = null,
    val messageId: Long = 0,
)
