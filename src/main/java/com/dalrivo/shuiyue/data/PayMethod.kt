/*
 * Describes one payment option for kotlinx serialization; every field has a default, so missing
 * keys still decode.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class PayMethod(
    val code: String = "",
    val name: String = "",
    val icon: String = "",
    val recommend: Boolean = false,
    val primary: Boolean = false
)
