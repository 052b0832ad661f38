/*
 * Describes one release's metadata for kotlinx.serialization, including a list of ReleasePart
 * entries that may be empty.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input decode as empty, zero or false.
 */
@Serializable
data class ReleaseInfo(
    val versionName: String = "",
    val versionCode: Int = 0,
    val changelog: String = "",
    val downloadUrl: String = "",
    val fileSize: Long = 0L,
    val fileSizeText: String = "",
    val forceUpdate: Boolean = false,
    val minSupported: Int = 0,
    val parts: List<ReleasePart> = emptyList(),
)
