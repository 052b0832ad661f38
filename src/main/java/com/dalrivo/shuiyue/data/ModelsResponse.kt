/*
 * Holds a list of model entries and an optional default model id, decoded with
 * kotlinx.serialization.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * If the JSON omits either key, decoding uses an empty list or null.
 */
@Serializable
data class ModelsResponse(
    val models: List<ModelInfo> = emptyList(),
    val defaultModelId: Long? = null
)
