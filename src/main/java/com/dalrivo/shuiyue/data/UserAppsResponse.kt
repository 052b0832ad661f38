/*
 * Holds one page of apps from JSON; missing fields default to an empty page 1 of size 12.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class UserAppsResponse(
    val apps: List<AppItem> = emptyList(),
    val total: Long = 0,
    val page: Long = 1,
    val size: Long = 12,
    val pages: Long = 1
)
