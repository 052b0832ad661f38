/*
 * Item content for a lazy list of character cards. For each index it reads the card from items,
 * builds edit and delete callbacks that write that card into the editing or deleteTarget state,
 * and renders CharacterRow with them. Both MutableState objects come from the caller and are only
 * written here. Callbacks are remembered per card, so they are reused across recomposition and
 * rebuilt when the card changes.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dalrivo.shuiyue.data.CharacterCard

internal class CharacterItemContent(
    private val items: List<*>,
    private val editing: MutableState<CharacterCard?>,
    private val deleteTarget: MutableState<CharacterCard?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changedBits: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirtyBits = changedBits
        // When the caller gave no information about scope (bits 1 and 2 clear), asks the composer
        // whether scope changed and records 4 if it did or 2 if it did not.
        if ((changedBits and 6) == 0) {
            dirtyBits =
                changedBits or (if (composer.changed(scope)) 4 else 2)
        }
        // Same for index in bits 4 and 5: 32 when it changed, 16 when it did not.
        if ((changedBits and 48) == 0) {
            dirtyBits = dirtyBits or (if (composer.changed(index)) 32 else 16)
        }
        // 147 masks bits 0, 1, 4 and 7, and skipping needs 146: scope and index unchanged, bit 7
        // set and bit 0 clear. Example: changedBits = 128 with nothing changed gives 146 and
        // skips; a new index gives 162, which masks to 130, so the row renders.
        if ((dirtyBits and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321, dirtyBits, -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // Every element reached through index must be a CharacterCard, otherwise this cast throws.
        val card = items[index] as CharacterCard
        composer.startReplaceGroup(-1052228703)
        // Each remembered callback sits in its own group because remembered values are read by
        // position; moving or removing one would hand back the other group's stored lambda.
        composer.startReplaceGroup(-588129612)
        val editChanged =
            composer.changed(card)
        var rememberedEdit = composer.rememberedValue()
        // Rebuilt when the card differs from the last composition or nothing is stored yet, so the
        // callback never writes a stale card.
        if (editChanged || rememberedEdit == Composer.Empty) {
            rememberedEdit = {
                editing.value = card
            }
            composer.updateRememberedValue(rememberedEdit)
        }
        val onEdit = rememberedEdit as Function0<Unit>
        composer.endReplaceGroup()
        composer.startReplaceGroup(-588127815)
        val deleteChanged = composer.changed(card)
        var rememberedDelete = composer.rememberedValue()
        if (deleteChanged || rememberedDelete == Composer.Empty) {
            rememberedDelete = {
                deleteTarget.value = card
            }
            composer.updateRememberedValue(rememberedDelete)
        }
        val onDelete = rememberedDelete as Function0<Unit>
        composer.endReplaceGroup()
        // Invoked directly in this composer with changed flags 0, so no skip hints reach the row.
        val row: @Composable () -> Unit = { CharacterRow(card, onEdit, onDelete) }
        (row as (Composer, Int) -> Unit).invoke(composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
