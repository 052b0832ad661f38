/*
 * Serializable entry of key, label and amount, where amount is decoded through
 * LenientLongSerializer and defaults to zero.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class LevelDetailItem(
    val key: String = "",
    val label: String = "",
    @Serializable(with = LenientLongSerializer::class)
    val amount: Long = 0,
)
