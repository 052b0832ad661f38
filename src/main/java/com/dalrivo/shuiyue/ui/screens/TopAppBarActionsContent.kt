/*
 * Draws the top bar's create action: it reads the form fields held in the caller's MutableState
 * objects, calls vm.create, and then either passes the new Agent to onCreated or shows a toast.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.Agent
import com.dalrivo.shuiyue.ui.components.ToastCenter
import com.dalrivo.shuiyue.ui.vm.AgentsViewModel

@Composable
internal fun RowScope.TopAppBarActionsContent(vm: AgentsViewModel, onCreated: (Agent) -> Unit, name: MutableState<String>, avatarUrl: MutableState<String>, persona: MutableState<String>, userCall: MutableState<String>, gender: MutableState<String>, greeting: MutableState<String>) {
            val nameFilled = name.value.isNotBlank()
                // The button is enabled only when no save is running and the name has non-blank
                // text, so a second create can't start during one.
                val enabled = if (!vm.saving) {
                    nameFilled
                } else {
                    false
                }
        // Name, persona, user call and greeting are trimmed before sending, while avatar URL and
        // gender go as they are.
        TextButton(onClick = {
            vm.create(name.value.trim(), avatarUrl.value, persona.value.trim(), userCall.value.trim(), gender.value, greeting.value.trim()) { agent ->
                if (agent != null) {
                    onCreated(agent)
                } else {
                        // A null or blank vm.error falls back to a generic failure message.
                        val message = if (vm.error.isNullOrBlank()) {
                            "创建失败"
                        } else {
                            vm.error.toString()
                        }
                    ToastCenter.show(message, true)
                }
            }
        }, enabled = enabled) {
            SaveButtonLabel(vm)
        }
}
