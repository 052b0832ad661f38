/*
 * Holds one user's account record as a serializable value, with points decoded through a custom
 * long serializer.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with missing fields and User() builds an
 * empty record.
 */
@Serializable
data class User(
    val id: Long = 0,
    val username: String = "",
    val nickname: String = "",
    val email: String = "",
    val uid: String = "",
    val gender: String = "secret",
    val securityQuestion: String = "",
    val securityEnabled: Boolean = false,
    val avatarUrl: String = "",
    val avatarPending: Boolean = false,
    val role: String = "user",
    val status: String = "active",
    val avatarColor: String = "#6d8cff",
    @Serializable(with = LenientLongSerializer::class)
    val points: Long = 0,
    val totalRecharge: Double = 0.0,
    val totalCheckin: Int = 0,
    val createdAt: Long = 0,
    val lastLoginAt: Long = 0
)
