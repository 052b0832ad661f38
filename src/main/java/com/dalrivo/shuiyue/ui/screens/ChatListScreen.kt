/*
 * Shows a screen with two tabs: conversation cards from ChatListViewModel in a two-column grid,
 * and agent rows from AgentsViewModel in a one-column list. ChatListScreen holds the screen's UI
 * state: the tab, the query, management mode, the selected ids, and the conversation waiting to be
 * renamed or deleted. It turns card and dialog callbacks into view-model calls such as togglePin,
 * archive, rename, delete and createConversation. Both view models load once when the screen first
 * composes, and any failure is sent to ErrorBus. ConversationCard, AgentRow and the two dialogs
 * only draw what they are given and report taps through callbacks.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.Agent
import com.dalrivo.shuiyue.data.Conversation
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.ImageHost
import com.dalrivo.shuiyue.data.L10n
import com.dalrivo.shuiyue.ui.components.AppText
import com.dalrivo.shuiyue.ui.components.BlurImage
import com.dalrivo.shuiyue.ui.components.EmptyState
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.LoadingBox
import com.dalrivo.shuiyue.ui.components.PageHeader
import com.dalrivo.shuiyue.ui.components.formatTime
import com.dalrivo.shuiyue.ui.vm.AgentsViewModel
import com.dalrivo.shuiyue.ui.vm.ChatListViewModel

/**
 * Turns a conversation mode key into a display label. ConversationCard uses it as the last
 * fallback for the subtitle, and a key that is not in the map is shown as is. These four keys are
 * the same ones NewConversationDialog offers.
 */
private val modeNames = mapOf(
    "story" to "剧情推进",
    "roleplay" to "角色扮演",
    "group" to "群聊",
    "chat" to "日常对话",
)

/**
 * Navigation goes through the callbacks. onOpenChat and onOpenAgent receive the Long id of the
 * tapped conversation or agent.
 */
@Composable
fun ChatListScreen(
    vm: ChatListViewModel,
    agentsVm: AgentsViewModel,
    onOpenChat: (Long) -> Unit,
    onOpenAgent: (Long) -> Unit,
    onCreateAgent: () -> Unit,
    onOpenDrawer: () -> Unit,
) {
    // 0 剧情  1 网恋
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Only the query and the tab use rememberSaveable, so only they survive a configuration
    // change. Management mode, the selection and the dialog flags use plain remember and reset.
    var query by rememberSaveable { mutableStateOf("") }
    var showNewDialog by remember { mutableStateOf(false) }
    var managing by remember { mutableStateOf(false) }
    var showBulkDelete by remember { mutableStateOf(false) }
    // Holds the ids of the selected conversations. It is a snapshot state list, so card borders
    // and the delete count recompose when it changes. It is cleared whenever management mode is
    // toggled and after a bulk delete.
    val selected = remember { mutableStateListOf<Long>() }
    // A non-null renameTarget or deleteTarget opens the matching dialog for that conversation, and
    // setting it back to null closes the dialog.
    var renameTarget by remember { mutableStateOf<Conversation?>(null) }
    var deleteTarget by remember { mutableStateOf<Conversation?>(null) }
    val manager = LocalFocusManager.current

    // LaunchedEffect(Unit) runs once when the screen enters composition, not on every
    // recomposition. The exception message, or the fallback text when the message is null, goes to
    // ErrorBus.
    LaunchedEffect(Unit) {
        // 加载失败时交给 ErrorBus 提示，不让异常向外抛出
        try { vm.load() } catch (e: Exception) { ErrorBus.show(e.message ?: "网络异常，请稍后重试") }
    }
    // Agents load in their own effect and coroutine, so a failed conversation load does not stop
    // the agent load, and the reverse.
    LaunchedEffect(Unit) {
        try { agentsVm.load() } catch (e: Exception) { ErrorBus.show(e.message ?: "网络异常，请稍后重试") }
    }

    // Lays out, from top to bottom: header, search field, tab row, an optional error banner, then
    // the content of the active tab.
    Column(Modifier.fillMaxSize()) {
        // ---- 顶部栏 ----
        PageHeader(
            title = L10n.tr("聊天记录"),
            onOpenDrawer = onOpenDrawer,
            trailing = {
                if (tab == 1) {
                    // On the agent tab, the header action creates an agent, and the manage toggle
                    // is not shown.
                    IconButton(onClick = onCreateAgent) { Icon(Icons.Filled.Add, contentDescription = null) }
                } else {
                    // The manage button appears only when there are conversations. Each press
                    // flips management mode and clears the selection, so picks from one session do
                    // not carry into the next.
                    if (vm.conversations.isNotEmpty()) {
                        TextButton(onClick = {
                            managing = !managing
                            selected.clear()
                        }) { AppText(if (managing) L10n.tr("完成") else L10n.tr("管理")) }
                    }
                    // This button only opens the dialog. The conversation is created in the
                    // dialog's onCreate.
                    IconButton(onClick = { showNewDialog = true }) { Icon(Icons.Filled.Add, contentDescription = null) }
                }
            },
        )

        // ---- 搜索框 ----
        OutlinedTextField(
            value = query,
            onValueChange = { query = it; vm.updateQuery(it) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            placeholder = { AppText(L10n.tr("搜索")) },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { manager.clearFocus(); vm.search() }),
            singleLine = true,
        )

        // ---- 剧情 / 网恋 ----
        Row(
            Modifier
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = androidx.compose.ui.Alignment.Top,
        ) {
            // Every tap on this chip calls vm.switchArchived(false), even when the tab is already
            // selected. The other chip only changes the local tab.
            FilterChip(
                selected = tab == 0,
                onClick = { tab = 0; vm.switchArchived(false) },
                label = { AppText(L10n.tr("剧情")) },
            )
            FilterChip(
                selected = tab == 1,
                onClick = { tab = 1 },
                label = { AppText("网恋") },
            )
            // The weighted Spacer pushes the count to the right edge. The count follows the active
            // tab, so three agents show "3 位" and five conversations show "5 段".
            Spacer(Modifier.weight(1f))
            AppText(
                if (tab == 1) "${agentsVm.agents.size} 位" else "${vm.conversations.size} 段",
                Modifier.padding(top = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // This banner reads only the conversation view model's error, yet it shows on both tabs.
        if (vm.error.isNotBlank()) {
            ErrorBanner(vm.error, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }

        // Each tab shows the loading box only while it is loading and its list is empty. A reload
        // that already has data keeps showing the list. Otherwise it shows the empty state or the
        // list.
        if (tab == 1) {
            // ---- 网恋 agent 列表 ----
            if (agentsVm.loading && agentsVm.agents.isEmpty()) {
                LoadingBox()
            } else if (agentsVm.agents.isEmpty()) {
                EmptyState("网恋模式里还没有角色", "点击右上角 + 新建一个你喜欢的角色吧", Modifier.fillMaxSize())
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Rows are keyed by agent id, so each row keeps its identity when the list
                    // changes order.
                    items(agentsVm.agents, key = { it.id }) { agent ->
                        AgentRow(agent = agent, onClick = { onOpenAgent(agent.id) })
                    }
                }
            }
        } else {
            // ---- 列表 ----
            if (vm.loading && vm.conversations.isEmpty()) {
                LoadingBox()
            } else if (vm.conversations.isEmpty()) {
                EmptyState("还没有开始一段剧情", "点右上角 + 新建，或去探索页挑一部作品", Modifier.fillMaxSize())
            } else {
                // The Box lets the bulk-action bar sit on top of the bottom of the grid.
                androidx.compose.foundation.layout.Box(Modifier.fillMaxSize()) {
                    // In management mode the bottom padding grows from 24dp to 88dp, so the last
                    // row can scroll clear of the bar that covers it.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = if (managing) 88.dp else 24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Cards are keyed by conversation id. Each card's selected flag comes from
                        // looking its id up in the selection list.
                        items(vm.conversations, key = { it.id }) { c ->
                            ConversationCard(
                                c = c,
                                managing = managing,
                                selected = selected.contains(c.id),
                                onClick = {
                                    if (managing) {
                                        // In management mode a tap toggles the id in the
                                        // selection. An id is added only after contains returns
                                        // false, so it never appears twice.
                                        if (selected.contains(c.id)) selected.remove(c.id) else selected.add(c.id)
                                    } else {
                                        // Outside management mode a tap opens the conversation.
                                        onOpenChat(c.id)
                                    }
                                },
                                onPin = { vm.togglePin(c) },
                                onRename = { renameTarget = c },
                                onArchive = { vm.archive(c) },
                                onDelete = { deleteTarget = c },
                            )
                        }
                    }
                    // The bar exists only while managing, which is when the grid reserves the
                    // extra bottom padding.
                    if (managing) {
                        Surface(
                            Modifier
                                .align(androidx.compose.ui.Alignment.BottomCenter)
                                .fillMaxWidth(),
                            color = MaterialTheme.colorScheme.surface,
                            shadowElevation = 12.dp,
                        ) {
                            Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                                // The button is disabled when nothing is selected, so the confirm
                                // dialog cannot open for zero items. With three selected, the
                                // label reads 删除(3) in the error colour.
                                TextButton(
                                    onClick = { showBulkDelete = true },
                                    enabled = selected.size > 0,
                                ) {
                                    AppText(
                                        if (selected.size == 0) "${L10n.tr("删除")}" else "${L10n.tr("删除")}(${selected.size})",
                                        color = if (selected.size > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ---- 新建剧情对话框 ----
    if (showNewDialog) {
        // The dialog closes before creation starts. The id handed back by createConversation is
        // converted with toLong() before navigating.
        NewConversationDialog(
            onDismiss = { showNewDialog = false },
            onCreate = { mode ->
                showNewDialog = false
                vm.createConversation(mode) { id -> onOpenChat(id.toLong()) }
            },
        )
    }

    // The rename dialog starts from the current title. On confirm it calls vm.rename with the
    // already-trimmed text, then clears the target to close.
    renameTarget?.let { c ->
        RenameDialog(
            initial = c.title,
            onDismiss = { renameTarget = null },
            onConfirm = { t -> vm.rename(c, t); renameTarget = null },
        )
    }

    // Confirms a single delete. Confirm calls vm.delete and then clears the target, while Cancel
    // and dismiss only clear it.
    deleteTarget?.let { c ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(onClick = { vm.delete(c); deleteTarget = null }) { AppText(L10n.tr("删除"), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { AppText(L10n.tr("取消")) } },
            title = { AppText(L10n.tr("删除聊天")) },
            text = { AppText("《${c.title}》的全部消息、角色卡关联与存档都会一起删除。") },
        )
    }

    // On confirm, calls vm.delete once for each loaded conversation whose id is selected. A
    // selected id that is no longer in vm.conversations is skipped by the filter. It then clears
    // the selection and leaves management mode.
    if (showBulkDelete) {
        AlertDialog(
            onDismissRequest = { showBulkDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    vm.conversations.filter { selected.contains(it.id) }.forEach { vm.delete(it) }
                    selected.clear(); managing = false; showBulkDelete = false
                }) { AppText(L10n.tr("删除"), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { showBulkDelete = false }) { AppText(L10n.tr("取消")) } },
            title = { AppText(L10n.tr("删除聊天")) },
            text = { AppText("将删除 ${selected.size} 段聊天的全部消息，删除后无法恢复。") },
        )
    }
}

/**
 * Draws one grid card: a 4:3 cover with overlays, then the title and a metadata line. Its only
 * state is whether the menu is open. The caller decides what onClick means.
 */
@Composable
internal fun ConversationCard(
    c: Conversation,
    managing: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onPin: () -> Unit,
    onRename: () -> Unit,
    onArchive: () -> Unit,
    onDelete: () -> Unit,
) {
    // Each card keeps its own open-menu flag, held by remember.
    var menuOpen by remember { mutableStateOf(false) }
    // The border shows selection: primary colour when selected, otherwise a half-transparent
    // outline.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)),
    ) {
        Column {
            // The cover keeps a fixed 4:3 ratio, so cards in the same row line up whether or not
            // an image loads.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(4f / 3f)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            ) {
                // Asks ImageHost for a cover URL at 480. A blank result shows the chat-bubble icon
                // instead.
                val url = ImageHost.avatar(c.coverUrl, 480)
                if (url.isNotBlank()) {
                    BlurImage(model = url, contentDescription = c.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    androidx.compose.material3.Icon(
                        imageVector = Icons.Outlined.ChatBubbleOutline,
                        contentDescription = null,
                        modifier = Modifier
                            .size(28.dp)
                            .align(androidx.compose.ui.Alignment.Center),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The pinned badge sits in the top-start corner of the cover.
                if (c.pinned) {
                    Surface(
                        Modifier
                            .padding(7.dp)
                            .align(androidx.compose.ui.Alignment.TopStart),
                        shape = RoundedCornerShape(6.dp),
                        color = Color.Black.copy(alpha = 0.5f),
                    ) { AppText(L10n.tr("置顶"), Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = Color.White, style = MaterialTheme.typography.labelSmall) }
                }
                // In management mode the top-end corner shows a selection circle instead of the
                // menu button, so the card menu cannot be opened while selecting.
                if (managing) {
                    Surface(
                        Modifier
                            .padding(8.dp)
                            .align(androidx.compose.ui.Alignment.TopEnd)
                            .size(22.dp),
                        shape = RoundedCornerShape(50),
                        color = if (selected) MaterialTheme.colorScheme.primary else Color.Black.copy(alpha = 0.3f),
                        border = BorderStroke(1.5.dp, Color.White.copy(alpha = 0.9f)),
                    ) {
                        // The check mark is drawn only for a selected card. An unselected card
                        // shows just the dimmed circle.
                        if (selected) {
                            androidx.compose.material3.Icon(
                                Icons.Filled.Check,
                                null,
                                modifier = Modifier.padding(4.dp),
                                tint = Color.White,
                            )
                        }
                    }
                } else {
                    // The Box wraps the button and the menu together, so DropdownMenu is
                    // positioned against the button.
                    Box(Modifier.align(androidx.compose.ui.Alignment.TopEnd)) {
                        // This small surface has its own clickable inside the card's clickable, so
                        // tapping it opens the menu instead of triggering the card's onClick.
                        Surface(
                            Modifier
                                .padding(6.dp)
                                .size(26.dp)
                                .clickable { menuOpen = true },
                            shape = RoundedCornerShape(50),
                            color = Color.Black.copy(alpha = 0.32f),
                        ) {
                            androidx.compose.material3.Icon(
                                Icons.Filled.MoreVert,
                                null,
                                modifier = Modifier.padding(4.dp),
                                tint = Color.White,
                            )
                        }
                        // Each item closes the menu before calling its callback.
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // The pin and archive labels flip with the conversation's current
                            // pinned and archived flags.
                            DropdownMenuItem(text = { AppText(if (c.pinned) L10n.tr("取消置顶") else L10n.tr("置顶")) }, onClick = { menuOpen = false; onPin() })
                            DropdownMenuItem(text = { AppText(L10n.tr("修改标题")) }, onClick = { menuOpen = false; onRename() })
                            DropdownMenuItem(text = { AppText(if (c.archived) L10n.tr("取消存档") else L10n.tr("存档")) }, onClick = { menuOpen = false; onArchive() })
                            DropdownMenuItem(text = { AppText(L10n.tr("删除"), color = MaterialTheme.colorScheme.error) }, onClick = { menuOpen = false; onDelete() })
                        }
                    }
                }
            }
            // The text block under the cover: a title of up to two lines, then one metadata row.
            Column(Modifier.padding(9.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                AppText(
                    c.title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    // The subtitle falls back in order: appName, then modelName, then the mode
                    // label, then the raw mode. With both names blank, mode "group" shows 群聊 and
                    // an unknown mode "x" shows "x".
                    val appName = c.appName.ifBlank { c.modelName.ifBlank { modeNames[c.mode] ?: c.mode } }
                    AppText(
                        appName,
                        Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // lastMessageAt is used only when it is positive. A value of 0 or less falls
                    // back to updatedAt.
                    val ts = c.lastMessageAt.takeIf { it > 0 } ?: c.updatedAt
                    val time = formatTime(ts)
                    // For example, 12 messages give "12 条 · " followed by the formatted time.
                    AppText("${c.messageCount} 条 · $time", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                }
            }
        }
    }
}

/**
 * A modal that lets the user pick one of four modes. The choice is kept locally and passed to
 * onCreate as its key. The caller is responsible for closing the dialog.
 */
@Composable
private fun NewConversationDialog(onDismiss: () -> Unit, onCreate: (String) -> Unit) {
    // Starts at "story" every time the dialog enters composition, because remember does not keep
    // the value after the dialog is removed.
    var mode by remember { mutableStateOf("story") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onCreate(mode) }) { AppText(L10n.tr("创建")) } },
        dismissButton = { TextButton(onClick = onDismiss) { AppText(L10n.tr("取消")) } },
        title = { AppText(L10n.tr("新建剧情")) },
        text = {
            Column {
                // The keys match modeNames. Each label adds a short description after the mode
                // name.
                listOf("story" to "剧情推进  每轮 5 个走向", "roleplay" to "角色扮演  一人一角对戏", "group" to "群聊  多角色同台", "chat" to "日常对话  直接问答").forEach { (k, label) ->
                    val selected = mode == k
                    // Tapping a row selects its mode, and the selected row is highlighted with
                    // primaryContainer.
                    Surface(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp)
                            .clickable { mode = k },
                        shape = RoundedCornerShape(12.dp),
                        color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                    ) { AppText(label, Modifier.padding(12.dp)) }
                }
            }
        },
    )
}

/**
 * Collects a new title. Blank input is rejected, and anything else is passed on trimmed.
 */
@Composable
private fun RenameDialog(initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The draft is taken from initial only when the dialog enters composition. Later changes to
    // initial do not reset it, because remember has no key.
    var text by remember { mutableStateOf(initial) }
    // Confirming blank or whitespace-only text does nothing and the dialog stays open. Otherwise "
    // New  " is passed on as "New".
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { if (text.isNotBlank()) onConfirm(text.trim()) }) { AppText(L10n.tr("确定")) } },
        dismissButton = { TextButton(onClick = onDismiss) { AppText(L10n.tr("取消")) } },
        title = { AppText(L10n.tr("修改标题")) },
        text = { OutlinedTextField(value = text, onValueChange = { text = it }, label = { AppText(L10n.tr("标题")) }, singleLine = true) },
    )
}

/**
 * Draws one agent row: a 48dp avatar tile, the name and last message, and on the right the time
 * and an unread badge.
 */
@Composable
internal fun AgentRow(agent: Agent, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = androidx.compose.ui.Alignment.Center,
        ) {
            // The avatar URL is passed straight to BlurImage, unlike the conversation cover, which
            // goes through ImageHost.
            if (agent.avatarUrl.isNotBlank()) {
                BlurImage(model = agent.avatarUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                // The fallback is the first character of the trimmed name, so "  Lin" shows "L". A
                // blank name shows 角.
                val initial = agent.name.trim().take(1).ifBlank { "角" }
                AppText(initial, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            AppText(agent.name, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            // An agent with a blank last message shows a placeholder line.
            AppText(
                agent.lastMessage.ifBlank { "还没有聊天记录" },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Column(horizontalAlignment = androidx.compose.ui.Alignment.End) {
            // The time is shown only when lastAt is positive, so an agent without messages shows
            // no time.
            if (agent.lastAt > 0) AppText(formatTime(agent.lastAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            // The red badge appears only when unread is above zero, and it shows the count as
            // plain text.
            if (agent.unread > 0) {
                Box(
                    Modifier
                        .padding(top = 4.dp)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.error),
                    contentAlignment = androidx.compose.ui.Alignment.Center,
                ) {
                    AppText(agent.unread.toString(), color = MaterialTheme.colorScheme.onError, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
