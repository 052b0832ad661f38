/*
 * Send result; fields missing from the input decode as ok false with a null message.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatRoomSendResponse(
    val ok: Boolean = false,
    val message: ChatRoomMessage? = null
)
