/*
 * Serializable record of one point-log entry, holding a delta, a balance, text fields and a
 * creation time.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any key; delta and balance go
 * through LenientLongSerializer.
 */
@Serializable
data class PointLog(
    val id: Long = 0,
    @Serializable(with = LenientLongSerializer::class) val delta: Long = 0,
    @Serializable(with = LenientLongSerializer::class) val balance: Long = 0,
    val kind: String = "",
    val title: String = "",
    val ref: String = "",
    val createdAt: Long = 0
)
