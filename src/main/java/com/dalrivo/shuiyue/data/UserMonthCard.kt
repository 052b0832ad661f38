/*
 * Holds one user's month card as a serializable record; absent fields decode to their defaults, so
 * active starts true.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class UserMonthCard(
    val id: Long = 0L,
    val cardId: String = "",
    val tier: String = "",
    val name: String = "",
    val startAt: Long = 0L,
    val expireAt: Long = 0L,
    @Serializable(with = LenientLongSerializer::class) val dailyPoints: Long = 0L,
    val lastClaimAt: Long = 0L,
    val active: Boolean = true
)
