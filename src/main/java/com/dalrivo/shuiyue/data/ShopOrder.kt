package com.dalrivo.shuiyue.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 商城订单。 */
@Serializable
data class ShopOrder(
    val id: Long = 0,
    val orderNo: String = "",
    val kind: String = "",
    val itemId: String = "",
    val title: String = "",
    val amount: Double = 0.0,
    val originAmount: Double = 0.0,
    val points: @Serializable(with = LenientLongSerializer::class) Long = 0,
    val bonus: Long = 0,
    val payMethod: String = "",
    val quantity: Int = 1,
    val status: String = "pending",
    val createdAt: @Serializable(with = LenientLongSerializer::class) Long = 0,
    // 支付二维码链接
    @SerialName("qr") val payQr: String = "",
    val payUrl: String = "",
    val expireAt: Long = 0,
    val paidAt: Long = 0,
)
