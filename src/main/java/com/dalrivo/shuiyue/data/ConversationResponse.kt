/*
 * Wraps a single conversation for decoding; an absent field leaves it null.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class ConversationResponse(val conversation: Conversation? = null)
