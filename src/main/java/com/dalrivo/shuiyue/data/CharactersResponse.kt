/*
 * Serializable wrapper for a list of CharacterCard values, empty when the decoded input omits the
 * field.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class CharactersResponse(
    val characters: List<CharacterCard> = emptyList()
)
