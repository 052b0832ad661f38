/*
 * Serializable wrapper for one optional CharacterCard, left null when the decoded input omits the
 * field.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class CharacterResponse(
    val character: CharacterCard? = null
)
