package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageResponse(val message: Message? = null)
