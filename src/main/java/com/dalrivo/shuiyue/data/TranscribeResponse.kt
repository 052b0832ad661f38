package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class TranscribeResponse(val text: String = "")
