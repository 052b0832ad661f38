/*
 * Order payment reply; missing keys decode to a null order or empty strings.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable data class OrderPayResponse(val order: ShopOrder? = null, val qrKind: String = "", val payError: String = "")
