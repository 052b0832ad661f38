/*
 * Holds a payment status result; missing keys decode as a null order and wallet, with paid set to
 * false.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class PayStatusResponse(
    val order: ShopOrder? = null,
    val paid: Boolean = false,
    val wallet: Wallet? = null
)
