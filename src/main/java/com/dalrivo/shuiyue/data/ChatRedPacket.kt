/*
 * Serializable red-packet record; every field defaults to zero or false when absent on decoding.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatRedPacket(
    val id: Int = 0,
    val total: Int = 0,
    val count: Int = 0,
    val claimedCount: Int = 0,
    val claimed: Boolean = false,
    val claimedAmount: Int = 0
)
