/*
 * Lists releases fetched from the admin releases endpoint and lets an admin create, edit, publish
 * or unpublish a release, or move it to the stable channel. A tick counter keyed into the loading
 * effect is the one reload path: the retry button, each action in the sheet and closing the form
 * all raise it. Two state holders decide which overlay is drawn: moreTarget opens the action sheet
 * for one row, and creating or editing opens ReleaseForm. In that form a package bar holding the
 * download address sits above the field sheet, and its address is merged into the saved values.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.SystemUpdate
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
import androidx.compose.ui.unit.sp
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.list
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// ━━━━━━━━━━ 版本发布 ━━━━━━━━━━
// The releases page, from the second-generation pieces (AdminReleasesItemContent, the jobs SaveReleaseForm,
// UploadReleasePackage, AdminReleaseTogglePublished, SetReleaseChannelStable and AdminPagesOps.5's form entries).
@Composable
fun AdminReleasesPage(ctx: AdminCtx, refresh: Int) {
    val tick = remember { mutableIntStateOf(0) }
    val releases = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var error by remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<JsonObject?>(null) }
    val moreTarget = remember { mutableStateOf<JsonObject?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on both the outer refresh and tick, so a parent refresh or a local bump cancels the
    // running fetch and starts a new one.
    LaunchedEffect(refresh, tick.intValue) {
        error = ""
        // The error is cleared first so a retry starts without leftover text.
        // CancellationException is rethrown before the general catch, so a fetch cut short by a
        // newer key is not shown as an error.
        try { releases.value = ctx.api.get("/api/admin/releases").list("releases") } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message.orEmpty() }
    }
    // The early return skips the list and every sheet below, so no action sheet or form can open
    // while the error shows; retry bumps tick.
    if (error.isNotBlank()) { ErrorBlock(error) { tick.intValue++ }; return }
    Box(Modifier.fillMaxSize()) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(Spacing.l), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { AdminSection("版本发布", releases.value.size.toString()) { PrimaryButton("发布新版本", { creating.value = true }, Icons.Outlined.Add) } }
        item { releaseRulesCard() }
        val list = releases.value
        if (list.isEmpty()) item { EmptyBlock("还没有发布任何版本", "", Icons.Outlined.SystemUpdate) }
        // Rows are keyed by the numeric id, so each row's composition state stays with its release
        // when a reload reorders the list.
        items(list.size, key = { num(list[it], "id") },
            contentType = AdminReleasesItemContentType(AdminReleasesItemNullFunction, list)) { i ->
            AdminReleasesItemContent(list, editing, moreTarget)(this, i)
        }
    }
    moreTarget.value?.let { r ->
        ActionSheet("v" + str(r, "versionName"), buildList {
            // Label and tone follow the current flag: a published release offers 下架 in WARN tone,
            // and an unpublished one offers 上架 in OK tone.
            add(Act(if (flag(r, "published")) "下架" else "上架", if (flag(r, "published")) Tone.WARN else Tone.OK) {
                // The message is picked from the same flag, read before the toggle runs, and the
                // tick bump passed in reloads the list.
                scopeAction(scope, ctx, if (flag(r, "published")) "已下架" else "已上架", { tick.intValue++ }) { adminReleaseTogglePublished(ctx, r) }
            })
            // Offered only when the channel is not already stable, for example on a beta release.
            if (str(r, "channel") != "stable") add(Act("设为正式渠道", Tone.ACCENT) {
                scopeAction(scope, ctx, "已设为正式渠道", { tick.intValue++ }) { setReleaseChannelStable(ctx, r) }
            })
        }) { moreTarget.value = null }
    }
    val rel = editing.value
    // A null rel with creating set means a new release, and a non-null rel means editing it. The
    // same close lambda goes to the sheet's onClose and to the save, so any close clears both
    // flags and bumps tick.
    if (creating.value || rel != null) ReleaseForm(ctx, rel) { creating.value = false; editing.value = null; tick.intValue++ }
    }
}

/** The release form: the fields in a sheet, and above it the package (upload or link), which the save sends along. */
@Composable
private fun ReleaseForm(ctx: AdminCtx, rel: JsonObject?, close: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    // Seeded from the release's stored download address. The field above edits this state, and the
    // pick handler receives it as well.
    val url = remember { mutableStateOf(str(rel, "downloadUrl")) }
    // The uri, which may be null, is handed on together with busy, note and url, the state that
    // the package bar displays.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        releaseFormPickEntry(scope, busy, note, rel, ctx, context, url, uri)
    }
    // Remembered per rel, so recomposition does not rebuild the specs. A new release defaults to
    // android, the stable channel and the published switch on.
    val fields = remember(rel) { listOf(
        FieldSpec("platform", "平台", FieldKind.SELECT, str(rel, "platform").ifBlank { "android" }, options = PLATFORMS.toList(), section = "版本信息"),
        FieldSpec("channel", "渠道", FieldKind.SELECT, str(rel, "channel").ifBlank { "stable" }, options = listOf("stable" to "正式", "beta" to "内测"), section = "版本信息"),
        FieldSpec("versionName", "版本名", value = str(rel, "versionName"), hint = "例如 3.0.6", required = true, section = "版本信息"),
        FieldSpec("versionCode", "版本码（整数，必须递增）", FieldKind.NUMBER, num(rel, "versionCode").toString(), required = true, section = "版本信息"),
        FieldSpec("changelog", "更新说明", FieldKind.MULTILINE, str(rel, "changelog"), hint = "一行一条，面向用户描述改动", section = "版本信息"),
        FieldSpec("lanzouUrl", "蓝奏云分享链接", value = str(rel, "lanzouUrl"), hint = "填了它用户更新时走蓝奏云直链，不用上传安装包", section = "蓝奏云（可选）"),
        FieldSpec("lanzouPwd", "蓝奏云提取码", value = str(rel, "lanzouPwd"), hint = "没有密码留空", section = "蓝奏云（可选）"),
        FieldSpec("minSupported", "最低支持版本码", FieldKind.NUMBER, num(rel, "minSupported").toString(), hint = "0 表示不限制", section = "安装包"),
        FieldSpec("forceUpdate", "强制更新", FieldKind.SWITCH, bool = flag(rel, "forceUpdate"), section = "安装包"),
        FieldSpec("published", "立即上架", FieldKind.SWITCH, bool = rel == null || flag(rel, "published"), section = "安装包"),
    ) }
    // The package bar stands above the sheet, so the sheet's fields and buttons stay clear of it.
    Column(Modifier.fillMaxSize()) {
        Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(Spacing.l)) {
                FormRow("下载地址", url.value, { url.value = it }, hint = "上传后自动回填，也可填外链")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Any MIME type is accepted. The button is disabled while busy, so a second
                    // upload cannot start over the first.
                    SoftButton(if (busy.value) "上传中…" else "选择安装包上传", Tone.ACCENT, enabled = !busy.value) { picker.launch("*/*") }
                    Txt(note.value, color = Muted, fontSize = 11.sp, maxLines = 2)
                }
            }
        }
        Box(Modifier.weight(1f)) {
            // The title and button read 发布 for a new release, and 保存 with the version name for an
            // edit. downloadUrl from the bar's state is appended last to the sheet's values, so it
            // overrides any same-named key.
            FormSheet(if (rel == null) "发布新版本" else "编辑版本 v" + str(rel, "versionName"), fields, if (rel == null) "发布" else "保存", onClose = close) { b ->
                releaseFormSaveEntry(scope, rel, ctx, close, JsonObject(b + ("downloadUrl" to JsonPrimitive(url.value))))
            }
        }
    }
}
