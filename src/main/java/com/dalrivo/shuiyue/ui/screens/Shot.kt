package com.dalrivo.shuiyue.ui.screens

import android.net.Uri

// 一张截图：uri 指向图片，name 为名称，base64 为编码后的图片内容。
internal data class Shot(
    val uri: Uri,
    val name: String,
    val base64: String,
)
