/*
 * Adapts a per-message key function to list indices by applying it to items[i].
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.MatchMessage

internal class MatchItemKeyAt(private val key: (MatchMessage) -> Any, private val items: List<MatchMessage>) : (Int) -> Any {
    override operator fun invoke(i: Int): Any = key(items[i])
}
