/*
 * Serializable holder of DmThread entries and an unread count; missing fields decode as an empty
 * list and zero.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class DmThreadsResponse(
    val threads: List<DmThread> = emptyList(),
    val unread: Long = 0
)
