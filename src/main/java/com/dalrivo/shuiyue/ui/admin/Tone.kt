package com.dalrivo.shuiyue.ui.admin

/** 配色语义语气。 */
enum class Tone { NEUTRAL, ACCENT, OK, WARN, BAD }
