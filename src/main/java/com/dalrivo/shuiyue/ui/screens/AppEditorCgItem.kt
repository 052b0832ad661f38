/*
 * Renders one editable row for a CG draft: a thumbnail that opens an image picker, two mutually
 * exclusive usage options, and a delete button. Edits are never made on the draft itself; each one
 * writes a changed copy, or a removal, into the shared cgs list at the row's index, and
 * recomposition then shows the new state. The picked image is handled outside this row: the row
 * only records its index in pendingCgIndex and launches the picker, and the code that receives the
 * result reads that index to find the draft.
 */
package com.dalrivo.shuiyue.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.ui.components.BlurImage
import com.dalrivo.shuiyue.ui.components.Text

/**
 * The index must be the draft's current position in cgs, because every write and the removal use
 * it directly.
 */
@Composable
internal fun AppEditorCgItem(draft: CgDraft, index: Int, imageUrl: (String) -> String, pendingCgIndex: MutableIntState, cgPicker: ManagedActivityResultLauncher<String, Uri?>, cgs: SnapshotStateList<CgDraft>) {
    Row(
        modifier = Modifier.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Thumbnail: tapping remembers which CG slot is being edited, then opens the image picker
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surface)
                .clickable {
                    // This has to be set before launching because the picker result carries only a
                    // Uri, not which row asked for it.
                    pendingCgIndex.intValue = index
                    // The string is the MIME filter passed as the launcher's input, so any image
                    // type can be chosen.
                    cgPicker.launch("image/*")
                },
            contentAlignment = Alignment.Center
        ) {
            // A blank url, whether empty or only whitespace, counts as no image; otherwise
            // imageUrl turns the stored value into the address the image loads from.
            if (draft.url.isNotBlank()) {
                BlurImage(imageUrl(draft.url), "CG", Modifier.fillMaxSize(), ContentScale.Crop)
            } else {
                Icon(
                    Icons.Outlined.Add,
                    "\u4e0a\u4f20 CG",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Any trigger other than "bg" counts as chat usage
                CgUsageRow("\u804a\u5929\u65f6 AI \u53d1\u9001\u7ed9\u7528\u6237", draft.trigger != "bg") {
                    // copy changes only trigger and keeps url and all other fields, so switching
                    // usage never drops the chosen image.
                    cgs[index] = draft.copy(trigger = "chat")
                }
                CgUsageRow("\u7528\u4e8e AI \u81ea\u52a8\u66f4\u6362\u804a\u5929\u80cc\u666f", draft.trigger == "bg") {
                    cgs[index] = draft.copy(trigger = "bg")
                }
            }
            // The hint appears under the same blank-url condition as the add icon, so the two
            // always show together.
            if (draft.url.isBlank()) {
                Text(
                    "\u70b9\u51fb\u5de6\u4fa7\u4e0a\u4f20\u56fe\u7247",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // Removing shifts every later draft down by one; for example, after deleting index 1 of
        // three drafts, the former index 2 becomes 1.
        TextButton(onClick = { cgs.removeAt(index) }) {
            Text("\u5220\u9664")
        }
    }
}
