/*
 * Serializable wrapper for one app, null when the payload omits it.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class AppResponse(
    val app: AppItem? = null
)
