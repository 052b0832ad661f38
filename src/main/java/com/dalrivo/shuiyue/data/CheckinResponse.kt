/*
 * Serializable check-in payload of status, calendar and rule strings; absent fields decode to
 * their defaults, so none is required.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckinResponse(
    val status: CheckinStatus = CheckinStatus(),
    val calendar: CheckinCalendar = CheckinCalendar(),
    val rules: List<String> = emptyList()
)
