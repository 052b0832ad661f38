/*
 * Serializable rewind result; missing fields default to false, zero and an empty list.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class RewindResponse(
    val ok: Boolean = false,
    val removed: Int = 0,
    val messages: List<Message> = emptyList()
)
