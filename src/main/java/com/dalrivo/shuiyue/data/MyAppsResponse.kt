package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class MyAppsResponse(val apps: List<AppItem> = emptyList())
