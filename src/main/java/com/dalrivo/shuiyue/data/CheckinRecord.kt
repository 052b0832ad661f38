/*
 * Serializable check-in entry for one day, with points, streak and creation time.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckinRecord(
    val id: Long = 0,
    val day: String = "",
    @Serializable(with = LenientLongSerializer::class) val points: Long = 0,
    val streak: Int = 1,
    val createdAt: Long = 0
)
