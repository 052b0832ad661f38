/*
 * Serializable auth settings; any field missing from the input decodes to its default, leaving
 * mail and Geetest off.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthConfig(
    val mailEnabled: Boolean = false,
    val geetestEnabled: Boolean = false,
    val geetestCaptchaId: String = ""
)
