/*
 * Decodes a send result; missing keys yield ok false and no message.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class MatchSendResponse(
    val ok: Boolean = false,
    val message: MatchMessage? = null
)
