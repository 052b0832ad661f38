/*
 * Builds the full-screen work editor for the creator tab and the small form widgets it is made of.
 * AppEditorDialog seeds one remembered state holder from the AppItem being edited, or from
 * defaults for a new work. It then hands every state, image launcher and CreateViewModel callback
 * to AppEditorDialogContent, which draws the form. A picked image goes from a GetContent launcher
 * through vm.uploadImage back into the matching URL state. An AI draft from vm.draft is copied
 * into the text fields once, until draftApplied goes back to false. SelectField and FoldSection
 * keep only their own open flag, while UploadBox, ModelEntry, SwitchRow and CgUsageRow hold no
 * state and report taps through callbacks.
 */
package com.dalrivo.shuiyue.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.data.ModelInfo
import com.dalrivo.shuiyue.ui.components.BlurImage
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.vm.CreateViewModel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Text of [key] in a JSON object ("" when absent or not a primitive). */
private fun JsonElement?.text(key: String): String = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.content.orEmpty()

/**
 * The work editor of the creator tab, full screen: a new work when [app] is null, else [app]'s fields to edit.
 * Holds the form's state, the image pickers (each picked image is uploaded at once) and fills the form
 * from an AI draft when one arrives.
 */
@Composable
internal fun AppEditorDialog(vm: CreateViewModel, app: AppItem?, onDismiss: () -> Unit) {
    // Captured by the picker callbacks below, because vm.uploadImage needs a Context to read the
    // picked Uri.
    val context = LocalContext.current
    // Shorthand for mutableStateOf. It is only called inside the remember block, so each state is
    // created once per app rather than on every recomposition.
    fun <T> state(v: T) = mutableStateOf(v)
    // Keyed on app, so passing a different work rebuilds every field from it, while recompositions
    // for the same work keep what the user typed. The fields live on an anonymous object; its
    // members stay reachable because s is a local val whose type is inferred.
    val s = remember(app) {
        object {
            /**
             * The form step handed to the content. It starts at 1 for both new and existing works.
             */
            val step = mutableIntStateOf(1)
            /**
             * Each image has a stored URL, taken from the work or from a finished upload, and the
             * local Uri of the last pick. UploadBox shows the Uri only while the URL is still
             * blank.
             */
            val coverUrl = state(app?.coverUrl.orEmpty()); val coverLocal = state<Uri?>(null)
            val chatBg = state(app?.chatBg.orEmpty()); val chatBgLocal = state<Uri?>(null)
            val mobileBg = state(app?.mobileBg.orEmpty()); val mobileBgLocal = state<Uri?>(null)
            val name = state(app?.name.orEmpty()); val intro = state(app?.intro.orEmpty()); val detail = state(app?.detail.orEmpty())
            // At least one character row: its row can't be removed while it is the only one.
            val characters = (app?.characters?.map { CharacterDraft(it.name, it.desc) }.orEmpty().ifEmpty { listOf(CharacterDraft()) }).toMutableStateList()
            /**
             * Openings are plain strings, copied into an observable list so that adding or
             * removing one recomposes the form.
             */
            val openings = app?.openings.orEmpty().toMutableStateList()
            /**
             * Regex rules arrive as JSON. Each becomes a RegexDraft read from its "pattern" and
             * "text" keys, and a missing or non-primitive key becomes "".
             */
            val regexes = app?.regexes.orEmpty().map { RegexDraft(it.text("pattern"), it.text("text")) }.toMutableStateList()
            val cgs = app?.cgs.orEmpty().map { CgDraft(it.name, it.trigger, it.url) }.toMutableStateList()
            /**
             * Tags are edited as one comma-joined string, so ["古风","悬疑"] shows as "古风,悬疑".
             */
            val tagsText = state(app?.tags.orEmpty().joinToString(","))
            val modelId = state(app?.modelId.orEmpty())
            /**
             * For a new work both switches start off.
             */
            val anonymous = state(app?.anonymous ?: false); val disableCss = state(app?.disableCssMod ?: false)
            /**
             * Unlike the other switches, the discord opt-in defaults to on when the work has no
             * value.
             */
            val discord = state(app?.discordOptIn ?: true)
            /**
             * A new work starts with status "draft".
             */
            val status = state(app?.status ?: "draft")
            /**
             * These three are never read from the work, so they start empty or false each time the
             * holder is rebuilt. draftApplied is the guard that the draft effect below checks.
             */
            val formError = state(""); val brief = state(""); val draftApplied = state(false)
            val language = state(app?.language.orEmpty()); val gender = state(app?.gender.orEmpty())
            /**
             * hero and world are JSON on the work. text() returns "" when they are null or not an
             * object, so a work without them opens with empty hero and world fields.
             */
            val heroName = state(app?.hero.text("name")); val heroDesc = state(app?.hero.text("desc"))
            val heroMotivation = state(app?.hero.text("motivation"))
            val worldName = state(app?.world.text("name")); val worldEra = state(app?.world.text("era"))
            val worldConflict = state(app?.world.text("conflict")); val worldMagic = state(app?.world.text("magic"))
            val mainline = state(app?.mainline.orEmpty()); val initState = state(app?.initState.orEmpty())
            val rules = state(app?.rules.orEmpty()); val statusBar = state(app?.statusBar.orEmpty())
            /**
             * The CG row that the next cgPicker result belongs to. -1 matches no index, so a
             * result arriving then is dropped.
             */
            val pendingCgIndex = mutableIntStateOf(-1)
            val category = state(app?.category ?: "剧情"); val subtitle = state(app?.subtitle.orEmpty())
            /**
             * A new work gets cover seed 0 and mode "story".
             */
            val coverSeed = mutableIntStateOf(app?.coverSeed ?: 0); val mode = state(app?.mode ?: "story")
        }
    }
    // Builds a picker result handler for one image slot. A null Uri, which the picker returns when
    // cancelled, changes nothing. Otherwise the local preview is set at once, and the URL state is
    // replaced when vm.uploadImage calls back with the uploaded address.
    fun picker(local: MutableState<Uri?>, url: MutableState<String>) = { uri: Uri? ->
        if (uri != null) { local.value = uri; vm.uploadImage(context, uri) { url.value = it } }
    }
    // Each slot has its own launcher so that a result lands in the right pair of states. All use
    // GetContent, which returns a single Uri or null.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), picker(s.coverLocal, s.coverUrl))
    val bgPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), picker(s.chatBgLocal, s.chatBg))
    val mobilePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), picker(s.mobileBgLocal, s.mobileBg))
    // CG rows share one launcher, so the target row comes from pendingCgIndex, read when the
    // result arrives.
    val cgPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val i = s.pendingCgIndex.intValue
        // The index is checked again inside the upload callback because the list can shrink while
        // the upload runs. copy(url = url) replaces only the image, keeping the row's name and
        // trigger, and assigning the element back to the SnapshotStateList is what triggers
        // recomposition.
        if (uri != null && i in s.cgs.indices) vm.uploadImage(context, uri) { url -> if (i in s.cgs.indices) s.cgs[i] = s.cgs[i].copy(url = url) }
    }
    // A draft fills the fields it carries, once; clearing it lets the next one fill them again.
    val draft = vm.draft
    // Restarts whenever vm.draft becomes a different object. Once draftApplied is true, any
    // further drafts are skipped.
    LaunchedEffect(draft) {
        // With no draft there is nothing to copy. If the draft was already applied, running again
        // would overwrite the user's later edits.
        if (draft == null || s.draftApplied.value) return@LaunchedEffect
        // Copies one key only when its text is not blank, so a missing or blank key keeps what is
        // already in the field. For example, {"name":"  "} leaves name unchanged. from defaults to
        // the whole draft; hero and world pass their own object.
        fun put(key: String, into: MutableState<String>, from: JsonElement? = draft) = from.text(key).takeIf { it.isNotBlank() }?.let { into.value = it }
        put("name", s.name); put("intro", s.intro); put("detail", s.detail); put("subtitle", s.subtitle); put("category", s.category)
        put("mainline", s.mainline); put("initState", s.initState); put("rules", s.rules); put("statusBar", s.statusBar)
        // An array of tags is joined from its primitive entries and anything else is dropped, so
        // ["a",1,{}] becomes "a,1". A single primitive is taken as is, and any other shape leaves
        // the tags alone. The two lists below are replaced only by a non-empty array, cut to 10
        // characters and 40 openings.
        when (val tags = draft["tags"]) {
            is JsonArray -> s.tagsText.value = tags.mapNotNull { (it as? JsonPrimitive)?.content }.joinToString(",")
            is JsonPrimitive -> s.tagsText.value = tags.content
            else -> {}
        }
        (draft["characters"] as? JsonArray)?.map { CharacterDraft(it.text("name"), it.text("desc")) }?.takeIf { it.isNotEmpty() }
            ?.let { s.characters.clear(); s.characters.addAll(it.take(10)) }
        (draft["openings"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }?.takeIf { it.isNotEmpty() }
            ?.let { s.openings.clear(); s.openings.addAll(it.take(40)) }
        // Either may be absent or not an object. text() then yields "", so put leaves those fields
        // unchanged.
        val hero = draft["hero"]; val world = draft["world"]
        put("name", s.heroName, hero); put("desc", s.heroDesc, hero); put("motivation", s.heroMotivation, hero)
        put("name", s.worldName, world); put("era", s.worldEra, world); put("conflict", s.worldConflict, world); put("magic", s.worldMagic, world)
        // Set only after every field is copied. From here on a new draft object is ignored until
        // draftApplied is reset to false.
        s.draftApplied.value = true
    }
    // The screen's banner is hidden under the editor, so a failed save, upload or draft shows in the form.
    LaunchedEffect(vm.error) { if (vm.error.isNotBlank()) s.formError.value = vm.error }
    // Used for the back gesture, the close button and a successful save alike. It clears the draft
    // and the error first, so reopening the editor finds no stale draft to apply and no old error
    // to show.
    val close = { vm.clearDraft(); vm.clearError(); onDismiss() }
    // usePlatformDefaultWidth = false lifts the dialog's width limit, so the Surface below can
    // fill the screen.
    Dialog(close, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            // The arguments are positional and must stay in the order of AppEditorDialogContent's
            // parameters. A new work passes 0L as its id but null to vm.save, which is then
            // expected to create rather than update. save closes the editor only through its
            // completion callback.
            AppEditorDialogContent(
                app, close, s.step, vm.uploadingImage, vm::imageUrl, imagePicker, s.coverUrl, s.coverLocal,
                bgPicker, s.chatBg, s.chatBgLocal, mobilePicker, s.mobileBg, s.mobileBgLocal, s.name, s.intro, s.detail,
                app?.id ?: 0L, vm.models, vm.draftLoading, vm::generateDraft, vm.draftCost, vm::testModel, draft,
                vm::clearDraft, s.characters, s.openings, s.regexes, s.cgs, s.tagsText, s.modelId, s.anonymous,
                s.disableCss, s.discord, s.status, s.formError, s.language, s.gender, s.brief, s.draftApplied,
                s.heroName, s.heroDesc, s.heroMotivation, s.worldName, s.worldEra, s.worldConflict, s.worldMagic,
                s.mainline, s.initState, s.rules, s.statusBar, s.pendingCgIndex, cgPicker, vm.saving,
                { fields -> vm.save(app?.id, fields) { close() } }, s.category, s.subtitle, s.coverSeed, s.mode,
            )
        }
    }
}

/** A step's heading. */
@Composable
internal fun StepLabel(text: String) {
    Text(text, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
}

/** An image slot of [aspectRatio]: the uploaded image (or the picked one while it uploads), else [hint]; a tap picks. */
@Composable
internal fun UploadBox(
    url: String, aspectRatio: Float, hint: String, uploading: Boolean, imageUrl: (String) -> String,
    local: Uri?, onPick: () -> Unit, onClear: () -> Unit,
) {
    // The whole slot is the tap target for picking, whether it holds an image or only the hint.
    Surface(
        Modifier.fillMaxWidth().aspectRatio(aspectRatio).clickable(onClick = onPick),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The uploaded URL wins over the local pick, so the preview switches to the stored
            // image as soon as the upload callback fills url.
            if (url.isNotBlank() || local != null) {
                // imageUrl turns the stored value into an address that BlurImage can load, while
                // the local Uri is passed straight through.
                BlurImage(if (url.isNotBlank()) imageUrl(url) else local, hint, Modifier.fillMaxSize(), showPulse = false)
                // The nested button handles its own tap, so removing an image does not also open
                // the picker underneath.
                TextButton(onClear, Modifier.align(Alignment.TopEnd)) { Text("移除") }
            } else {
                Text(hint, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
            }
            // Drawn last in the Box, so the spinner sits over the image or the hint while an
            // upload runs.
            if (uploading) CircularProgressIndicator()
        }
    }
}

/** A labelled choice among [options], listed under the field when it is tapped; [required] marks the label with "*". */
@Composable
internal fun SelectField(
    label: String, value: String, placeholder: String, options: List<String>, modifier: Modifier,
    required: Boolean, onSelect: (String) -> Unit,
) {
    // Remembered without a key, so whether the list is open survives value changes and resets only
    // when the field leaves composition.
    val open = remember { mutableStateOf(false) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(if (required) "$label *" else label, style = MaterialTheme.typography.labelMedium)
        // Tapping the field toggles the list, so a second tap closes it without choosing.
        Surface(Modifier.fillMaxWidth().clickable { open.value = !open.value }, shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)) {
            // A blank value shows the placeholder in the outline colour, which tells it apart from
            // a real choice.
            Text(value.ifBlank { placeholder }, Modifier.padding(12.dp),
                color = if (value.isBlank()) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.onSurface)
        }
        // The options open below the field; picking one closes them.
        if (open.value) options.forEach {
            // onSelect receives the option text itself, so value must match one of options exactly
            // for the chosen text to appear.
            Text(it, Modifier.fillMaxWidth().clickable { onSelect(it); open.value = false }.padding(horizontal = 12.dp, vertical = 8.dp))
        }
    }
}

/** A model slot: [label] and the chosen model's name (the default when none); a tap opens the picker. */
@Composable
internal fun ModelEntry(label: String, model: ModelInfo?, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
            // A null model falls back to the label "默认模型"; no model id is chosen here.
            Text(model?.name ?: "默认模型", color = MaterialTheme.colorScheme.primary)
        }
    }
}

/** A section that opens and closes on its title; [badge] shows beside the title, and a section not [required] says 选填. */
@Composable
internal fun FoldSection(
    title: String, initiallyOpen: Boolean = false, badge: String? = null, required: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // initiallyOpen is read only on the first composition; later changes to it are ignored.
    val open = remember { mutableStateOf(initiallyOpen) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth().clickable { open.value = !open.value }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            if (badge != null) Text(badge, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
            if (!required) Text("选填", Modifier.padding(start = 6.dp), color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
            Text(if (open.value) "▲" else "▼", Modifier.padding(start = 6.dp), color = MaterialTheme.colorScheme.outline)
        }
        // A closed section composes nothing, so any state its content remembers is dropped when it
        // folds and rebuilt when it reopens.
        if (open.value) content()
    }
}

/** A setting with its explanation and a switch; the whole row toggles it. */
@Composable
internal fun SwitchRow(title: String, description: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable on the whole row calls onCheckedChange with the negated value and gives the row
    // switch semantics for accessibility.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onCheckedChange), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            Text(description, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
        }
        // A null onCheckedChange makes the Switch display-only, so a tap on it reaches the row
        // once instead of toggling twice.
        Switch(checked, null)
    }
}

/** One of a CG's two uses, as a radio choice. */
@Composable
internal fun CgUsageRow(text: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        // The radio and the row both call onClick, so a tap on either the circle or the text
        // selects this use.
        RadioButton(selected, onClick)
        Text(text, style = MaterialTheme.typography.labelSmall)
    }
}

/** Edits the character at [i] of [characters]. */
@Composable
internal fun CharacterDraftEditor(c: CharacterDraft, characters: SnapshotStateList<CharacterDraft>, i: Int) {
    // AppEditorCharacterRow returns a composable built from the row, its index and three slot
    // labels (delete, name, persona), and the trailing () composes it immediately.
    AppEditorCharacterRow(c, characters, i, { Text("删除") }, { Text("角色名") }, { Text("人物设定") })()
}
