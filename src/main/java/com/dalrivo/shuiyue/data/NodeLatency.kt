/*
 * Holds a node's test results, defaulting to -1 timings, ok false and zero speed.
 */
package com.dalrivo.shuiyue.data

data class NodeLatency(
    val node: NodeConfig,
    val ms: Long = -1,
    val ok: Boolean = false,
    val error: String = "",
    val pingMs: Long = -1,
    val speedMbps: Double = 0.0
)
