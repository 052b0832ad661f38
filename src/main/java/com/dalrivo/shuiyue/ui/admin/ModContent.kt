/*
 * Groups a type, text, media string and seconds count; private to this file.
 */
package com.dalrivo.shuiyue.ui.admin

private data class ModContent(
    val type: String,
    val text: String,
    val media: String,
    val seconds: Int,
)
