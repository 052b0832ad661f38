/*
 * Two flags describing follow status in each direction between two users; both default to false.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class SocialRelation(
    val following: Boolean = false,
    val followedBy: Boolean = false,
)
