/*
 * Wraps captured text, counter, index range, cache and flag as a function of EditText, and on each
 * call hands all of them with the EditText to chatRoomEditAction.
 */
package com.dalrivo.shuiyue.ui.screens

import android.widget.EditText
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

// 从 ChatRoomScreen.kt 抽出的 lambda

class ChatRoomScreenLambda30(
    val text: String,
    val countState: MutableIntState,
    val index: Int,
    val tag: String,
    val cache: SnapshotStateMap<*, *>,
    val startIndex: Int,
    val endIndex: Int,
    val flagState: MutableState<*>,
) : Function1<EditText, Any?> {
    /**
     * Fields are passed in declaration order with the EditText last, and the call's result is
     * returned unchanged.
     */
    override fun invoke(p1: EditText): Any? = chatRoomEditAction(text, countState, index, tag, cache, startIndex, endIndex, flagState, p1)
}
