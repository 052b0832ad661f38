/*
 * Tagged match event whose fields all default to empty, zero or null.
 */
package com.dalrivo.shuiyue.data

data class MatchEvent(
    val type: String = "",
    val sessionId: Long = 0,
    val fromId: Long = 0,
    val message: MatchMessage? = null,
    val messageId: Long = 0,
    val session: MatchSession? = null,
)
