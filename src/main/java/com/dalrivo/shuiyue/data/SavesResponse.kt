/*
 * Wraps a list of save slots; a missing saves key decodes as empty.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class SavesResponse(
    val saves: List<SaveSlot> = emptyList()
)
