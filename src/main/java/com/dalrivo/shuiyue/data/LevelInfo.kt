/*
 * Models a user's level state decoded with kotlinx.serialization; every constructor field has a
 * default, so keys missing from the input fall back to those values. The derived properties below
 * compute their values from totalDetail and benefits.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * 等级信息
 */
@Serializable
data class LevelInfo(
    val level: Int = 0,
    @Serializable(with = LenientLongSerializer::class) val exp: Long = 0,
    @Serializable(with = LenientLongSerializer::class) val levelExp: Long = 0,
    @Serializable(with = LenientLongSerializer::class) val levelNeed: Long = 100,
    val progress: Float = 0f,
    val rank: Int = 0,
    val benefits: LevelBenefits = LevelBenefits(),
    val todayDetail: List<LevelDetailItem> = emptyList(),
    val totalDetail: List<LevelDetailItem> = emptyList(),
    val activeTodayUsed: Int = 0,
    val activeDailyLimit: Int = 10
) {
    /**
     * Has no backing field, so it is not serialized. It takes the first totalDetail entry keyed
     * "recharge", and returns 0 when that key is absent. The next three totals follow the same
     * rule.
     */
    val rechargeTotal: Long
        get() = totalDetail.firstOrNull { it.key == "recharge" }?.amount ?: 0L
    val inviteTotal: Long
        get() = totalDetail.firstOrNull { it.key == "invite" }?.amount ?: 0L
    val createTotal: Long
        get() = totalDetail.firstOrNull { it.key == "create" }?.amount ?: 0L
    val medalTotal: Long
        get() = totalDetail.firstOrNull { it.key == "medal" }?.amount ?: 0L
    /**
     * These getters only read from benefits, so they always match whatever was decoded there.
     */
    val discountUnlocked: Boolean
        get() = benefits.discountUnlocked
    val refundUnlocked: Boolean
        get() = benefits.refundUnlocked
    val discountDaily: Int
        get() = benefits.discountDaily
    val discountPerApp: Int
        get() = benefits.discountPerApp
    val refundDaily: Int
        get() = benefits.refundDaily
    val galleryCapacity: Int
        get() = benefits.galleryCapacity
}
