/*
 * Renders one row of work cards for a lazy list from rows that are already grouped. The caller
 * passes a row index into the list of rows, and each card in that row gets an equal share of the
 * width. Tapping a card passes its app id to the shared open callback.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.data.SocialRepository

internal class OwnProfileWorkRows(
    private val items: List<List<AppItem>>,
    private val repo: SocialRepository,
    private val onOpenApp: (Long) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be within items; an out-of-range index throws.
        val list = items[i]
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            list.forEach { item ->
                WorkCard(item, repo, Modifier.weight(1f), remember(onOpenApp, item) { { onOpenApp(item.id) } })
            }
            // Keep a lone card at half width
            if (list.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
