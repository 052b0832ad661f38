/*
 * Bundles a wallet, its point logs and shop orders; fields missing from serialized input take
 * their defaults.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class WalletResponse(
  val wallet: Wallet = Wallet(),
  val logs: List<PointLog> = emptyList(),
  val orders: List<ShopOrder> = emptyList(),
)
