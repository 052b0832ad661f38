/*
 * Renders a full-screen conversation settings form whose fields read and write caller-owned
 * MutableState holders, so every keystroke or selection lands in the caller's state right away. A
 * fixed header row with a close button sits above a scrolling column of inputs, and the save
 * button stays fixed below it. The model row opens a picker dialog, which can also test models
 * through the supplied callback. Saving reads the current values of all states at click time and
 * hands them to onSave as one map keyed by field name.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.ModelInfo
import com.dalrivo.shuiyue.ui.components.ModelPickerDialog
import com.dalrivo.shuiyue.ui.components.Text

/**
 * Holds no state of its own except the picker flag. The caller owns the eight MutableState fields
 * and the callbacks, so discarding edits is up to the caller, because the states are already
 * changed when the dialog closes.
 */
internal class ConversationSettingsForm(
    private val onSave: (Map<String, Any?>) -> Unit,
    private val onDismiss: () -> Unit,
    private val models: List<ModelInfo>,
    private val onTestModel: (Long, (Boolean, String) -> Unit) -> Unit,
    private val onSummarize: () -> Unit,
    private val titleText: MutableState<String>,
    private val modeText: MutableState<String>,
    private val model: MutableState<Long?>,
    private val personaText: MutableState<String>,
    private val systemText: MutableState<String>,
    private val plotText: MutableState<String>,
    private val bondsText: MutableState<String>,
    private val memoryText: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // The outer column fills the screen. Its middle child takes weight 1f, so only that child
        // scrolls while the header and the save button keep their place.
        Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("会话设定", modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                    TextButton(onClick = onDismiss) { androidx.compose.material3.Text("关闭") }
                }
                HorizontalDivider()
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Reading through the delegate subscribes this composable to titleText, so
                    // outside changes to the state also show up in the field.
                    val title by titleText
                    OutlinedTextField(value = title, onValueChange = { titleText.value = it }, modifier = Modifier.fillMaxWidth(), label = { androidx.compose.material3.Text("会话标题") }, singleLine = true)

                    Text("模式", style = MaterialTheme.typography.labelMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // Each pair is split into a stored code and a shown label. A chip is
                        // selected only when modeText equals its code, so at most one chip is lit,
                        // and none if modeText holds a code absent from modes.
                        modes.forEach { (code, label) ->
                            val selected by modeText
                            FilterChip(selected = selected == code, onClick = { modeText.value = code }, label = { androidx.compose.material3.Text(label) })
                        }
                    }

                    Text("模型", style = MaterialTheme.typography.labelMedium)
                    // The picker's visibility is remembered locally, is never saved, and resets to
                    // false whenever this composable leaves composition.
                    var showPicker by remember { mutableStateOf(false) }
                    // Returns null when no model is chosen or when the stored id matches no entry
                    // in models, and modelSummary then receives that null.
                    val selectedModel = models.find { it.id == model.value }
                    Surface(modifier = Modifier.fillMaxWidth().clickable { showPicker = true }, shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)) {
                        modelSummary(selectedModel)
                    }
                    if (showPicker) {
                        // The picker takes the id as a string: a null model becomes an empty
                        // string, and an id of 5 becomes "5". Confirming stores the picked id and
                        // closes the picker; dismissing leaves the model unchanged.
                        ModelPickerDialog(
                            models = models,
                            selectedId = model.value?.toString() ?: "",
                            onSelect = { model.value = it.id; showPicker = false },
                            onDismiss = { showPicker = false },
                            onTestModel = onTestModel
                        )
                    }

                    val persona by personaText
                    OutlinedTextField(value = persona, onValueChange = { personaText.value = it }, modifier = Modifier.fillMaxWidth(), label = { androidx.compose.material3.Text("会话人格") }, minLines = 4)
                    val systemPrompt by systemText
                    OutlinedTextField(value = systemPrompt, onValueChange = { systemText.value = it }, modifier = Modifier.fillMaxWidth(), label = { androidx.compose.material3.Text("系统提示") }, minLines = 3)
                    val plot by plotText
                    OutlinedTextField(value = plot, onValueChange = { plotText.value = it }, modifier = Modifier.fillMaxWidth(), label = { androidx.compose.material3.Text("会话剧情") }, minLines = 3)
                    val bonds by bondsText
                    OutlinedTextField(value = bonds, onValueChange = { bondsText.value = it }, modifier = Modifier.fillMaxWidth(), label = { androidx.compose.material3.Text("会话羁绊") }, minLines = 3)
                    val memory by memoryText
                    OutlinedTextField(value = memory, onValueChange = { memoryText.value = it }, modifier = Modifier.fillMaxWidth(), label = { androidx.compose.material3.Text("会话记忆") }, minLines = 4)
                    // Only forwards to onSummarize. Nothing here writes to memoryText, so any
                    // summary shows up in the memory field only if the caller updates that state.
                    OutlinedButton(onClick = onSummarize, modifier = Modifier.fillMaxWidth()) { androidx.compose.material3.Text("生成一轮摘要记忆") }
                }
                HorizontalDivider()
                // Builds an eight-key map on each click, where modelId may be null and every other
                // value is a String. The button does not call onDismiss, so closing after a save
                // is left to onSave's handler.
                Button(
                    onClick = {
                        onSave(
                            mapOf(
                                "title" to titleText.value,
                                "mode" to modeText.value,
                                "modelId" to model.value,
                                "persona" to personaText.value,
                                "systemPrompt" to systemText.value,
                                "plot" to plotText.value,
                                "bonds" to bondsText.value,
                                "memory" to memoryText.value
                            )
                        )
                    },
                    modifier = Modifier.fillMaxWidth().padding(16.dp).height(48.dp),
                    shape = RoundedCornerShape(14.dp)
                ) { androidx.compose.material3.Text("保存设定") }
            }
    }
}
