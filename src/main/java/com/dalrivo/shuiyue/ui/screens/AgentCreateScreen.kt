/*
 * Collects a new agent's avatar, name, persona, form of address, gender and greeting in local
 * Compose state. The screen passes the state holders to TopAppBarContent along with am and
 * onCreated. The avatar goes from the photo picker through uploadAvatar, which receives the
 * uploading flag and the avatarUrl state, and the avatar box reads those two values back. The
 * fields use remember, not rememberSaveable, so they start empty again when the screen is
 * recomposed from scratch or the activity is recreated.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.Agent
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.ui.components.BlurImage
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.vm.AgentsViewModel
import kotlinx.coroutines.launch

/** 新建角色：头像、名字、人设、对你的称呼、性别、开场白；顶栏的「创建」交给 am.create。 */
@Composable
fun AgentCreateScreen(repo: Repository, am: AgentsViewModel, onBack: () -> Unit, onCreated: (Agent) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val avatarUrl = remember { mutableStateOf("") }
    val persona = remember { mutableStateOf("") }
    val userCall = remember { mutableStateOf("") }
    val gender = remember { mutableStateOf("") }
    val greeting = remember { mutableStateOf("") }
    // While this is true, the avatar box ignores clicks and shows the upload text instead of the
    // image.
    val uploading = remember { mutableStateOf(false) }
    // A null uri means the picker closed without a choice, so no upload starts. The upload runs in
    // the composition's scope and is cancelled if the screen leaves composition.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { uploadAvatar(ctx, uri, uploading, repo, avatarUrl) }
    }

    // Passes the MutableState holders themselves, not snapshots of their values.
    Scaffold(topBar = { TopAppBarContent(onBack, am, onCreated, name, avatarUrl, persona, userCall, gender, greeting) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                Modifier.size(88.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(enabled = !uploading.value) {
                        // ImageOnly limits the system picker to images and excludes videos.
                        pickAvatar.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The upload state is checked first, so during an upload the old avatar is hidden
                // behind the progress text.
                when {
                    uploading.value -> Text("上传中…", style = MaterialTheme.typography.labelSmall)
                    // The stored avatarUrl goes through repo.imageUrl before BlurImage loads it.
                    avatarUrl.value.isNotBlank() ->
                        BlurImage(repo.imageUrl(avatarUrl.value), contentDescription = "头像", modifier = Modifier.fillMaxSize())
                    else -> Text("上传头像", style = MaterialTheme.typography.labelSmall)
                }
            }
            // The third argument sets the line count, and 1 makes the field single-line.
            AgentField("名字", name, 1)
            AgentField("人设", persona, 5)
            AgentField("对你的称呼", userCall, 1)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping the selected chip again sets gender back to "", so having no gender is
                // allowed. The stored values are the English words, while the chips show the
                // Chinese labels.
                listOf("male" to "男", "female" to "女", "other" to "其他").forEach { (value, label) ->
                    FilterChip(
                        selected = gender.value == value,
                        onClick = { gender.value = if (gender.value == value) "" else value },
                        label = { Text(label) },
                    )
                }
            }
            AgentField("开场白", greeting, 4)
        }
    }
}

@Composable
private fun AgentField(label: String, state: MutableState<String>, lines: Int) {
    // singleLine is set only when lines is 1. Longer fields grow up to maxLines lines and then
    // scroll.
    OutlinedTextField(
        value = state.value, onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(), label = { Text(label) },
        singleLine = lines == 1, maxLines = lines, shape = RoundedCornerShape(12.dp),
    )
}
