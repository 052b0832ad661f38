/*
 * Wraps one optional user, which stays null when the field is absent or null.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class UserResponse(
    val user: User? = null,
)
