/*
 * Serializable reply carrying an optional comment and app, plus error and message strings
 * defaulting to empty.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentResponse(
    val comment: AppComment? = null,
    val app: AppItem? = null,
    val error: String = "",
    val message: String = ""
)
