/*
 * Serializable reply to sending a direct message; missing fields decode as ok false and no
 * message.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable data class DmSendResponse(
    val ok: Boolean = false,
    val message: DmMessage? = null,
)
