package com.dalrivo.shuiyue.ui.screens

// 切分出来的一段：speech 标记是否为语音段，name 为该段的名字，marker 标记是否为分段标记（默认否）
internal data class SpeechPart(val speech: Boolean, val name: String, val text: String, val marker: Boolean = false)
