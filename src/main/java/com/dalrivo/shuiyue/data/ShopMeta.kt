package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * 商城元数据：支付方式、签到规则、赠送规则及支付通道状态。
 */
@Serializable
data class ShopMeta(
    val payMethods: List<PayMethod> = emptyList(),
    val checkinRules: List<String> = emptyList(),
    val giftRules: List<String> = emptyList(),
    val payReady: Boolean = false,
    val payChannelName: String = "",
    val payChannelType: String = ""
)
