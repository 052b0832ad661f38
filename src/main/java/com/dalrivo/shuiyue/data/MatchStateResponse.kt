/*
 * Match-state snapshot decoded from JSON; omitted keys take defaults: idle, zero, any or null.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class MatchStateResponse(
    val status: String = "idle",
    val waiting: Long = 0,
    val wantGender: String = "any",
    val wantRegion: String = "any",
    val since: Long = 0,
    val session: MatchSession? = null,
)
