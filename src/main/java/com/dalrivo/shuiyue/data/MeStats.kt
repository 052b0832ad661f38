/*
 * User counters decoded from JSON; any omitted key defaults to zero.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class MeStats(
    val works: Long = 0,
    val followers: Long = 0,
    val following: Long = 0,
    val unread: Long = 0,
    val messages: Long = 0,
)
