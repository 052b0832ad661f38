/*
 * Serializable ranking entry; both fields have defaults, so missing keys still decode.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class Ranking(val id: String = "", val label: String = "")
