/*
 * Holds a decoded follow result, where any missing field falls back to false or a
 * default-constructed SocialStats.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class FollowResponse(
    val ok: Boolean = false,
    val following: Boolean = false,
    val stats: SocialStats = SocialStats()
)
