/*
 * Serializable wrapper for a category list, which decodes as empty when absent.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class CategoriesResponse(
    val categories: List<Category> = emptyList(),
)
