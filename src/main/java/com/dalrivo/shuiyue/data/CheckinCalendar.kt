/*
 * Serializable month calendar; every field has a default, so absent keys decode.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckinCalendar(
    val month: String = "",
    val year: Int = 0,
    val monthIndex: Int = 0,
    val cells: List<CalendarCell> = emptyList()
)
