/*
 * Decoded pair of an optional SocialUser and a message list that defaults to empty.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class DmMessagesResponse(
    val user: SocialUser? = null,
    val messages: List<DmMessage> = emptyList(),
)
