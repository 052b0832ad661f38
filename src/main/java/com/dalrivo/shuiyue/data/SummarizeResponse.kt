/*
 * Serializable summary result: memory defaults to empty, and conversation defaults to null when
 * absent.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class SummarizeResponse(
    val memory: String = "",
    val conversation: Conversation? = null
)
