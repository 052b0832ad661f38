/*
 * Serializable recharge tier in which every field has a default, so absent keys still decode.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * Only points goes through LenientLongSerializer; bonus uses the standard Long decoding.
 */
@Serializable
data class RechargeTier(val id: String = "", val price: Double = 0.0, @Serializable(with = LenientLongSerializer::class) val points: Long = 0, val bonus: Long = 0, val bonusRate: Double = 0.0, val badge: String = "")
