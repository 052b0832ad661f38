/*
 * Serializable piece of text tagged with kind, speaker and gender; defaults let missing keys
 * decode.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class Segment(
    val kind: String = "narration",
    val speaker: String = "",
    val text: String = "",
    val gender: String = "",
)
