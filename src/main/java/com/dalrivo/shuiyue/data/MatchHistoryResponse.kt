/*
 * Serializable list of match sessions; a missing sessions field decodes as empty.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class MatchHistoryResponse(
    val sessions: List<MatchSession> = emptyList()
)
