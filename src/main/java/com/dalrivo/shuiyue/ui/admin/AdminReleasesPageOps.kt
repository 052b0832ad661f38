/*
 * Admin screen that lists app releases fetched via "admin.releases.list" and lets an operator
 * create, edit, publish or unpublish, push to production and delete them. A single integer counter
 * drives reloading: each action's completion callback and the refresh chip increment it, and a new
 * load follows. Row-scoped actions open a dialog by storing the target row in one of several
 * nullable state holders; clearing that holder closes the dialog. Each server call goes through
 * scopeAction with the shared coroutine scope, a toast message and a callback that resets dialog
 * state before bumping the counter.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.flag
import kotlinx.serialization.json.JsonObject

@Composable
fun AdminReleasesPage(ctx: AdminCtx) {
    val scope = rememberCoroutineScope()
    // Reload counter: it is passed into loadOnce, and every refresh path increments it so the list
    // is fetched again.
    var ver by remember { mutableIntStateOf(0) }
    val data = loadOnce(ver) { ctx.api.get("admin.releases.list") }
    // When data is null (nothing loaded yet, or no result), this falls back to an empty list and
    // the page renders the empty state.
    val list = data?.arr("data").orEmpty()
    // Each nullable holder below stores the row its dialog acts on; non-null means the dialog is
    // showing. The dialogs are independent, so more than one can be open at once.
    var editing by remember { mutableStateOf<JsonObject?>(null) }
    var creating by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<JsonObject?>(null) }
    var prodDel by remember { mutableStateOf<JsonObject?>(null) }
    var prodPush by remember { mutableStateOf<JsonObject?>(null) }
    var del by remember { mutableStateOf<JsonObject?>(null) }
    // Password typed in the test-build delete dialog; it is cleared on dismiss, cancel and
    // completion so the next dialog starts empty.
    var delPw by remember { mutableStateOf("") }

    // The first entry flagged as published counts as the current release; if none is published,
    // this is null.
    val current = list.firstOrNull { it.flag("published") }

    Column(Modifier.fillMaxSize().admBg()) {
        AdminTopBar("版本管理", onBack = ctx.onBack) {
            IconChip(Icons.Default.Insights, false, onClick = ctx.onGoStats)
            IconChip(Icons.Default.Refresh, false, onClick = { ver++ })
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp)) {
            item {
                Button(
                    onClick = { creating = true },
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    shape = MaterialTheme.admShapes.field,
                ) {
                    Icon(Icons.Default.Add, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    // The label shows the total number of loaded releases, for example "（3）" when
                    // three rows came back.
                    Text("创建新版本（${list.size}）")
                }
            }
            // 当前正式版
            item {
                CurrentReleaseCard(current, scope, ctx, onOpen = { selected = it })
            }
            // The create button and the current-release card stay visible above this placeholder.
            if (list.isEmpty()) item { AdminEmpty("暂无版本") }
            items(list) { r ->
                ReleaseRow(r, onClick = { selected = r }, onDelete = { del = r })
            }
            // Bottom spacer keeps the last row clear of the system navigation bar.
            item { Spacer(Modifier.navigationBarsPadding()) }
        }
    }

    // 版本操作
    selected?.let { r ->
        AlertDialog(
            onDismissRequest = { selected = null },
            title = { Text(r.ver()) },
            text = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TextButton(onClick = {
                        scopeAction(scope, ctx, if (r.flag("published")) "已下架" else "已上架", { selected = null; ver++ }) {
                            // Sends the inverse of the current flag, so published true becomes
                            // publish=false and the row is unpublished.
                            ctx.api.call("admin.releases.publish", "versionCode" to r.num("versionCode"), "publish" to !r.flag("published"))
                        }
                    }) { Text(if (r.flag("published")) "下架" else "上架") }
                    // These buttons open their confirmation dialogs on top of this one without
                    // clearing selected.
                    TextButton(onClick = { prodPush = r }) { Text("→正式") }
                    TextButton(onClick = { prodDel = r }) { Text("删除正式版") }
                }
            },
            confirmButton = { TextButton(onClick = { editing = r; selected = null }) { Text("编辑") } },
            dismissButton = { TextButton(onClick = { selected = null }) { Text("关闭") } }
        )
    }
    // 转正式版
    prodPush?.let { r ->
        AlertDialog(
            onDismissRequest = { prodPush = null },
            title = { Text("转正式版") },
            text = { Text("确定转为正式版？") },
            confirmButton = {
                TextButton(onClick = {
                    scopeAction(scope, ctx, "已推送为正式版", { prodPush = null; ver++ }) {
                        // Unlike the toggle, this always sends publish=true, whatever the row's
                        // current state.
                        ctx.api.call("admin.releases.publish", "versionCode" to r.num("versionCode"), "publish" to true)
                    }
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { prodPush = null }) { Text("取消") } }
        )
    }
    // 删除正式版
    prodDel?.let { r ->
        AlertDialog(
            onDismissRequest = { prodDel = null },
            title = { Text("删除正式版") },
            text = { Text("确定删除 ${r.ver()}？") },
            confirmButton = {
                TextButton(onClick = {
                    scopeAction(scope, ctx, "已删除", { prodDel = null; ver++ }) {
                        // This production delete sends only versionCode, with no password field.
                        ctx.api.call("admin.releases.delete", "versionCode" to r.num("versionCode"))
                    }
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { prodDel = null }) { Text("取消") } }
        )
    }
    // 创建弹窗
    if (creating) {
        // Passes null where the edit path passes a row; both paths close their form and bump the
        // reload counter after saving.
        VersionCreateForm(ctx.api, null, scope,
            afterSave = { creating = false; ver++ },
            close = { creating = false },
            errMsg = ctx.err)
    }
    // Reached from the "编辑" button, which sets editing and clears selected in the same click, so
    // the operations dialog closes as the form opens.
    editing?.let { r ->
        VersionCreateForm(ctx.api, r, scope,
            afterSave = {
                editing = null; ver++
            },
            close = { editing = null },
            errMsg = ctx.err)
    }
    // 删除测试版
    del?.let { r ->
        AlertDialog(
            onDismissRequest = { del = null; delPw = "" },
            title = { Text("删除测试版") },
            text = {
                Column {
                    Text("确定删除测试版 ${r.ver()}？此操作不可撤销。")
                    Spacer(Modifier.height(8.dp))
                    InputBox("操作密码（ADMIN_FILE_PASSWORD）", delPw, { delPw = it }, placeholder = "请输入操作密码", singleLine = true)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scopeAction(scope, ctx, "已删除", { del = null; delPw = ""; ver++ }) {
                        // Reads delPw when the lambda runs, so the password sent is whatever is in
                        // the field when "确认" is pressed.
                        ctx.api.call("admin.releases.delete", "versionCode" to r.num("versionCode"), "password" to delPw)
                    }
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { del = null; delPw = "" }) { Text("取消") } }
        )
    }
}
