/*
 * Immutable state for a payment dialog: the order, QR kind, error text, and polling and paid
 * flags.
 */
package com.dalrivo.shuiyue.ui.vm

import com.dalrivo.shuiyue.data.ShopOrder

data class PayDialogState(
  val order: ShopOrder? = null,
  val qrKind: String = "",
  val error: String = "",
  val polling: Boolean = false,
  val paid: Boolean = false
)
