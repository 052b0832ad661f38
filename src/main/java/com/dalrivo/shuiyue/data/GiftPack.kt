/*
 * Serializable gift pack: points, current and original price, badge and cover seed.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode to empty strings or zeros.
 */
@Serializable
data class GiftPack(
    val id: String = "",
    val group: String = "",
    @Serializable(with = LenientLongSerializer::class)
    val points: Long = 0L,
    val price: Double = 0.0,
    val originPrice: Double = 0.0,
    val badge: String = "",
    val coverSeed: Int = 0
)
