/*
 * Serializable auth result holding a token, an optional user, and a needSecurity flag with its
 * question; absent fields take their defaults.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String = "",
    val user: User? = null,
    val needSecurity: Boolean = false,
    val securityQuestion: String = ""
)
