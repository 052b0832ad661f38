/*
 * Adapts a per-message content-type function to list indices by applying it to items[i].
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.MatchMessage

internal class MatchItemContentTypeAt(private val contentType: (MatchMessage) -> Any?, private val items: List<MatchMessage>) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
