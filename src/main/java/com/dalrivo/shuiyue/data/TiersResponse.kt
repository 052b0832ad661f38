package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class TiersResponse(val tiers: List<RechargeTier> = emptyList())
