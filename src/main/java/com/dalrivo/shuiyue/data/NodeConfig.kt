/*
 * Serializable node entry; when decoded, a missing builtin becomes false and a missing enabled
 * becomes true.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class NodeConfig(
    val id: String,
    val name: String,
    val url: String,
    val builtin: Boolean = false,
    val enabled: Boolean = true
)
