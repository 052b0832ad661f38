/*
 * Suspends until the view model returns the transcribed text for the given path.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.ui.vm.ChatRoomViewModel

suspend fun transcribeText(vm: ChatRoomViewModel, path: String): String {
    return vm.transcribe(path)
}
