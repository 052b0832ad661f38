/*
 * Holds a serializable list of chat rooms, empty when the field is missing.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable data class ChatRoomsResponse(val rooms: List<ChatRoom> = emptyList())
