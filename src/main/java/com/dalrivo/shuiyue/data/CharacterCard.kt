/*
 * Serializable character card with id, profile text, tags and timestamps; every field has a
 * default, so decoding accepts missing keys.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class CharacterCard(
    val id: Long = 0,
    val name: String = "",
    val gender: String = "",
    val avatar: String = "",
    val persona: String = "",
    val greeting: String = "",
    val tags: String = "",
    val createdAt: Long = 0,
    val updatedAt: Long = 0
)
