/*
 * Serializable payload pairing an optional app item with an active flag.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable data class LikeResponse(val app: AppItem? = null, val active: Boolean = false)
