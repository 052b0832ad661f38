/*
 * Serializable CG record whose empty-string defaults let input that omits any field still decode.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class AppCg(
    val name: String = "",
    val trigger: String = "",
    val url: String = "",
    val category: String = ""
)
