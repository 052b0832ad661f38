/*
 * An IOException subtype, so I/O catch blocks also catch it, that adds a status, a code and an
 * optional JSON payload.
 */
package com.dalrivo.shuiyue.data

import java.io.IOException
import kotlinx.serialization.json.JsonObject

class ApiException(
    message: String,
    val status: Int = 0,
    val code: String = "",
    val payload: JsonObject? = null,
) : IOException(message)
