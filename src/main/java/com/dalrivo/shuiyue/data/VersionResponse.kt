package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/** 版本检查响应。 */
@Serializable
data class VersionResponse(
    val hasUpdate: Boolean = false,
    val currentCode: Int = 0,
    val forceUpdate: Boolean = false,
    val minSupported: Int = 0,
    val latest: ReleaseInfo? = null,
)
