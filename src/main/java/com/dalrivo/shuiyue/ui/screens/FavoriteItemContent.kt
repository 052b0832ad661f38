/*
 * Renders one row of a favorites list by index: it looks up the item, builds open and remove
 * callbacks, and passes them to FavRow. Removal runs on the given scope and edits the shared all
 * state, so every reader of that list sees the row disappear.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.data.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class FavoriteItemContent(
    private val items: List<AppItem>,
    private val onOpenApp: (Long) -> Unit,
    private val scope: CoroutineScope,
    private val repo: Repository,
    private val all: MutableState<List<AppItem>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be below items.size, or this throws IndexOutOfBoundsException.
        val item = items[index]
        // Keyed on onOpenApp and item, so FavRow gets the same lambda across recompositions until
        // one of them changes.
        val onOpen = remember(onOpenApp, item) { { onOpenApp(item.id) } }
        // Toggles the favorite on the server, then drops the item from the local list; failures are ignored.
        val onRemove: () -> Unit = remember(scope, repo, item) {
            {
                scope.launch {
                    try {
                        withContext(Dispatchers.IO) { repo.favoriteApp(item.id) }
                        // This runs only after favoriteApp returns without throwing, back in the
                        // scope's context; it reads all.value at that moment and drops every entry
                        // with this id.
                        all.value = all.value.filter { it.id != item.id }
                    } catch (_: Exception) { }
                }
            }
        }
        FavRow(item, onOpen, onRemove)
    }
}
