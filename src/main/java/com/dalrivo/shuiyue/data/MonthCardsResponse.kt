package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class MonthCardsResponse(val cards: List<MonthCard> = emptyList())
