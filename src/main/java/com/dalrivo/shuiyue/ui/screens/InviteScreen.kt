/*
 * Fetches the invite info once, showing a loader until it arrives, or only the error if the fetch
 * fails. Once loaded, it shows the code, the link and backup link, and the share text, with
 * buttons that copy a value to the clipboard or send the share text to the system share chooser.
 * Below these come the invite totals and a list of invited users. The local copy helper pairs
 * every clipboard write with a toast that names what was copied.
 */
package com.dalrivo.shuiyue.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.InviteInfo
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.LoadingBox
import com.dalrivo.shuiyue.ui.components.SectionHeader
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.ToastCenter
import com.dalrivo.shuiyue.ui.components.formatDate

/** 邀请好友：邀请码、链接（及备用链接）、分享文案；复制或交给系统分享；已邀请的人。 */
@Composable
fun InviteScreen(repo: Repository, onBack: () -> Unit) {
    // null means not loaded yet, or the load failed.
    var info by remember { mutableStateOf<InviteInfo?>(null) }
    var error by remember { mutableStateOf("") }
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        // A single attempt; this screen offers no retry.
        try { info = repo.invite() } catch (e: Exception) { error = e.message ?: "加载失败" }
    }
    // The what label is placed before "已复制" in the toast, e.g. "邀请码已复制".
    fun copy(text: String, what: String) { clipboard.setText(AnnotatedString(text)); ToastCenter.show("${what}已复制") }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
            Text("邀请好友", style = MaterialTheme.typography.titleLarge)
        }
        if (error.isNotBlank()) ErrorBanner(error, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        // Returns from the Column lambda early, so only the header and any banner stay. The loader
        // shows only while there is no error.
        val i = info ?: run { if (error.isBlank()) LoadingBox(); return@Column }
        // A blank share text falls back to the link, and this one value is used both for display
        // and for the share intent.
        val share = i.shareText.ifBlank { i.link }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("我的邀请码", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Text(i.code, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
            Text(i.link, style = MaterialTheme.typography.bodySmall)
            // The backup line and its copy button appear only when backupLink is not blank.
            if (i.backupLink.isNotBlank()) Text("备用链接 ${i.backupLink}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            Text(share, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { copy(i.code, "邀请码") }, Modifier.weight(1f)) { Text("复制邀请码") }
                OutlinedButton(onClick = { copy(i.link, "链接") }, Modifier.weight(1f)) { Text("复制链接") }
            }
            if (i.backupLink.isNotBlank()) {
                // Copies the backup share text, or the backup link when that text is blank.
                OutlinedButton(onClick = { copy(i.backupShareText.ifBlank { i.backupLink }, "备用链接") }, Modifier.fillMaxWidth()) { Text("复制备用链接") }
            }
            Button(
                onClick = {
                    val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, share) }
                    context.startActivity(Intent.createChooser(send, "分享邀请"))
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("分享给好友") }
            // The counts come straight from the server's totals, not from the size of the invited
            // list.
            SectionHeader("邀请成果", "已邀请 ${i.invitedCount} 人 · 付费 ${i.paidCount} 人 · 获得经验 ${i.earnedExp}")
            i.invited.forEach { u ->
                Row(Modifier.fillMaxWidth()) {
                    // A blank nickname shows as "用户" followed by the user's id.
                    Text(u.nickname.ifBlank { "用户${u.id}" }, Modifier.weight(1f))
                    Text(formatDate(u.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
