package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.MessageNotifier
import com.dalrivo.shuiyue.data.SessionStore
import com.dalrivo.shuiyue.ui.components.SectionHeader
import com.dalrivo.shuiyue.ui.components.Text

/** 偏好：阅读（字号、行距、无图、旁白、滚动、屏蔽与偏好标签）、通知与背景音乐。 */
@Composable
fun PreferencesScreen(session: SessionStore, onBack: () -> Unit, onMusic: () -> Unit) {
    val context = LocalContext.current
    val chatScale = remember { mutableFloatStateOf(session.chatFontScale) }
    val lineSpacing = remember { mutableFloatStateOf(session.lineSpacing) }
    val noImage = remember { mutableStateOf(session.noImageMode) }
    val autoScroll = remember { mutableStateOf(session.autoScroll) }
    val showNarration = remember { mutableStateOf(session.showNarration) }
    val commentNotify = remember { mutableStateOf(session.commentNotify) }
    val checkinReminder = remember { mutableStateOf(session.checkinReminder) }
    val notifyEnabled = remember { mutableStateOf(session.notifyEnabled) }
    val keepVisible = remember { mutableStateOf(session.keepNotificationVisible) }
    val blockedTags = remember { mutableStateOf(session.blockedTags.joinToString(",")) }
    val blockedWords = remember { mutableStateOf(session.blockedWords.joinToString(",")) }
    val preferredTags = remember { mutableStateOf(session.preferredTags.joinToString(",")) }
    val appearance = remember { PreferencesAppearanceContent(session, chatScale, lineSpacing, noImage, autoScroll, showNarration) }
    val notification = remember { PreferencesNotificationContent(session, commentNotify, checkinReminder) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            SettingsScreenBackButton(onBack)
            Text("偏好设置", style = MaterialTheme.typography.titleLarge)
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            SectionHeader("阅读")
            Column(Modifier.padding(horizontal = 14.dp)) { appearance() }
            // Comma-separated lists, stored as they are typed; the explore list and the recommendations read them.
            ListField("屏蔽标签", blockedTags.value) { blockedTags.value = it; session.blockedTags = it.split(',', '，').toSet() }
            ListField("屏蔽词", blockedWords.value) { blockedWords.value = it; session.blockedWords = it.split(',', '，') }
            ListField("偏好标签", preferredTags.value) { preferredTags.value = it; session.preferredTags = it.split(',', '，').toSet() }
            SectionHeader("通知")
            // Both switches start or stop the background service and the poll schedule at once.
            PrefSwitch(Icons.Outlined.NotificationsActive, "消息通知", "私信在后台时提醒", notifyEnabled.value) {
                notifyEnabled.value = it
                session.notifyEnabled = it
                MessageNotifier.refresh(context)
            }
            PrefSwitch(Icons.Outlined.NotificationsActive, "常驻通知", "保持通知栏常驻，后台更及时", keepVisible.value) {
                keepVisible.value = it
                session.keepNotificationVisible = it
                MessageNotifier.refresh(context)
            }
            Column(Modifier.padding(horizontal = 14.dp)) { notification() }
            SectionHeader("音乐")
            SettingsRow(Icons.Outlined.MusicNote, "背景音乐", if (session.musicEnabled) "已开启" else "已关闭", onMusic)
        }
    }
}

@Composable
private fun ListField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
        label = { Text(label) }, placeholder = { Text("用逗号分隔") }, singleLine = true)
}

@Composable
internal fun PrefSwitch(icon: ImageVector, title: String, summary: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    SwitchLine(title, checked, summary, icon, onChange)

@Composable
internal fun PrefSlider(icon: ImageVector, title: String, value: Float, range: ClosedFloatingPointRange<Float>, valueText: String, onChange: (Float) -> Unit) =
    SliderRow(icon, title, value, range, valueText, onChange)
