/*
 * Serializable character record of six text fields; the empty defaults let input missing any field
 * still decode.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class AppCharacter(
    val name: String = "",
    val title: String = "",
    val desc: String = "",
    val detail: String = "",
    val intro: String = "",
    val avatar: String = ""
)
