/*
 * Lists chat rooms from the admin chat-rooms endpoint and lets an admin create, edit or delete
 * one, with an avatar uploaded through a content picker. The tick counter keyed into the load
 * effect is the reload path: retry raises it directly, and the save and delete helpers receive it.
 * The avatar address lives in page state outside the form. It is reset from the edited room each
 * time the form opens, written by the upload and added to the form's values on save.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.list
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// ━━━━━━━━━━ 聊天室 ━━━━━━━━━━
@Composable
fun AdminChatRoomsPage(ctx: AdminCtx, refresh: Int) {
    val tick = remember { mutableIntStateOf(0) }
    val rooms = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var error by remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<JsonObject?>(null) }
    val deleting = remember { mutableStateOf<JsonObject?>(null) }
    val avatarUrl = remember { mutableStateOf("") }
    val uploading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // A cancelled pick gives a null uri and does nothing. uploading is set before the coroutine
    // starts, so the button switches to 上传中… at once.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { uploading.value = true; scope.launch { pickAndUploadRoomAvatar(ctx, context, uri, avatarUrl, uploading) } }
    }
    // Keyed on the outer refresh and tick; a change to either cancels the running fetch and starts
    // another, with the error cleared first.
    LaunchedEffect(refresh, tick.intValue) {
        error = ""
        try { rooms.value = ctx.api.get("/api/admin/chat-rooms").list("rooms") } catch (e: Exception) { if (e !is CancellationException) error = e.message.orEmpty() } // a reload cut short by the next is no error
    }
    // The early return skips the list and all sheets while the error shows; retry bumps tick.
    if (error.isNotBlank()) { ErrorBlock(error) { tick.intValue++ }; return }
    Box(Modifier.fillMaxSize()) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(Spacing.l), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { AdminChatRoomsHeader(rooms, creating) }
        item { roomsHint() }
        val list = rooms.value
        if (list.isEmpty()) item { emptyRooms() }
        items(list.size, key = RoomItemKey({ num(it as JsonObject, "id") }, list)) { i -> AdminChatRoomsItemContent(list, editing, deleting).invoke(this, i) }
    }
    val room = editing.value
    if (creating.value || room != null) {
        // This sits inside the if, so it leaves composition when the form closes and runs again on
        // each opening. It resets the avatar to the edited room's address, so an address from an
        // earlier form does not carry over.
        LaunchedEffect(room) { avatarUrl.value = str(room, "avatarUrl") }
        // Close only clears both flags. The reload after a save comes from passing tick to
        // saveAdmin.
        val close = { creating.value = false; editing.value = null }
        FormSheet(if (room == null) "新建聊天室" else "编辑聊天室", listOf(
            FieldSpec("name", "名称", value = str(room, "name"), required = true),
            FieldSpec("description", "说明", FieldKind.MULTILINE, value = str(room, "description")),
            FieldSpec("sort", "排序", FieldKind.NUMBER, value = num(room, "sort").toString()),
            FieldSpec("enabled", "启用", FieldKind.SWITCH, bool = room == null || flag(room, "enabled")),
        ), onClose = close) { b ->
            val payload = FormValues(JsonObject(b + ("avatarUrl" to JsonPrimitive(avatarUrl.value))))
            // The avatar address is read at submit time, after any upload, and appended last so it
            // overrides a same-named form value. saveAdmin gets tick as the refresh state and
            // close as the finisher, and AdminChatRoomSave gets the room, which is null when
            // creating.
            scope.launch { saveAdmin(ctx, payload, "已保存", tick, close) { AdminChatRoomSave(room, ctx, it).invoke() } }
        }
        // The avatar sits above the form: picked, uploaded, and its address sent with the form's values.
        Surface(Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(Spacing.l), color = MaterialTheme.colorScheme.surface) {
            Row(Modifier.padding(Spacing.l), verticalAlignment = Alignment.CenterVertically) {
                // The text takes the remaining width so the button stays at the row's end; a blank
                // address shows 未设置头像.
                Txt(avatarUrl.value.ifBlank { "未设置头像" }, color = Muted, modifier = Modifier.weight(1f))
                // The guard keeps a second pick from starting while an upload runs, in addition to
                // the label change.
                TextBtn(if (uploading.value) "上传中…" else "上传头像", Brand) { if (!uploading.value) picker.launch("image/*") }
            }
        }
    }
    deleting.value?.let { d ->
        ConfirmSheet("删除聊天室", "确定删除「${str(d, "name")}」？", onDismiss = { deleting.value = null }) {
            // The delete runs in the page scope. tick is the refresh state, and the last lambda
            // clears deleting, which closes the confirm sheet.
            scope.launch { runAdminDelete(ctx, { deleteChatRoom(ctx, d) }, "已删除", tick) { deleting.value = null } }
        }
    }
    }
}
