/*
 * Builds the console's models page: one lazy list with the chat, image and voice model sections,
 * followed by the translate and moderation chain editors. The page also holds the sheets for the
 * more menu, delete confirmation and add/edit forms. All three lists load in one LaunchedEffect
 * keyed on the caller's refresh and a local tick, and the retry, save, toggle and delete paths are
 * each handed that tick. Every sheet is driven by nullable or boolean state: setting moreTarget,
 * voiceMore, deleting or a form state opens the matching sheet, and clearing it closes the sheet.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.dbl
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.list
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// The models page of the console: chat, image and voice models, and the translate and moderation chains.

// ━━━━━━━━━━ 模型配置 ━━━━━━━━━━
@Composable
fun AdminModelsPage(ctx: AdminCtx, refresh: Int) {
    // Reload counter: it keys the LaunchedEffect below, so any bump refetches all three lists.
    val tick = remember { mutableIntStateOf(0) }
    val models = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val imageModels = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val voiceModels = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // A non-blank error replaces the whole page, sheets included, with ErrorBlock.
    var error by remember { mutableStateOf("") }
    // Each add/edit form is open while its creating flag is true (adding, with the form state
    // null) or while its form state holds a model (editing). Closing the form clears both.
    val creatingModel = remember { mutableStateOf(false) }
    val creatingImage = remember { mutableStateOf(false) }
    val creatingVoice = remember { mutableStateOf(false) }
    val modelForm = remember { mutableStateOf<JsonObject?>(null) }
    val imageForm = remember { mutableStateOf<JsonObject?>(null) }
    val voiceForm = remember { mutableStateOf<JsonObject?>(null) }
    // Pairs the API path segment with the model, so one ModelMoreSheet serves both chat and image
    // rows. Voice rows use voiceMore instead, and their sheet always gets "voice-models".
    val moreTarget = remember { mutableStateOf<Pair<String, JsonObject>?>(null) }
    val voiceMore = remember { mutableStateOf<JsonObject?>(null) }
    // Holds the path and model waiting for delete confirmation; setting it opens the ConfirmSheet
    // below.
    val deleting = remember { mutableStateOf<Pair<String, JsonObject>?>(null) }
    // Holds the id of the chat model whose connectivity test is running. Each ChatModelRow
    // compares this value with its own id to relabel and disable its test button.
    val testing = remember { mutableStateOf(0L) }
    val scope = rememberCoroutineScope()
    // Keyed on both refresh and tick, so a change to either cancels a running load and starts a
    // new one. error is cleared first, so a retry drops the old message.
    LaunchedEffect(refresh, tick.intValue) {
        error = ""
        try {
            // The three requests run in turn. If one throws, the requests after it are skipped,
            // and any list already assigned keeps its new value while the error shows.
            models.value = ctx.api.get("/api/admin/models").list("models")
            imageModels.value = ctx.api.get("/api/admin/image-models").list("models")
            voiceModels.value = ctx.api.get("/api/admin/voice-models").list("models")
        } catch (e: CancellationException) { throw e   // a newer load took over
        } catch (e: Exception) { error = e.message.orEmpty() }
    }
    if (error.isNotBlank()) { ErrorBlock(error) { tick.intValue++ }; return }
    Box(Modifier.fillMaxSize()) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(Spacing.l), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { AdminModelsSectionItem(models, creatingModel) }
        val chat = models.value
        // Keys carry a per-section prefix because one LazyColumn needs unique keys across all its
        // items. For example, chat id 3 becomes "m3", image id 3 becomes "i3" and voice id 3
        // becomes "v3".
        if (chat.isEmpty()) item { AdminPageItems.noChatModels(this) }
        items(chat.size, key = { "m" + num(chat[it], "id") }) { i -> ChatModelRow(chat[i], scope, ctx, tick, testing, moreTarget) }
        // ImageModelsItem and VoiceModelsItem return item lambdas, so each is invoked with this
        // LazyItemScope.
        item { ImageModelsItem(imageModels, creatingImage)(this) }
        val images = imageModels.value
        if (images.isEmpty()) item { AdminPageItems.noImageModels(this) }
        items(images.size, key = { "i" + num(images[it], "id") }) { i ->
            val m = images[i]
            // Image rows are built inline here: 编辑 hands the model to imageForm, and 更多 hands it
            // to moreTarget, each through its action object.
            ItemCard(title = str(m, "name"), body = str(m, "modelId"), chips = listOf(enabledChip(m)),
                actions = listOf(Act("编辑", Tone.ACCENT, onClick = SetImageFormAction(m, imageForm))), onMore = ImageMoreAction(m, moreTarget))
        }
        item { VoiceModelsItem(voiceModels, creatingVoice)(this) }
        val voices = voiceModels.value
        if (voices.isEmpty()) item { AdminPageItems.noVoiceModels(this) }
        items(voices.size, key = { "v" + num(voices[it], "id") }) { i -> itemContent12(voices, i, voiceForm, voiceMore) }
        item { AdminPageItems.translateChainHeader(this) }
        item { ChainEditorItem(ctx, refresh, tick)(this) }
        item { ModerationChainItem(ctx, refresh, tick)(this) }
    }

    // Sends a sheet's 编辑 to the right form by path: "models" sets modelForm, "image-models" goes
    // to imageForm, and any other path goes to voiceForm.
    val edit: (String, JsonObject) -> Unit = { path, m ->
        when (path) {
            "models" -> modelForm.value = m
            "image-models" -> SetImageFormAction(m, imageForm)()
            else -> SetVoiceFormAction(m, voiceForm)()
        }
    }
    // Each sheet's dismiss clears the state that opened it. moreTarget and voiceMore are separate
    // states, so their sheets open and close independently.
    moreTarget.value?.let { (path, m) -> ModelMoreSheet(path, m, scope, ctx, tick, edit, deleting) { moreTarget.value = null } }
    voiceMore.value?.let { m -> ModelMoreSheet("voice-models", m, scope, ctx, tick, edit, deleting) { voiceMore.value = null } }
    deleting.value?.let { (path, d) ->
        ConfirmSheet("删除模型", "确定删除「${str(d, "name")}」？", onDismiss = { deleting.value = null }) {
            // The delete request runs only after confirmation, and deleting is cleared through the
            // trailing lambda passed to runAdminDelete.
            scope.launch { runAdminDelete(ctx, AdminModelsDeleteAction(ctx, path, d), "已删除", tick) { deleting.value = null } }
        }
    }

    // m is null when adding, which gives blank fields and the 添加 title, and holds the model when
    // editing. saveModel receives the same m. close resets both the flag and the form state, so
    // the sheet closes whichever of the two opened it.
    val m = modelForm.value
    if (creatingModel.value || m != null) {
        val close = { creatingModel.value = false; modelForm.value = null }
        FormSheet(if (m == null) "添加对话模型" else "编辑对话模型", chatModelFields(m), onClose = close) { b ->
            scope.launch { saveAdmin(ctx, FormValues(b), "已保存", tick, close) { saveModel(m, ctx, it) } }
        }
    }
    val im = imageForm.value
    if (creatingImage.value || im != null) {
        val close = { creatingImage.value = false; imageForm.value = null }
        FormSheet(if (im == null) "添加图片模型" else "编辑图片模型", mediaModelFields(im), onClose = close) { b ->
            scope.launch { saveAdmin(ctx, FormValues(b), "已保存", tick, close) { saveImageModel(im, ctx, it) } }
        }
    }
    val vm = voiceForm.value
    if (creatingVoice.value || vm != null) {
        val close = { creatingVoice.value = false; voiceForm.value = null }
        FormSheet(if (vm == null) "添加语音模型" else "编辑语音模型", mediaModelFields(vm), onClose = close) { b ->
            scope.launch { saveAdmin(ctx, FormValues(b), "已保存", tick, close) { saveVoiceModel(vm, ctx, it) } }
        }
    }
    }
}

/**
 * Both the label and the tone follow the enabled flag: 已启用 with the OK tone, or 已停用 with the BAD
 * tone.
 */
private fun enabledChip(m: JsonObject) = Chip(if (flag(m, "enabled")) "已启用" else "已停用", if (flag(m, "enabled")) Tone.OK else Tone.BAD)

/** One chat model: its state, health and the health check and test call. */
@Composable
private fun ChatModelRow(
    m: JsonObject, scope: CoroutineScope, ctx: AdminCtx, tick: MutableIntState, testing: MutableState<Long>,
    moreTarget: MutableState<Pair<String, JsonObject>?>,
) {
    // Chips always appear in the same order: enabled state, health, 默认, 多模态. A healthState other
    // than up, down or manual adds no health chip.
    val chips = buildList {
        add(enabledChip(m))
        when (str(m, "healthState")) {
            "up" -> add(Chip("在线", Tone.OK))
            "down" -> add(Chip("自动禁用", Tone.BAD))
            "manual" -> add(Chip("手动停用", Tone.WARN))
        }
        if (flag(m, "isDefault")) add(Chip("默认", Tone.ACCENT))
        if (flag(m, "multimodal")) add(Chip("多模态"))
    }
    // A lastCheckAt of 0 or less reads 尚未检测. After a check, a non-blank healthMsg is shown as it
    // is, and a blank one gives the check time followed by 正常.
    val health = if (num(m, "lastCheckAt") <= 0L) "尚未检测" else str(m, "healthMsg").ifBlank { "${adminTime(num(m, "lastCheckAt"))} 正常" }
    val id = num(m, "id")
    ItemCard(
        title = str(m, "name"), body = "${str(m, "modelId")} · 健康检查：$health", extra = { ModelBadge(m) }, chips = chips,
        actions = listOf(
            Act("检测", Tone.OK, onClick = ModelHealthAction(scope, ctx, tick, m)),
            Act(if (testing.value == id) "测试中…" else "连通测试", Tone.ACCENT, testing.value != id, ModelTestAction(m, scope, testing, ctx)),
        ),
        onMore = ModelMoreAction(m, moreTarget),
    )
}

/** The more sheet of a model of [path] ("models", "image-models", "voice-models"): edit, enable or disable, delete. */
@Composable
private fun ModelMoreSheet(
    path: String, m: JsonObject, scope: CoroutineScope, ctx: AdminCtx, tick: MutableIntState, edit: (String, JsonObject) -> Unit,
    deleting: MutableState<Pair<String, JsonObject>?>, onDismiss: () -> Unit,
) {
    // The toggle label follows the current enabled flag. 删除 only sets deleting; the request itself
    // waits for the page's ConfirmSheet.
    ActionSheet(str(m, "name"), listOf(
        Act("编辑") { edit(path, m) },
        Act(if (flag(m, "enabled")) "停用" else "启用") { scopeAction(scope, ctx, "已更新", TickIncrement(tick)) { toggleItemEnabled(ctx, path, m) } },
        Act("删除", Tone.BAD) { deleting.value = path to m },
    ), onDismiss)
}

/**
 * For a new model (m null), the enabled switch starts on. The key field is never prefilled; when
 * the model already has a key, its hint says that leaving the field blank keeps the key unchanged.
 */
private fun chatModelFields(m: JsonObject?) = listOf(
    FieldSpec("name", "名称", value = str(m, "name"), required = true),
    FieldSpec("modelId", "模型 ID", value = str(m, "modelId"), required = true),
    FieldSpec("baseUrl", "接口地址", value = str(m, "baseUrl"), placeholder = "https://"),
    FieldSpec("apiKey", "密钥", FieldKind.PASSWORD, omitIfBlank = true, hint = if (flag(m, "hasKey")) "留空表示不修改" else ""),
    FieldSpec("description", "说明", FieldKind.MULTILINE, value = str(m, "description")),
    FieldSpec("group", "分组", value = str(m, "group")),
    FieldSpec("priceInput", "输入价格（每百万 token）", FieldKind.NUMBER, value = dbl(m, "priceInput").toString(), asInt = false),
    FieldSpec("priceOutput", "输出价格（每百万 token）", FieldKind.NUMBER, value = dbl(m, "priceOutput").toString(), asInt = false),
    FieldSpec("contextWindow", "上下文", value = str(m, "contextWindow")),
    FieldSpec("maxOutput", "最大输出", value = str(m, "maxOutput")),
    FieldSpec("multimodal", "多模态", FieldKind.SWITCH, bool = flag(m, "multimodal")),
    FieldSpec("isDefault", "默认模型", FieldKind.SWITCH, bool = flag(m, "isDefault")),
    FieldSpec("enabled", "启用", FieldKind.SWITCH, bool = m == null || flag(m, "enabled")),
)

/**
 * The image and voice forms share this shorter list, which has no pricing, limits or switches
 * other than enabled.
 */
private fun mediaModelFields(m: JsonObject?) = listOf(
    FieldSpec("name", "名称", value = str(m, "name"), required = true),
    FieldSpec("modelId", "模型 ID", value = str(m, "modelId"), required = true),
    FieldSpec("baseUrl", "接口地址", value = str(m, "baseUrl"), placeholder = "https://"),
    FieldSpec("apiKey", "密钥", FieldKind.PASSWORD, omitIfBlank = true, hint = if (flag(m, "hasKey")) "留空表示不修改" else ""),
    FieldSpec("enabled", "启用", FieldKind.SWITCH, bool = m == null || flag(m, "enabled")),
)
