package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class PersonaResponse(val persona: String = "")
