package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * 站点模式
 */
@Serializable
data class SiteMode(
    val id: String = "",
    val name: String = "",
    val desc: String = "",
)
