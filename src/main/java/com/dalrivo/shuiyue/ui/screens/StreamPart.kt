package com.dalrivo.shuiyue.ui.screens

// 一段流式输出：kind 为段的类型，speaker/gender/tone 描述说话者，text 为内容。
internal data class StreamPart(val kind: String, val speaker: String, val gender: String, val tone: String, val text: String)
