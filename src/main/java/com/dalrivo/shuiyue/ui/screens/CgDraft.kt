/*
 * Immutable holder of a name, trigger and url, each defaulting to an empty string; copy() yields
 * edited versions.
 */
package com.dalrivo.shuiyue.ui.screens

internal data class CgDraft(
    val name: String = "",
    val trigger: String = "",
    val url: String = "",
)
