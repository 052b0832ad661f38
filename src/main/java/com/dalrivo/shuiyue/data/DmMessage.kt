/*
 * Serializable record of one direct message; each property has a default, used when decoded input
 * omits it.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class DmMessage(
    val id: Long = 0,
    val fromMe: Boolean = false,
    val type: String = "text",
    val content: String = "",
    val recalled: Boolean = false,
    val createdAt: Long = 0,
    val readAt: Long = 0,
)
