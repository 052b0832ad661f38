/*
 * Lists the user's own character cards from CharactersViewModel and drives create, edit and delete
 * through three pieces of local state. creating or editing opens CharacterEditor, and deleteTarget
 * opens a confirmation dialog. The back icon, the add action, each list row and the save label
 * come from stored composable lambdas built once and called by hand with currentComposer. The list
 * and its loading and error flags are read straight from the view model, so a save or delete
 * changes the screen only once the view model updates them.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.dalrivo.shuiyue.data.CharacterCard
import com.dalrivo.shuiyue.ui.components.EmptyState
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.LoadingBox
import com.dalrivo.shuiyue.ui.components.TagPill
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.vm.CharactersViewModel

/**
 * The auto-mirrored arrow flips in right-to-left layouts.
 */
internal fun Mz_Back(): ImageVector = Icons.AutoMirrored.Outlined.ArrowBack

internal fun Mz_Add(): ImageVector = Icons.Outlined.Add

/** 角色卡：自己的角色卡列表，手动新建、编辑、删除（先确认）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CharactersScreen(vm: CharactersViewModel, onBack: () -> Unit) {
    // True while creating a card. It opens the editor with no card.
    val creating = remember { mutableStateOf(false) }
    // The card being edited. Non-null opens the editor with that card's fields.
    val editing = remember { mutableStateOf<CharacterCard?>(null) }
    // The card waiting for delete confirmation. Null means no dialog.
    val deleteTarget = remember { mutableStateOf<CharacterCard?>(null) }
    val cards = vm.characters
    // Rebuilt only when onBack changes, so the icon always calls the current callback.
    val backIcon = remember(onBack) { BackIconContent(onBack) }
    // Holds the creating state object itself, which stays the same, so no key is needed.
    val createAction = remember { CreateButtonAction(creating) }
    // Keyed on the list instance. A new list from the view model rebuilds the row content, so rows
    // never render a stale list.
    val rowContent = remember(cards) { CharacterItemContent(cards, editing, deleteTarget) }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("角色卡") },
            navigationIcon = { backIcon(currentComposer, 0) },
            actions = { createAction.invoke(this, currentComposer, 0) },
        )
        // Hidden while the editor is open because CharacterEditor shows the same vm.error itself,
        // and both would otherwise show it.
        if (vm.error.isNotBlank() && !creating.value && editing.value == null) {
            ErrorBanner(vm.error, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
        when {
            // The spinner shows only while there is nothing to show. A reload with cards already
            // loaded keeps the list on screen.
            vm.loading && cards.isEmpty() -> LoadingBox()
            cards.isEmpty() -> EmptyState("还没有角色卡", "点右上角 + 创建一张", Modifier.fillMaxSize())
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                // Rows are addressed by index into cards, and rowContent draws the row at that
                // index.
                items(cards.size) { index -> rowContent.invoke(this, index, currentComposer, 0) }
            }
        }
    }

    // One editor serves both cases: editing.value is null when creating. Dismissing resets both
    // flags and clears the error so the banner does not reappear on the list.
    if (creating.value || editing.value != null) {
        CharacterEditor(vm, editing.value) { creating.value = false; editing.value = null; vm.clearError() }
    }

    // Confirming asks the view model to delete by id and closes the dialog at once without waiting
    // for the result. Any failure shows in the list's error banner.
    deleteTarget.value?.let { card ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            confirmButton = {
                TextButton(onClick = { vm.delete(card.id); deleteTarget.value = null }) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("取消") } },
            title = { Text("删除角色卡") },
            text = { Text("「${card.name}」删除后无法恢复。") },
        )
    }
}

/** One card in the list: name, gender, persona and tags, with edit and delete. */
@Composable
internal fun CharacterRow(card: CharacterCard, onEdit: () -> Unit, onDelete: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(card.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Gender shows as a tag only when set.
            if (card.gender.isNotBlank()) TagPill(card.gender)
        }
        if (card.persona.isNotBlank()) {
            // The persona is cut to two lines here; the full text is visible only in the editor.
            Text(card.persona, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // Tags are one free-text string and are shown exactly as typed.
        if (card.tags.isNotBlank()) Text(card.tags, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = onEdit) { Text("编辑") }
            TextButton(onClick = onDelete) { Text("删除", color = MaterialTheme.colorScheme.error) }
        }
    }
}

/** Writes a new card ([card] null) or [card]'s five fields; closes once saved. */
@Composable
internal fun CharacterEditor(vm: CharactersViewModel, card: CharacterCard?, onDismiss: () -> Unit) {
    // Each field is keyed on card, so opening a different card resets all five values and
    // reopening the same card keeps them.
    val name = remember(card) { mutableStateOf(card?.name.orEmpty()) }
    val gender = remember(card) { mutableStateOf(card?.gender.orEmpty()) }
    val persona = remember(card) { mutableStateOf(card?.persona.orEmpty()) }
    val greeting = remember(card) { mutableStateOf(card?.greeting.orEmpty()) }
    val tags = remember(card) { mutableStateOf(card?.tags.orEmpty()) }
    // Tapping outside or pressing back calls onDismiss, which closes the editor without saving.
    Dialog(onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp)) {
            // Scrolls, so the multi-line persona and greeting fields stay reachable on small
            // screens.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (card == null) "新建角色卡" else "编辑角色卡", style = MaterialTheme.typography.titleLarge)
                // Errors from vm.save show inside the dialog, since the list's banner is hidden
                // while it is open.
                if (vm.error.isNotBlank()) ErrorBanner(vm.error)
                OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("角色名") }, singleLine = true)
                OutlinedTextField(gender.value, { gender.value = it }, Modifier.fillMaxWidth(), label = { Text("性别") }, singleLine = true)
                OutlinedTextField(persona.value, { persona.value = it }, Modifier.fillMaxWidth(), label = { Text("人设") }, minLines = 3)
                OutlinedTextField(greeting.value, { greeting.value = it }, Modifier.fillMaxWidth(), label = { Text("开场白") }, minLines = 2)
                OutlinedTextField(tags.value, { tags.value = it }, Modifier.fillMaxWidth(), label = { Text("标签") }, singleLine = true)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                    TextButton(onDismiss) { Text("取消") }
                    // Rebuilt when vm.saving flips, so the label reflects the current saving
                    // state.
                    val label = remember(vm.saving) { CharacterEditorSaveLabel(vm.saving) }
                    // A new card sends a null id. onDismiss goes to the view model as the
                    // completion, so the dialog closes only once the save finishes. The button is
                    // disabled while saving to stop a double submit.
                    Button(
                        { vm.save(card?.id, name.value, gender.value, persona.value, greeting.value, tags.value, onDismiss) },
                        enabled = !vm.saving,
                    ) { label(this, currentComposer, 0) }
                }
            }
        }
    }
}
