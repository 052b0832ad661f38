/*
 * Serializable page of apps, with paging counts, the ranking and category, and a list of rankings.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to defaults, such as page 1 and size 12.
 */
@Serializable
data class AppsResponse(
    val apps: List<AppItem> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val size: Int = 12,
    val pages: Int = 1,
    val ranking: String = "recommend",
    val category: String = "",
    val rankings: List<Ranking> = emptyList()
)
