/*
 * Carries one user's profile fields and flags as an immutable value that kotlinx.serialization can
 * encode and decode.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from decoded input are filled with that default
 * instead of failing.
 */
@Serializable
data class SocialUser(
    val id: Long = 0,
    val username: String = "",
    val nickname: String = "",
    val avatarUrl: String = "",
    val avatarColor: String = "#6d8cff",
    val uid: String = "",
    val gender: String = "",
    val ipRegion: String = "",
    val ipCountry: String = "",
    val geoConfirmed: Boolean = false,
    val createdAt: Long = 0,
    val isSelf: Boolean = false
)
