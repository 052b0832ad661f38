package com.dalrivo.shuiyue.ui.admin

/** 带色调的小标签 */
internal data class Chip(val text: String, val tone: Tone = Tone.NEUTRAL, val translate: Boolean = true)
