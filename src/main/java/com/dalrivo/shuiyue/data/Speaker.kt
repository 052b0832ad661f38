/*
 * Serializable speaker record with every field defaulting to empty, so decoded input lacking any
 * key still succeeds.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class Speaker(
    val name: String = "",
    val gender: String = "",
    val dark: String = "",
    val light: String = "",
    val tone: String = "",
    val text: String = "",
    val color: String = ""
)
