package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/** 钱包（积分）。 */
@Serializable
data class Wallet(
    @Serializable(LenientLongSerializer::class) val points: Long = 0,
    val totalRecharge: Double = 0.0,
    val totalCheckin: Int = 0,
)
