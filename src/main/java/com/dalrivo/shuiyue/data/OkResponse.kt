/*
 * Reply holding only an ok flag, which defaults to false when the key is absent.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable data class OkResponse(val ok: Boolean = false)
