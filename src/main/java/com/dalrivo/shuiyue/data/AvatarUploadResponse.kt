package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class AvatarUploadResponse(val url: String? = null)
