/*
 * Month card data that kotlinx.serialization can encode and decode, with both point counts handled
 * by LenientLongSerializer.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to that default; for example, days
 * becomes 30.
 */
@Serializable
data class MonthCard(
    val id: String = "",
    val tier: String = "",
    val name: String = "",
    val days: Int = 30,
    val price: Double = 0.0,
    val discount: Double = 0.0,
    @Serializable(with = LenientLongSerializer::class) val dailyPoints: Long = 0L,
    @Serializable(with = LenientLongSerializer::class) val oncePoints: Long = 0L,
    val coverSeed: Int = 0,
    val tag: String = "",
)
