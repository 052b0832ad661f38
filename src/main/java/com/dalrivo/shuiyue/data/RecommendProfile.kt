/*
 * Serializable usage summary of play and search counts plus top tags and categories, each
 * defaulting to zero or empty when absent.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class RecommendProfile(
    val playedCount: Int = 0,
    val searchCount: Int = 0,
    val topTags: List<String> = emptyList(),
    val topCategories: List<String> = emptyList()
)
