package com.dalrivo.shuiyue.data

/**
 * Comment and app may both be null, so callers must check before use.
 */
data class CommentResponse(
    val comment: AppComment? = null,
    val app: AppItem? = null,
    val error: String = "",
    val message: String = ""
)
