/*
 * Serializable list of check-in records; a missing records field decodes as an empty list.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckinRecordsResponse(
    val records: List<CheckinRecord> = emptyList()
)
