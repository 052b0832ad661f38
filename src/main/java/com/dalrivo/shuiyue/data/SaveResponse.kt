/*
 * Serializable save result whose save slot stays null when the field is missing.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class SaveResponse(
    val save: SaveSlot? = null
)
