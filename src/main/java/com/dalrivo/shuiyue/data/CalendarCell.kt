/*
 * Serializable calendar day cell; each field has a default, so missing keys decode as zero, empty
 * or false.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class CalendarCell(
    val day: Int = 0,
    val date: String = "",
    val inMonth: Boolean = false,
    val checked: Boolean = false,
    val today: Boolean = false,
    val future: Boolean = false,
)
