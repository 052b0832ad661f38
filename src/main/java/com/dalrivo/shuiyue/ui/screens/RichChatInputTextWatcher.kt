/*
 * Forwards edits in an Android text field to onTextChange as serialized rich text, unless the
 * shared suppress flag is set.
 */
package com.dalrivo.shuiyue.ui.screens

import android.text.Editable
import android.text.TextWatcher
import androidx.compose.runtime.MutableState

internal class RichChatInputTextWatcher(
    private val suppress: MutableState<Boolean>,
    private val onTextChange: (String) -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(ed: Editable?) {
        // While suppress is true, no change is forwarded; a null Editable is also ignored.
        if (!suppress.value && ed != null) {
            // Only afterTextChanged reports, sending the whole serialized text rather than the
            // changed range.
            onTextChange(serializeRichSendText(ed))
        }
    }
}
