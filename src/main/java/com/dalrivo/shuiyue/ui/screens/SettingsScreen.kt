/*
 * Draws the settings page from a SettingsViewModel and a SessionStore. The page is a fixed title
 * row over a scrolling column with the profile row, appearance controls, the route nodes with
 * test, add and auto-select controls, status messages and the about rows. Node data, test results,
 * messages and save progress are read from the view model. The screen keeps only which dialog is
 * open and local copies of the appearance values. Each dialog is chosen by its own flag, or by the
 * node held in editing, and is drawn after the column. The row, chip, slider and switch helpers at
 * the end are internal so other screens can reuse them.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.NodeConfig
import com.dalrivo.shuiyue.data.SessionStore
import com.dalrivo.shuiyue.ui.components.SectionHeader
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.vm.SettingsViewModel

/** 设置：个人信息与密码、外观、线路节点、版本（管理员由版本行进入后台）。 */
@Composable
fun SettingsScreen(
    vm: SettingsViewModel,
    session: SessionStore,
    currentThemeMode: String,
    currentFontScale: Float,
    onSetThemeMode: (String) -> Unit,
    onSetFontScale: (Float) -> Unit,
    onOpenAdmin: () -> Unit,
    onCheckForUpdate: () -> Unit,
    onBack: () -> Unit,
) {
    // Collected as Compose state, so the profile row, the profile dialog and the admin check below
    // recompose whenever the session's user changes.
    val currentUser = session.user.collectAsState()
    val profileDialog = remember { mutableStateOf(false) }
    val passwordDialog = remember { mutableStateOf(false) }
    // These three copies are seeded once because remember has no key. Later changes to
    // currentFontScale or to the session's values do not reset them while the screen stays in
    // composition.
    val localScale = remember { mutableFloatStateOf(currentFontScale) }
    val contentWidth = remember { mutableFloatStateOf(session.contentWidth) }
    val lineSpacing = remember { mutableFloatStateOf(session.lineSpacing) }
    // Holds the node whose edit dialog is open, and null means no edit dialog. adding does the
    // same for the add dialog, and each has its own flag.
    val editing = remember { mutableStateOf<NodeConfig?>(null) }
    val adding = remember { mutableStateOf(false) }
    // Keyed on Unit, so the site is loaded once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.loadSite() }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            SettingsScreenBackButton(onBack)
            Text("设置", style = MaterialTheme.typography.titleLarge)
        }
        // weight(1f) gives the scrolling part all the height left under the title row, so the
        // title stays put while the rest scrolls.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            SettingsScreenProfileRow(profileDialog, currentUser, vm, passwordDialog)
            SectionHeader("外观")
            SettingsScreenAppearance(session, currentThemeMode, onSetThemeMode, localScale, contentWidth, lineSpacing, onSetFontScale)
            // The header shows the site name once vm.site is set, and an empty string while it is
            // null.
            SectionHeader("线路", vm.site?.siteName.orEmpty())
            vm.nodes.forEach { node -> NodeRow(vm, node, editing) }
            Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                // Disabled while testingNodes is true, so the button cannot start a second run on
                // top of one in progress.
                Button(onClick = { vm.testNodes() }, enabled = !vm.testingNodes) { SettingsScreenTestButtonLabel(vm) }
                Spacer(Modifier.width(8.dp))
                OutlinedButton(onClick = { adding.value = true }) { Icon(Icons.Outlined.Add, null); Text("添加线路") }
            }
            SwitchLine("自动选择最优线路", vm.autoSelectNode) { vm.setAutoSelect(it) }
            // The node message comes before the general message, and a blank one is skipped, so
            // nothing is drawn when both are blank.
            listOf(vm.nodeMessage, vm.message).filter { it.isNotBlank() }.forEach { Text(it, Modifier.padding(horizontal = 14.dp)) }
            if (vm.error.isNotBlank()) Text(vm.error, Modifier.padding(horizontal = 14.dp), color = MaterialTheme.colorScheme.error)
            SectionHeader("关于")
            // A null user gives a null role, which is not in the set, so no user means no admin
            // rows.
            val isAdmin = currentUser.value?.role in setOf("admin", "super")
            SettingsScreenUpdateRows(isAdmin, onOpenAdmin, vm, onCheckForUpdate)
        }
    }
    if (adding.value) NodeDialog(null, { adding.value = false }) { name, url -> vm.addNode(name, url) }
    // copy keeps the node's id and every other field and replaces only name and url, so the edited
    // node stays the same entry.
    editing.value?.let { node -> NodeDialog(node, { editing.value = null }) { name, url -> vm.updateNode(node.copy(name = name, url = url)) } }
    if (profileDialog.value) ProfileDialog(vm, currentUser.value) { profileDialog.value = false }
    if (passwordDialog.value) PasswordDialog(vm) { passwordDialog.value = false }
}

/** 一条线路：点选切换；右侧显示测速结果，内置线路不可编辑删除。 */
@Composable
private fun NodeRow(vm: SettingsViewModel, node: NodeConfig, editing: MutableState<NodeConfig?>) {
    // The whole row and the radio button both call selectNode, so a tap anywhere on the line picks
    // the node.
    Row(Modifier.fillMaxWidth().clickable { vm.selectNode(node.id) }.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(node.id == vm.selectedNodeId, { vm.selectNode(node.id) })
        Column(Modifier.weight(1f)) {
            Text(node.name, style = MaterialTheme.typography.bodyMedium)
            Text(node.url, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Only nodes with a test result show a value. A reachable node shows pingMs when it is
        // zero or more and falls back to ms otherwise: pingMs -1 with ms 230 shows "230 ms". An
        // unreachable node shows the error text instead.
        vm.nodeResults[node.id]?.let { r ->
            Text(
                if (!r.ok) "不可达" else "${if (r.pingMs >= 0) r.pingMs else r.ms} ms",
                style = MaterialTheme.typography.labelMedium,
                color = if (r.ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            )
        }
        if (!node.builtin) {
            IconButton(onClick = { editing.value = node }) { Icon(Icons.Outlined.Edit, "编辑线路") }
            IconButton(onClick = { vm.removeNode(node.id) }) { Icon(Icons.Outlined.Delete, "删除线路") }
        }
    }
}

/**
 * Shared by add and edit: a null node means adding, with empty fields and the add title, while a
 * node seeds the fields with its name and url. On save the name is trimmed and a blank name
 * becomes the default name, the url is trimmed, and the dialog closes right after onSave without
 * waiting for any result. Save stays disabled while the url is empty or only whitespace.
 */
@Composable
private fun NodeDialog(node: NodeConfig?, onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    val name = remember { mutableStateOf(node?.name ?: "") }
    val url = remember { mutableStateOf(node?.url ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (node == null) "添加线路" else "编辑线路") },
        text = {
            Column {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("线路名称") }, singleLine = true)
                OutlinedTextField(url.value, { url.value = it }, label = { Text("线路地址") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(name.value.trim().ifBlank { "自定义节点" }, url.value.trim()); onDismiss() }, enabled = url.value.isNotBlank()) { Text("保存线路") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 资料：昵称、邮箱与头像底色。 */
@Composable
private fun ProfileDialog(vm: SettingsViewModel, user: com.dalrivo.shuiyue.data.User?, onDismiss: () -> Unit) {
    // A null user leaves nickname and email empty, and a missing avatar colour falls back to the
    // fixed default.
    val nickname = remember { mutableStateOf(user?.nickname.orEmpty()) }
    val email = remember { mutableStateOf(user?.email.orEmpty()) }
    val color = remember { mutableStateOf(user?.avatarColor ?: "#6d8cff") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑资料") },
        text = {
            Column {
                OutlinedTextField(nickname.value, { nickname.value = it }, label = { Text("昵称") }, singleLine = true)
                OutlinedTextField(email.value, { email.value = it }, label = { Text("邮箱") }, singleLine = true)
                OutlinedTextField(color.value, { color.value = it }, label = { Text("头像颜色") }, singleLine = true)
                // The view model's error shows inside the dialog, and saving does not close it;
                // only the close button or a dismiss request does.
                if (vm.error.isNotBlank()) Text(vm.error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Button(onClick = { vm.saveProfile(nickname.value.trim(), email.value.trim(), color.value.trim()) }, enabled = !vm.saving) { ProfileDialogSaveText(vm.saving) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

/**
 * Both fields are masked and passed to changePassword untrimmed. Confirm needs a non-blank new
 * password and no save in progress, while the old password may be empty here. The dialog stays
 * open after confirming and shows the view model's error.
 */
@Composable
private fun PasswordDialog(vm: SettingsViewModel, onDismiss: () -> Unit) {
    val old = remember { mutableStateOf("") }
    val new = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("修改密码") },
        text = {
            Column {
                OutlinedTextField(old.value, { old.value = it }, label = { Text("原密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(new.value, { new.value = it }, label = { Text("新密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                if (vm.error.isNotBlank()) Text(vm.error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Button(onClick = { vm.changePassword(old.value, new.value) }, enabled = !vm.saving && new.value.isNotBlank()) { PasswordDialogConfirmText(vm.saving) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

/**
 * A tappable line with a tinted icon, a title and a subtitle that is left out when blank; the
 * whole padded row is the click target.
 */
@Composable
internal fun SettingsRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            if (subtitle.isNotBlank()) Text(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
internal fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

/**
 * The caller supplies both the value and its formatted valueText and handles onChange. The slider
 * itself shows only the value passed in.
 */
@Composable
internal fun SliderRow(icon: ImageVector, title: String, value: Float, range: ClosedFloatingPointRange<Float>, valueText: String, onChange: (Float) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Text(valueText, style = MaterialTheme.typography.labelMedium)
        }
        Slider(value = value, onValueChange = onChange, valueRange = range)
    }
}

/**
 * Tapping the row calls onChange with the opposite of checked, and the switch calls it with its
 * new state, so both give the same value. onChange is last so callers can pass it as a trailing
 * lambda, as the auto-select line does.
 */
@Composable
internal fun SwitchLine(title: String, checked: Boolean, summary: String = "", icon: ImageVector? = null, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) { Icon(icon, null, tint = MaterialTheme.colorScheme.primary); Spacer(Modifier.width(10.dp)) }
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            if (summary.isNotBlank()) Text(summary, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
