/*
 * Carries the result of a check-in action and its outcome details.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, and points is decoded with LenientLongSerializer.
 */
@Serializable data class CheckinActionResponse(
    val ok: Boolean = false,
    @Serializable(with = LenientLongSerializer::class) val points: Long = 0,
    val streak: Int = 0,
    val status: CheckinStatus? = null,
    val message: String = "",
)
