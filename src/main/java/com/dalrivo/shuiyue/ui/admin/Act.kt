/*
 * Describes one clickable admin action; tone defaults to NEUTRAL and enabled defaults to true.
 */
package com.dalrivo.shuiyue.ui.admin

data class Act(
    val label: String,
    val tone: Tone = Tone.NEUTRAL,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
