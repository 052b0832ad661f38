/*
 * Serializable url and size pair; both fields fall back to defaults when absent.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class ReleasePart(
    val url: String = "",
    val size: Long = 0L,
)
