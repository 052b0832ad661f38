/*
 * Sealed choice between a recharge tier and a month card, keeping when-expressions exhaustive.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.MonthCard
import com.dalrivo.shuiyue.data.RechargeTier

internal sealed interface Purchase { data class Recharge(val tier: RechargeTier) : Purchase; data class MonthCardBuy(val card: MonthCard) : Purchase }
