/*
 * Renders the admin form for publishing a new app release or editing an existing one, chosen by
 * whether obj is null. An optional file picker uploads an installer package in a coroutine and
 * keeps the returned download URL in local state, which is passed to the downloadUrl field. On
 * confirm, the form body is POSTed for a new release or PUT to the release's id for an existing
 * one, and onSaved runs only when the call reports success.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.AdminApi
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import com.dalrivo.shuiyue.ui.components.Text
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 发布 / 编辑版本的表单；可选择安装包上传，上传成功后回填下载地址。
 */
@Composable
private fun AdminReleaseForm(ctx: AdminCtx, obj: JsonObject?, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var uploading by remember { mutableStateOf(false) }
    var uploadNote by remember { mutableStateOf("") }
    // Starts from the existing release's downloadUrl, or empty for a new release, and is
    // overwritten by a successful upload.
    var downloadUrl by remember { mutableStateOf(obj?.let { str(it, "downloadUrl") } ?: "") }

    // GetContent yields a null uri when the user cancels, so nothing is uploaded in that case.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // The flag disables the picker button and shows the spinner, and the finally block
            // clears it, so a failed upload also re-enables picking.
            uploading = true
            uploadNote = "上传中…（安装包较大，稍候）"
            try {
                val file = AdminUpload.readUri(context, uri)
                // Builds a fresh AdminApi from ctx.creds instead of using ctx.api, and sends the
                // file with the Android package MIME type.
                val res = AdminApi(ctx.creds).upload("/admin/apks", file, "application/vnd.android.package-archive")
                // A missing or non-primitive downloadUrl gives null, which is treated as failure
                // and shows the server message as an error popup.
                val url = (res.payload()["downloadUrl"] as? JsonPrimitive)?.contentOrNull
                if (url != null) {
                    downloadUrl = url
                    uploadNote = res["message"].str()
                    ctx.app.popup(uploadNote)
                } else { uploadNote = res["message"].str(); ctx.app.popup(uploadNote, true) }
            } catch (_: Throwable) {
                // Any throwable lands here, including failures while reading the uri, and it shows
                // a fixed network-failure note.
                uploadNote = "网络异常，上传失败"; ctx.app.popup(uploadNote, true)
            } finally { uploading = false }
        }
    }

    val title = if (obj == null) "发布新版本" else "编辑版本 v" + str(obj, "versionName")
    // Defaults apply when obj is null or a value is blank: platform "android", channel "stable",
    // numeric fields 0 and published on. On confirm, a new release toggles the global loading
    // state around the POST, while an edit sends the PUT without it.
    FormSheet(
        title,
        listOf(
            FieldSpec("platform", "平台", kind = FieldKind.SELECT, value = (obj?.let { str(it, "platform") }.takeIf { !it.isNullOrBlank() } ?: "android"), options = PLATFORMS.toList(), section = "版本信息"),
            FieldSpec("channel", "渠道", kind = FieldKind.SELECT, value = (obj?.let { str(it, "channel") }.takeIf { !it.isNullOrBlank() } ?: "stable"), options = listOf("stable" to "正式", "beta" to "内测"), section = "版本信息"),
            FieldSpec("versionName", "版本名", required = true, value = obj?.let { str(it, "versionName") } ?: "", hint = "例如 3.0.6", section = "版本信息"),
            FieldSpec("versionCode", "版本码（整数，必须递增）", kind = FieldKind.NUMBER, required = true, value = (obj?.let { num(it, "versionCode") } ?: 0L).toString(), section = "版本信息"),
            FieldSpec("changelog", "更新说明", kind = FieldKind.MULTILINE, value = obj?.let { str(it, "changelog") } ?: "", hint = "一行一条，面向用户描述改动", section = "版本信息"),
            FieldSpec("downloadUrl", "下载地址", value = downloadUrl, hint = "上传后自动回填，也可填外链", section = "安装包"),
            FieldSpec("lanzouUrl", "蓝奏云分享链接", value = obj?.let { str(it, "lanzouUrl") } ?: "", hint = "如 https://xxx.lanzoub.com/xxxxxx", helper = "填了它用户更新时走蓝奏云直链，不用上传安装包", section = "蓝奏云（可选）"),
            FieldSpec("lanzouPwd", "蓝奏云提取码", value = obj?.let { str(it, "lanzouPwd") } ?: "", hint = "没有密码留空", section = "蓝奏云（可选）"),
            FieldSpec("minSupported", "最低支持版本码", kind = FieldKind.NUMBER, value = (obj?.let { num(it, "minSupported") } ?: 0L).toString(), helper = "0 表示不限制", section = "安装包"),
            FieldSpec("forceUpdate", "强制更新", kind = FieldKind.SWITCH, checked = obj?.let { flag(it, "forceUpdate") } ?: false, helper = "开启后不更新就无法继续使用", section = "安装包"),
            FieldSpec("published", "立即上架", kind = FieldKind.SWITCH, checked = obj?.let { flag(it, "published") } ?: true, section = "安装包"),
        ),
        confirmLabel = if (obj == null) "发布" else "保存",
        onDismiss = onDismiss,
        content = {
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                SoftButton(if (uploading) "上传中…" else "选择安装包上传", Tone.ACCENT, enabled = !uploading, onClick = { picker.launch("*/*") })
                Spacer(Modifier.width(Spacing.s))
                if (uploading) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                // Shows the last upload status or server message, cut to two lines with an
                // ellipsis.
                Text(uploadNote, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        },
    ) { b ->
        if (obj == null) { ctx.app.setLoading(true); ctx.app.callFloat(ctx.api.post("/admin/releases", b)) { ok -> ctx.app.setLoading(false); if (ok) { ctx.app.popup("已发布"); onSaved() } } }
        else ctx.app.callFloat(ctx.api.put("/admin/releases/${str(obj, "id")}", b)) { ok -> if (ok) { ctx.app.popup("已保存"); onSaved() } }
    }
}
