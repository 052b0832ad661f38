/*
 * Wraps captured chat-room values as a function of Context, forwarding them together with the
 * given Context to chatRoomContextAction when invoked.
 */
package com.dalrivo.shuiyue.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

// 从 ChatRoomScreen.kt 抽出的 lambda

class ChatRoomScreenLambda29(
    val roomId: Int,
    val kind: Int,
    val name: String,
    val index: Int,
    val onClick: (Any?) -> Any?,
    val state: MutableState<*>,
) : Function1<Context, Any?> {
    override fun invoke(p1: Context): Any? = chatRoomContextAction(roomId, kind, name, index, onClick, state, p1)
}
