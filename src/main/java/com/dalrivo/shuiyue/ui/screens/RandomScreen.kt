/*
 * Shows one randomly drawn work with its cover, author, metadata, up to five tags and an intro,
 * under a back-arrow title bar. The draw() function fetches a work from the repository, passing
 * the id of the work on screen so it can be excluded. It runs once on entry and again on each
 * "换一部" tap. "开始聊天" asks the repository to start a chat for the shown work and hands the returned
 * id to onChat. The loading, starting and error flags are shared by both actions and disable both
 * buttons while either one runs.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.ui.components.CoverArt
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.LoadingBox
import com.dalrivo.shuiyue.ui.components.TagPill
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.appMetaLine
import kotlinx.coroutines.launch

/** 随机一部：进页即抽一部作品；"换一部"排除当前这部再抽，"开始聊天"建会话后交给 onChat。 */
@Composable
fun RandomScreen(
    repo: Repository,
    onBack: () -> Unit,
    onChat: (Long) -> Unit,
) {
    // These are delegated state vars, so reading app later needs a local copy for smart casting.
    var app by remember { mutableStateOf<AppItem?>(null) }
    var loading by remember { mutableStateOf(false) }
    var starting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Coroutines launched from button taps belong to this scope and are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // The error is cleared before each draw, so a failed attempt's message does not linger after a
    // retry succeeds.
    suspend fun draw() {
        loading = true; error = ""
        try {
            // On the first draw no work exists yet, so 0L is sent as the exclusion. The work on
            // screen is only replaced on success, so after a failure the previous work stays
            // visible with the error banner above it.
            app = repo.randomApp(exclude = app?.id ?: 0L)
        } catch (e: Exception) {
            error = e.message ?: "抽一个失败"
        } finally {
            loading = false
        }
    }
    // The Unit key runs the first draw once when the screen enters composition, not on later
    // recompositions.
    LaunchedEffect(Unit) { draw() }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
            Text("随机一部", style = MaterialTheme.typography.titleLarge)
        }
        if (error.isNotBlank()) ErrorBanner(error, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        // Copying the delegated value into a local allows the non-null branch below to use it
        // without further null checks.
        val current = app
        if (current == null) {
            // If the first draw fails, nothing but the error banner is shown, because there is no
            // work and loading is already false.
            if (loading) LoadingBox(label = "正在抽取…")
        } else {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An aspect ratio of 1.5 makes the cover's height two thirds of its width.
                CoverArt(current.coverSeed, current.name, Modifier.fillMaxWidth().aspectRatio(1.5f), imageUrl = current.coverUrl)
                Text(current.name, style = MaterialTheme.typography.headlineSmall)
                Text("作者 ${current.author.ifBlank { "佚名" }}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                val meta = appMetaLine(current)
                if (meta.isNotBlank()) Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                if (current.tags.isNotEmpty()) {
                    // Only the first five tags are shown, in a single non-wrapping row.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { current.tags.take(5).forEach { TagPill(it) } }
                }
                // The intro falls back to the subtitle when blank.
                Text(current.intro.ifBlank { current.subtitle }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
            }
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(
                    onClick = { scope.launch { draw() } },
                    modifier = Modifier.weight(1f).height(46.dp),
                    shape = RoundedCornerShape(14.dp),
                    enabled = !loading && !starting,
                ) { Text(if (loading) "抽取中…" else "换一部") }
                Button(
                    onClick = {
                        scope.launch {
                            // The tap handler captures the work shown when this composition ran,
                            // so the chat is started for the work the user saw.
                            starting = true; error = ""
                            try {
                                // onChat receives the id of the object returned by startAppChat,
                                // not the work's id. A failure leaves the screen as it is and
                                // shows the message.
                                onChat(repo.startAppChat(current.id).id)
                            } catch (e: Exception) {
                                error = e.message ?: "开聊失败"
                            } finally {
                                starting = false
                            }
                        }
                    },
                    modifier = Modifier.weight(1f).height(46.dp),
                    shape = RoundedCornerShape(14.dp),
                    enabled = !loading && !starting,
                ) { Text(if (starting) "正在创建…" else "开始聊天") }
            }
        }
    }
}
