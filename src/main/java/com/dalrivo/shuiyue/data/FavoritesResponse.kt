/*
 * Holds a decoded favorites list, where a missing apps field decodes as an empty list.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class FavoritesResponse(
    val apps: List<AppItem> = emptyList()
)
