/*
 * Renders the chat screen's bottom input area: a horizontally scrollable row of controls sits
 * above a text field paired with a send or stop button. It keeps no state of its own. The draft
 * text and every flag are MutableState holders owned by the caller, and the controls here only
 * write to them. The model label comes from vm.activeModel, and vm.streaming.active decides
 * whether the send or stop button is shown. Sending adds a speaker prefix taken from narration and
 * speakAs, passes the result to vm.send, and then clears the draft.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.dalrivo.shuiyue.ui.vm.ChatViewModel

/**
 * The three panel flags are only ever set to true here, never back to false. streamingOutput is
 * only read, for the chip label.
 */
@Composable
internal fun ChatScreenInputContent(
    showModelPicker: MutableState<Boolean>,
    vm: ChatViewModel,
    commentsOpen: MutableState<Boolean>,
    streamOpen: MutableState<Boolean>,
    streamingOutput: MutableState<Boolean>,
    input: MutableState<String>,
    narration: MutableState<Boolean>,
    speakAs: MutableState<String>,
) {
    // The background comes before the paddings, so the translucent fill also covers the
    // navigation-bar and keyboard inset areas. navigationBarsPadding consumes its inset first, so
    // imePadding adds only the extra keyboard height and the gap is not doubled.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // 半透明底
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.70f))
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        // Remembered so the chip row keeps its scroll offset across recompositions.
        val scroll = rememberScrollState()
        // horizontalScroll lets the chips run past the screen edge on narrow widths instead of
        // being clipped.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .padding(bottom = 6.dp)
                .fillMaxWidth()
                .horizontalScroll(scroll)
        ) {
            // 模型选择按钮（胶囊）
            Surface(
                shape = RoundedCornerShape(50),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.68f),
                modifier = Modifier.clickable { showModelPicker.value = true },
            ) {
                // Collected inside the pill, so the label tracks changes to the active model while
                // this content is shown.
                val model by vm.activeModel.collectAsState()
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                ) {
                    Text(
                        "模型",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.width(4.dp))
                    // A null model and a blank name fall back to the same label. For example, null
                    // gives the fallback, a name of "  " gives the fallback through ifBlank, and
                    // "Alpha" is shown as is.
                    Text(
                        model?.name?.ifBlank { "未选模型" } ?: "未选模型",
                        style = MaterialTheme.typography.labelMedium
                    )
                    Icon(Icons.Default.ArrowDropDown, null, modifier = Modifier.size(16.dp))
                }
            }
            // 评论：直接展开评论面板
            AssistChip(
                onClick = {
                    commentsOpen.value = true
                },
                leadingIcon = { Icon(Icons.AutoMirrored.Filled.Message, null) },
                label = { Text("评论") },
            )
            // 流式输出：展开流式面板
            AssistChip(
                onClick = {
                    streamOpen.value = true
                },
                leadingIcon = { Icon(Icons.Filled.Bolt, null) },
                label = {
                    val on = streamingOutput.value
                    Text(text = if (on) "流式 开" else "流式 关")
                },
                trailingIcon = { Icon(Icons.Filled.KeyboardArrowUp, null) },
            )
        }
        // Bottom alignment keeps the button level with the field's lower edge as the field grows
        // to several lines.
        Row(verticalAlignment = Alignment.Bottom, modifier = Modifier, horizontalArrangement = Arrangement.Start) {
            // weight(1f) gives the field whatever width the spacer and button leave. maxLines = 4
            // caps its height, and longer text scrolls inside the field. With ImeAction.Default on
            // a multi-line field, the Enter key adds a line, so a message is sent only through the
            // button.
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                modifier = Modifier.weight(1f),
                placeholder = {
                    val placeholder = if (narration.value) "用第三方视角描述场景、动作、环境…" else "输入消息（支持多行）"
                    androidx.compose.material3.Text(placeholder)
                },
                maxLines = 4,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                shape = RoundedCornerShape(18.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    // 玻璃感：输入框本体同样半透明
                    focusedContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.70f),
                    unfocusedContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.70f),
                    focusedBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f),
                    unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                ),
            )
            Spacer(Modifier.width(8.dp))
            // While a stream is active the stop button takes the place of send, so a new message
            // cannot be sent mid-stream.
            if (vm.streaming.active) {
                Button(
                    onClick = { vm.stop() },
                    shape = RoundedCornerShape(16.dp),
                    modifier = Modifier.height(54.dp),
                ) {
                    androidx.compose.material3.Text("停止")
                }
            } else {
                // 按旁白/扮演角色拼接前缀后发送
                val send: () -> Unit = {
                    val prefix = if (narration.value) "旁白：" else if (speakAs.value.isNotBlank()) "${speakAs.value}：" else ""
                    val full = prefix + input.value
                    if (input.value.isNotBlank()) {
                        // The blank check is on input.value, not full, so a prefix alone is never
                        // sent. Narration takes priority over speakAs. For example, narration
                        // false, speakAs "Lin" and input "hi" give "Lin：hi". A blank speakAs sends
                        // "hi" unchanged. The draft is cleared only after a send.
                        vm.send(full); input.value = ""
                    }
                }
                // send reads the state holders when clicked, so it always uses the current draft
                // and speaker settings.
                Button(onClick = send, shape = RoundedCornerShape(16.dp), modifier = Modifier.height(54.dp)) {
                    androidx.compose.material3.Text("发送")
                }
            }
        }
    }
}
