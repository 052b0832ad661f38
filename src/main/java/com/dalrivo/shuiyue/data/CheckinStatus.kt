/*
 * Serializable snapshot of daily check-in progress: streak, reward cycle, points and star dust.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to these values.
 */
@Serializable
data class CheckinStatus(
    val checkedToday: Boolean = false,
    val streak: Int = 0,
    val nextStreak: Int = 1,
    val nextPoints: Int = 0,
    val cycle: List<Int> = emptyList(),
    val cycleDay: Int = 1,
    @Serializable(with = LenientLongSerializer::class) val starDust: Long = 0,
    val totalCheckin: Int = 0,
    val month: String = ""
)
