package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * 模型信息。
 */
@Serializable
data class ModelInfo(
    val id: Long = 0,
    val name: String = "",
    val modelId: String = "",
    val description: String = "",
    val supportsStream: Boolean = true,
    val isDefault: Boolean = false,
    val priceInput: Double = 0.0,
    val priceOutput: Double = 0.0,
    val priceCache: Double = 0.0,
    val currencyName: String = "灵汐",
    val multimodal: Boolean = false,
    val group: String = "",
    val successRate: Double = -1.0,
)
