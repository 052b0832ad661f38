package com.dalrivo.shuiyue.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * App-global toast center. [show] publishes a new message as observable
 * Compose state in [current]; [clear] removes it.
 */
object ToastCenter {
    /**
     * The id keeps repeated identical text unequal, so the state change still notifies observers.
     */
    data class Message(val text: String, val error: Boolean, val id: Long)

    var current by mutableStateOf<Message?>(null)
        private set

    private var seq = 0L

    fun show(text: String, error: Boolean = false) {
        if (text.isBlank()) return
        seq += 1
        current = Message(text, error, seq)
    }

    fun clear() {
        current = null
    }
}
