/*
 * Serializable category name and item count; the defaults let decoding skip absent fields.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class Category(
    val name: String = "全部",
    val count: Int = 0
)
