/*
 * Renders a four-step editor for creating or editing a work. Every field lives in state holders
 * that the caller owns, so values survive switching between steps and recomposition. The "下一步"
 * button checks only steps 1 and 2 before advancing, and writes its message into formError, which
 * the banner at the top shows. On step 4 the save button checks the name, packs the drafts into
 * JSON arrays and objects, and passes a single map to onSave. The class of the same name draws the
 * summary card on step 4 from the shared character, opening, name and intro state.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.ui.components.Text
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.data.Currency
import com.dalrivo.shuiyue.data.ModelInfo
import com.dalrivo.shuiyue.ui.components.AppText
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.ModelPickerDialog
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Summary card for step 4. It reads the same state lists and holders the editor writes, so it
 * reflects edits from every step.
 */
internal class AppEditorDialogContent(
    private val characters: SnapshotStateList<CharacterDraft>,
    private val openings: SnapshotStateList<String>,
    private val nameState: MutableState<String>,
    private val introState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // component1() reads the state's current value. A blank name shows the placeholder
            // title instead.
            Text(nameState.component1().ifBlank { "未命名作品" }, style = MaterialTheme.typography.titleMedium)
            // Counts only characters with a name or a description, and only non-blank openings.
            // These are the same filters the save button applies. For example, a list with one
            // named character and one empty draft shows 1.
            Text(
                "${characters.count { it.name.isNotBlank() || it.desc.isNotBlank() }} 个角色  ${openings.count { it.isNotBlank() }} 条开场白",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Shows at most the first 120 characters of the intro.
            Text(introState.component1().take(120), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Owns no form data itself: the caller passes every field as a state holder, and this function
 * only reads and writes them. step is expected to run from 1 to 4. The header, the step body and
 * the bottom button row all key off step.
 */
@Composable
internal fun AppEditorDialogContent(
    app: AppItem?,
    onDismiss: () -> Unit,
    step: MutableIntState,
    uploadingImage: Boolean,
    imageUrl: (String) -> String,
    imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    coverUrl: MutableState<String>,
    coverLocal: MutableState<Uri?>,
    bgPicker: ManagedActivityResultLauncher<String, Uri?>,
    chatBg: MutableState<String>,
    chatBgLocal: MutableState<Uri?>,
    mobilePicker: ManagedActivityResultLauncher<String, Uri?>,
    mobileBg: MutableState<String>,
    mobileBgLocal: MutableState<Uri?>,
    name: MutableState<String>,
    intro: MutableState<String>,
    detail: MutableState<String>,
    key: Long,
    models: List<ModelInfo>,
    draftLoading: Boolean,
    onGenerateDraft: (String, Long?) -> Unit,
    draftCost: Double,
    onTestModel: (Long, (Boolean, String) -> Unit) -> Unit,
    draft: JsonObject?,
    onClearDraft: () -> Unit,
    characters: SnapshotStateList<CharacterDraft>,
    openings: SnapshotStateList<String>,
    regexes: SnapshotStateList<RegexDraft>,
    cgs: SnapshotStateList<CgDraft>,
    tagsText: MutableState<String>,
    modelId: MutableState<String>,
    anonymous: MutableState<Boolean>,
    disableCss: MutableState<Boolean>,
    discord: MutableState<Boolean>,
    status: MutableState<String>,
    formError: MutableState<String>,
    language: MutableState<String>,
    gender: MutableState<String>,
    brief: MutableState<String>,
    draftApplied: MutableState<Boolean>,
    heroName: MutableState<String>,
    heroDesc: MutableState<String>,
    heroMotivation: MutableState<String>,
    worldName: MutableState<String>,
    worldEra: MutableState<String>,
    worldConflict: MutableState<String>,
    worldMagic: MutableState<String>,
    mainline: MutableState<String>,
    initState: MutableState<String>,
    rules: MutableState<String>,
    statusBar: MutableState<String>,
    pendingCgIndex: MutableIntState,
    cgPicker: ManagedActivityResultLauncher<String, Uri?>,
    saving: Boolean,
    onSave: (Map<String, Any?>) -> Unit,
    category: MutableState<String>,
    subtitle: MutableState<String>,
    coverSeed: MutableIntState,
    mode: MutableState<String>,
) {
  val colorScheme = MaterialTheme.colorScheme
  Column(Modifier.fillMaxSize()) {
    Row(
      Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment =
          Alignment.CenterVertically
    ) {
      AppText(
        if (app == null) {
          "简易创作"
        } else {
          "编辑作品"
        }, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge
      )
      // Shows the current step against the fixed total, for example "2 / 4".
      AppText(
        "${step.intValue} / 4",
        style = MaterialTheme.typography.labelSmall,
        color = colorScheme.onSurfaceVariant
      )
      TextButton(onDismiss) { androidx.compose.material3.Text("取消") }
    }
    HorizontalDivider()
    Row(
      Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalAlignment = Alignment.Top
    ) {
      // List index 0..3 maps to steps 1..4. Tapping a tab sets step directly and does not run the
      // checks of the "下一步" button. Save still checks the name.
      listOf("基础设定", "角色与背景", "追加设定", "保存与发布")
          .forEachIndexed { index, label ->
            val i = index + 1
            Surface(
              Modifier.weight(1f).clickable { step.intValue = i },
              shape = RoundedCornerShape(8.dp),
              color = if (step.intValue == i) {
                colorScheme.primaryContainer
              } else {
                colorScheme.surfaceVariant.copy(alpha = 0.5f)
              }
            ) {
              androidx.compose.material3.Text(
                label,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontSize = 10.sp,
                fontWeight = if (step.intValue == i) FontWeight.Bold else FontWeight.Normal,
                color = if (step.intValue == i) colorScheme.onPrimaryContainer else
                    colorScheme.onSurfaceVariant
              )
            }
          }
    }
    Column(
      Modifier.weight(1f).verticalScroll(rememberScrollState())
          .padding(start = 16.dp, end = 16.dp),
      verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
      // The banner stays up until formError is blanked, which happens when "下一步" or save passes
      // its checks and writes "".
      if (formError.value.isNotBlank()) {
        ErrorBanner(formError.value)
      }
      // The picker dialogs' visibility is kept locally and is not part of the caller's state. One
      // flag is for the creation model on step 2, the other for the default play model on step 4.
      var showModelPicker by remember { mutableStateOf(false) }
      var showDefaultPicker by remember { mutableStateOf(false) }
      // Keyed on key and the model list, so the creation model resets to the first listed model
      // whenever either changes, and keeps its choice while other steps show. It is kept apart from
      // modelId, the default play model chosen on step 4. With an empty model list it starts as "",
      // and toLongOrNull then passes null to onGenerateDraft.
      val localModelId = remember(key, models) { mutableStateOf(models.firstOrNull()?.id?.toString() ?: "") }
      when (step.intValue) {
        1 -> {
          StepLabel("01  基础设定")
          AppText("封面照片 *", style = MaterialTheme.typography.labelMedium)
          AppText("作为封面在作品列表展示，尽量选择吸引玩家的封面。",
              color = colorScheme.outline, style = MaterialTheme.typography.labelSmall)
          // The ratio argument is width over height, here 4:3 = 1.3333334; the other boxes use
          // 16:9 = 1.7777778 and 9:16 = 0.5625. The clear callback empties the remote URL and
          // drops the local Uri together, so neither the old upload nor the pending pick remains.
          UploadBox(coverUrl.value, 1.3333334f, "尺寸比例 4:3\n上传图片不要超过 4 MB",
              uploadingImage, imageUrl, coverLocal.value, { imagePicker.launch("image/*") },
              { coverUrl.value = ""; coverLocal.value = null })
          AppText("聊天背景 *", style = MaterialTheme.typography.labelMedium)
          AppText("聊天窗口背景图，增强作品吸引力。", color = colorScheme.outline,
              style = MaterialTheme.typography.labelSmall)
          UploadBox(chatBg.value, 1.7777778f, "尺寸比例 16:9\n上传图片不要超过 4 MB",
              uploadingImage, imageUrl, chatBgLocal.value, { bgPicker.launch("image/*") },
              { chatBg.value = ""; chatBgLocal.value = null })
          AppText("移动端背景", style = MaterialTheme.typography.labelMedium)
          AppText("移动端聊天窗口背景图，增强作品吸引力。", color = colorScheme.outline,
              style = MaterialTheme.typography.labelSmall)
          UploadBox(mobileBg.value, 0.5625f, "尺寸比例 9:16\n上传图片不要超过 4 MB",
              uploadingImage, imageUrl, mobileBgLocal.value, { mobilePicker.launch("image/*") },
              { mobileBg.value = ""; mobileBgLocal.value = null })
          Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.Top) {
            SelectField("语言", language.value, "请选择作品语言",
                listOf("中文", "English", "日本語", "한국어", "其他"),
                Modifier.weight(1f), true) { language.value = it }
            SelectField("性别", gender.value, "请选择性别",
                listOf("男性向", "女性向"), Modifier.weight(1f), true) { gender.value = it }
          }
          OutlinedTextField(name.value, { name.value = it },
              modifier = Modifier.fillMaxWidth(), label = { AppText("作品名") },
              placeholder = { AppText("请输入作品名") }, singleLine = true)
          OutlinedTextField(intro.value, { intro.value = it },
              modifier = Modifier.fillMaxWidth(), label = { AppText("作品简介") },
              placeholder = { AppText("请输入作品简介") }, minLines = 3)
          OutlinedTextField(detail.value, { detail.value = it },
              modifier = Modifier.fillMaxWidth(), label = { AppText("详细介绍") },
              placeholder = { AppText("请输入详细介绍") }, minLines = 3)
        }
        2 -> {
          StepLabel("02  角色与背景")
          AppText("AI 创作 *", style = MaterialTheme.typography.labelMedium)
          // Null when localModelId matches no listed model, for example with an empty model list.
          // ModelEntry then receives null.
          val selectedModel = models.firstOrNull { it.id.toString() == (localModelId.value) }
          ModelEntry("创作模型", selectedModel) { showModelPicker = true }
          OutlinedTextField(brief.value, { brief.value = it },
              modifier = Modifier.fillMaxWidth(),
              placeholder = { AppText("用一句话描述你想要的恋爱/剧情/男性向") }, minLines = 4)
          // Enabled only while no draft is loading and the brief has text. A blank or non-numeric
          // localModelId becomes a null model id.
          Button({ onGenerateDraft(brief.value, localModelId.value.toLongOrNull()) },
              modifier = Modifier.fillMaxWidth(), enabled = !draftLoading && brief.value.isNotBlank()) {
            androidx.compose.material3.Text("生成")
          }
          AppText("按所选模型价格实时计费，生成完成后会提示本次消耗。",
              color = colorScheme.outline, style = MaterialTheme.typography.labelSmall)
          // The cost line appears only after a generation that cost more than zero, with
          // Currency.name as the unit.
          if (draftCost > 0.0) {
            AppText("上次生成消耗 $draftCost ${Currency.name}",
                color = colorScheme.primary, style = MaterialTheme.typography.labelSmall)
          }
          if (showModelPicker) {
            // Picking stores the model's id as a string and closes the dialog. Dismissing closes
            // it and leaves the choice unchanged. Only localModelId changes here, not the play
            // model in modelId.
            ModelPickerDialog(models, localModelId.value,
                { picked -> localModelId.value = picked.id.toString(); showModelPicker = false },
                { showModelPicker = false }, onTestModel)
          }
          if (draft != null) {
            // Shown only while a draft exists. Clearing it also sets draftApplied back to false.
            OutlinedButton({ onClearDraft(); draftApplied.value = false }) {
              androidx.compose.material3.Text("清除草稿")
            }
          }
          // The trailing text shows how many character drafts exist against 10.
          FoldSection("角色设定", true, "${characters.size} / 10") {
            CharacterFoldSection(characters)
          }
          FoldSection("主人公（玩家）", true) {
            OutlinedTextField(heroName.value, { heroName.value = it },
                modifier = Modifier.fillMaxWidth(), label = { AppText("姓名") })
            OutlinedTextField(heroDesc.value, { heroDesc.value = it },
                modifier = Modifier.fillMaxWidth(), label = { AppText("角色描述") })
            OutlinedTextField(heroMotivation.value, { heroMotivation.value = it },
                modifier = Modifier.fillMaxWidth(), label = { AppText("游戏内动机") })
          }
          FoldSection("世界观") {
            OutlinedTextField(worldName.value, { worldName.value = it },
                modifier = Modifier.fillMaxWidth(), label = { AppText("世界名称与设定") })
            OutlinedTextField(worldEra.value, { worldEra.value = it },
                modifier = Modifier.fillMaxWidth(), label = { AppText("时代背景") })
            OutlinedTextField(worldConflict.value, { worldConflict.value = it },
                modifier = Modifier.fillMaxWidth(), label = { AppText("核心冲突") })
            OutlinedTextField(worldMagic.value, { worldMagic.value = it },
                modifier = Modifier.fillMaxWidth(), label = { AppText("魔法体系") })
          }
          FoldSection("主线情节设定", false, null, false) {
            OutlinedTextField(mainline.value, { mainline.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { AppText("主要目标与情节") }, minLines = 3)
          }
          FoldSection("初始剧情状态", false, null, false) {
            OutlinedTextField(initState.value, { initState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { AppText("初始设定、中期目标、情节等") }, minLines = 3)
          }
          FoldSection("游玩规则", false, null, false) {
            OutlinedTextField(rules.value, { rules.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { AppText("其他游戏设定和规则") }, minLines = 3)
          }
          FoldSection("状态栏", false, null, false) {
            OutlinedTextField(statusBar.value, { statusBar.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { AppText("状态栏所需变量") }, minLines = 3)
          }
        }
        3 -> {
          StepLabel("03  追加设定")
          // The heading shows the count against the same 40 that limits the add button below.
          AppText("开场白（${openings.size} / 40）", style = MaterialTheme.typography.labelMedium)
          openings.forEachIndexed { index, value ->
            Row(verticalAlignment = Alignment.CenterVertically) {
              // Each edit replaces the string at its index in the snapshot list, which triggers
              // recomposition. Delete removes that index, and later rows shift up.
              OutlinedTextField(value, { openings[index] = it },
                  modifier = Modifier.weight(1f), placeholder = { AppText("开场白") },
                  singleLine = true)
              TextButton({ openings.removeAt(index) }) {
                androidx.compose.material3.Text("删除")
              }
            }
          }
          // The add button disappears at 40 openings, so this screen cannot grow the list beyond
          // 40.
          if (openings.size < 40) {
            TextButton({ openings.add("") }) { androidx.compose.material3.Text("添加") }
          }
          AppText("正则脚本（${regexes.size}）", style = MaterialTheme.typography.labelMedium)
          AppText("1. 将 AI 输出中匹配正则表达式的内容整体替换为替换文本。\n" +
              "2. 正则采用 JavaScript 语法，例如 /状态栏[:：][\\s\\S]*?$/gm 可把结尾的状态栏整段替换为空。\n" +
              "3. 左侧填正则表达式，右侧填替换后的文本，留空即删除匹配内容。",
              color = colorScheme.outline, style = MaterialTheme.typography.labelSmall)
          regexes.forEachIndexed { index, item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
              Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each keystroke replaces the element at index with a copy that changes one field
                // and keeps the other, because the list holds whole RegexDraft values.
                OutlinedTextField(item.pattern,
                    { regexes[index] = item.copy(pattern = it) }, modifier = Modifier.fillMaxWidth(),
                    placeholder = { AppText("正则表达式") }, singleLine = true)
                OutlinedTextField(item.text,
                    { regexes[index] = item.copy(text = it) }, modifier = Modifier.fillMaxWidth(),
                    placeholder = { AppText("替换文本") }, singleLine = true)
              }
              TextButton({ regexes.removeAt(index) }) {
                androidx.compose.material3.Text("删除")
              }
            }
          }
          // Unlike openings, regex scripts have no cap on how many can be added here.
          TextButton({ regexes.add(RegexDraft()) }) { androidx.compose.material3.Text("添加") }
          AppText("CG 图片（${cgs.size}）  选填",
              style = MaterialTheme.typography.labelMedium)
          AppText("上传一张图片就是一个 CG，可选用途：聊天时发送给用户，或让 AI 自动更换聊天背景。",
              color = colorScheme.outline, style = MaterialTheme.typography.labelSmall)
          AppText("CG用途", style = MaterialTheme.typography.labelMedium)
          // Each CG row gets the shared list, its own index, the image URL builder, pendingCgIndex
          // and the CG picker launcher.
          cgs.forEachIndexed { index, cg ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
                color = colorScheme.surfaceVariant.copy(alpha = 0.3f)) { AppEditorCgItem(cg, index, imageUrl, pendingCgIndex, cgPicker, cgs) }
          }
          TextButton({ cgs.add(CgDraft()) }) { androidx.compose.material3.Text("添加") }
        }
        // Step 4, also shown for any step value outside 1..3
        else -> {
          StepLabel("04  保存与发布")
          AppText("标签管理", style = MaterialTheme.typography.labelMedium)
          OutlinedTextField(tagsText.value, { tagsText.value = it },
              modifier = Modifier.fillMaxWidth(), placeholder = { AppText("标签") },
              singleLine = true)
          // This picker writes modelId, the default play model saved with the work. It is separate
          // from the step 2 creation model.
          if (showDefaultPicker) {
            ModelPickerDialog(models, modelId.value,
                { picked -> modelId.value = picked.id.toString(); showDefaultPicker = false },
                { showDefaultPicker = false }, onTestModel)
          }
          // Null when modelId is blank or names a model that is not in the list.
          val defaultModel = models.firstOrNull { it.id.toString() == modelId.value }
          ModelEntry("默认游玩模型", defaultModel) { showDefaultPicker = true }
          SwitchRow("匿名", "隐藏作品作者的用户名。", anonymous.value, { anonymous.value = it })
          SwitchRow("禁用内置 CSS 的 Mod", "开启后，用户将无法使用带有内置 CSS 的 Mod。",
              disableCss.value, { disableCss.value = it })
          // Tapping anywhere on the row flips discord, and the checkbox sets it directly, so both
          // paths stay in step.
          Row(Modifier.fillMaxWidth().clickable { discord.value = !discord.value }
              .padding(vertical = 4.dp),
              verticalAlignment = Alignment.CenterVertically) {
            Checkbox(discord.value, { discord.value = it })
            Spacer(Modifier.width(6.dp))
            AppText("关注论坛教程教学区和 Discord 教程，与更多创作者交流学习。",
                color = colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)
          }
          // The switch is on only when status is exactly "published". Toggling writes "published"
          // or "draft", so any other status value shows as off and is replaced on the first
          // toggle.
          SwitchRow("发布到探索页", "关闭则先存草稿，只有你自己能看到。",
              status.value == "published", { status.value = if (it) "published" else "draft" })
          Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
              color = colorScheme.surfaceVariant.copy(alpha = 0.3f)) { AppEditorDialogContent(characters, openings, name, intro)() }
          Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
              color = colorScheme.surfaceVariant.copy(alpha = 0.35f)) {}
        }
      }
      Spacer(Modifier.height(8.dp))
    }
    HorizontalDivider()
    Row(Modifier.fillMaxWidth().padding(12.dp), Arrangement.spacedBy(8.dp),
        Alignment.CenterVertically) {
      // There is no back button on step 1.
      if (step.intValue > 1) {
        OutlinedButton({ step.intValue -= 1 }, Modifier.weight(1f)) {
          androidx.compose.material3.Text("上一步")
        }
      }
      // Steps below 4 get "下一步"; otherwise this slot holds the save button.
      if (step.intValue < 4) {
        Button({
          // The when picks the first check that fails. For example, on step 1 with both name and
          // intro blank, only "请填写作品名称" is reported. Step 3 has no checks and always advances.
          val error = when {
            step.intValue == 1 && name.value.isBlank() -> "请填写作品名称"
            step.intValue == 1 && intro.value.isBlank() -> "请填写作品简介"
            // A character counts when its name or its description has text, the same rule the
            // summary card and the save filter use.
            step.intValue == 2 && characters.none {
              it.name.isNotBlank() || it.desc.isNotBlank()
            } -> "请至少添加一个角色"
            else -> ""
          }
          // Writing "" clears any earlier message. The step advances only when no check failed.
          formError.value = error
          if (formError.value.isBlank()) {
            step.intValue += 1
          }
        }, Modifier.weight(1f)) { androidx.compose.material3.Text("下一步") }
      } else {
        Button({
          // Save checks only that the name is not blank. The step 1 and step 2 checks are not
          // rerun here.
          formError.value = if (name.value.isBlank()) "请填写作品名" else ""
          if (formError.value.isBlank()) {
            // Each array drops blank drafts. Characters with both name and description blank are
            // left out. Openings that are blank are left out. Regex scripts with a blank pattern
            // are left out even if they have replacement text. CGs with neither URL nor name are
            // left out.
            val characterArray = buildJsonArray {
              characters.filter { it.name.isNotBlank() || it.desc.isNotBlank() }.forEach {
                addJsonObject { put("name", it.name); put("desc", it.desc) }
              }
            }
            val openingArray = buildJsonArray {
              openings.filter { it.isNotBlank() }.forEach { add(it) }
            }
            val regexArray = buildJsonArray {
              regexes.filter { it.pattern.isNotBlank() }.forEach {
                addJsonObject { put("pattern", it.pattern); put("text", it.text) }
              }
            }
            val cgArray = buildJsonArray {
              cgs.filter { it.url.isNotBlank() || it.name.isNotBlank() }.forEach {
                addJsonObject { put("name", it.name); put("trigger", it.trigger); put("url", it.url) }
              }
            }
            val hero = buildJsonObject {
              put("name", heroName.value)
              put("desc", heroDesc.value)
              put("motivation", heroMotivation.value)
            }
            val world = buildJsonObject {
              put("name", worldName.value)
              put("era", worldEra.value)
              put("conflict", worldConflict.value)
              put("magic", worldMagic.value)
            }
            // Uses fixed trigger, format and map values and an empty categories array, whatever
            // the CG entries contain.
            val cgStyle = buildJsonObject {
              put("trigger", "ai")
              put("format", "or")
              put("map", "chat")
              put("categories", buildJsonArray {})
            }
            // The name is trimmed, author comes from the edited app or is "" for a new one, and a
            // blank category becomes "剧情". persona keeps only characters with a non-blank name, so
            // a description-only character is in "characters" but not in persona. For example,
            // A/"brave" and ""/"x" give persona "A：brave". greeting is the first non-blank opening
            // or "", and plot repeats mainline.
            onSave(mapOf("name" to name.value.trim(),
                "author" to (app?.author ?: ""), "category" to category.value.ifBlank { "剧情" },
                "subtitle" to subtitle.value, "tags" to tagsText.value,
                "intro" to intro.value, "detail" to detail.value,
                "coverUrl" to coverUrl.value, "chatBg" to chatBg.value,
                "mobileBg" to mobileBg.value, "language" to language.value,
                "gender" to gender.value, "characters" to characterArray,
                "hero" to hero, "world" to world,
                "mainline" to mainline.value, "initState" to initState.value,
                "rules" to rules.value, "statusBar" to statusBar.value,
                "openings" to openingArray, "regexes" to regexArray,
                "cgs" to cgArray, "cgStyle" to cgStyle,
                "modelId" to modelId.value, "anonymous" to anonymous.value,
                "disableCssMod" to disableCss.value, "discordOptIn" to discord.value,
                "persona" to characters.filter { it.name.isNotBlank() }
                    .joinToString("\n") { it.name + "：" + it.desc },
                "plot" to mainline.value,
                "greeting" to (openings.firstOrNull { it.isNotBlank() } ?: ""),
                "memory" to "",
                "coverSeed" to coverSeed.intValue,
                "mode" to mode.value, "status" to status.value))
          }
        }, Modifier.weight(1f), enabled = !saving) {
          // The save button is disabled while a save is in progress, so a second tap cannot send
          // another map.
          androidx.compose.material3.Text("保存")
        }
      }
    }
  }
}
