package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * 站点信息
 */
@Serializable
data class SiteInfo(
    val siteName: String = "AI合欢",
    val slogan: String = "",
    val allowRegister: Boolean = true,
    val announcement: String = "",
    val currencyName: String = "灵汐",
    val modes: List<SiteMode> = emptyList(),
)
