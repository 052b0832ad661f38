/*
 * Serializable holder for an ok flag, an amount and two counts.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * Fields absent from input decode to false or zero instead of failing.
 */
@Serializable
data class ChatRedPacketClaim(
    val ok: Boolean = false,
    val amount: Int = 0,
    val claimedCount: Int = 0,
    val count: Int = 0,
)
