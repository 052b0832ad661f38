/*
 * Serializable wrapper for a node list; a missing nodes field decodes as an empty list.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class NodesResponse(
    val nodes: List<NodeConfig> = emptyList()
)
