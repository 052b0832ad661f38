/*
 * Bundles a session with its peer and messages; absent keys decode to empty defaults.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class MatchSessionResponse(
    val session: MatchSession = MatchSession(),
    val peer: MatchPeer? = null,
    val messages: List<MatchMessage> = emptyList(),
)
