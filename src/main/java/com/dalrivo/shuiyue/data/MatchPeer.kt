/*
 * Serializable peer profile in which every field has a default, so decoding tolerates missing
 * keys; gender falls back to secret.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class MatchPeer(
    val id: Long = 0,
    val username: String = "",
    val nickname: String = "",
    val avatarUrl: String = "",
    val avatarColor: String = "#6d8cff",
    val uid: String = "",
    val gender: String = "secret",
    val genderLabel: String = "保密"
)
