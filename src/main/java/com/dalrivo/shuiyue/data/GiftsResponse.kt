/*
 * Decodes a gift listing as group names plus packs; both lists default empty.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class GiftsResponse(
    val groups: List<String> = emptyList(),
    val packs: List<GiftPack> = emptyList()
)
