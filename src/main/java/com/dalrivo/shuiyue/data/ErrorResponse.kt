/*
 * Serializable error body with error and message text, each empty when its field is missing.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: String = "",
    val message: String = ""
)
