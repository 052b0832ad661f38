/*
 * Serializable recommendation result pairing an app list with reason text and a profile that stays
 * null when omitted.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class RecommendResponse(
    val apps: List<AppItem> = emptyList(),
    val reason: String = "",
    val profile: RecommendProfile? = null
)
