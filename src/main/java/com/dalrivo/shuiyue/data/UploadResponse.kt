/*
 * Holds an upload result from kotlinx serialization; any missing JSON field takes its default.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class UploadResponse(
    val ok: Boolean = false,
    val file: String = "",
    val size: Long = 0,
    val url: String = ""
)
