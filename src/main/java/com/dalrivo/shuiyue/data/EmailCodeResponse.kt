/*
 * Serializable reply to an email code request; absent fields default to false, 300 and empty text.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class EmailCodeResponse(
    val ok: Boolean = false,
    val ttl: Int = 300,
    val message: String = ""
)
