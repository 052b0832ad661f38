package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageCost(val points: Long = 0)
