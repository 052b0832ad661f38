/*
 * Immutable holder of a character's name and desc text, both empty by default; copy() yields
 * edited versions.
 */
package com.dalrivo.shuiyue.ui.screens

internal data class CharacterDraft(
    val name: String = "",
    val desc: String = "",
)
