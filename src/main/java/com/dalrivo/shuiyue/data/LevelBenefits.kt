/*
 * Serializable level benefits whose defaults keep discount and refund locked, every count at zero,
 * and gallery capacity at 100.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class LevelBenefits(
    val discountUnlocked: Boolean = false,
    val refundUnlocked: Boolean = false,
    val discountDaily: Int = 0,
    val discountPerApp: Int = 0,
    val refundDaily: Int = 0,
    val galleryCapacity: Int = 100,
)
