/*
 * Loads the user's favourites once from the repository into local state, then filters them by a
 * trimmed keyword. It chooses between a loader, two empty messages and the list. Row content is
 * built by FavoriteItemContent from the filtered items, the open callback, the scope, the
 * repository and the full-list state holder. The filtered list is recomputed on every
 * recomposition from that holder and the keyword.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.ui.components.EmptyState
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.LoadingBox
import com.dalrivo.shuiyue.ui.components.Text

/** 我的收藏：按关键词（名称、作者、简介、标签）过滤，点击打开作品详情，爱心取消收藏。 */
@Composable
fun FavoritesScreen(
    repo: Repository,
    onBack: () -> Unit,
    onOpenApp: (Long) -> Unit,
) {
    // These values are remembered only while the screen stays in composition, so leaving and
    // returning reloads the list.
    val all = remember { mutableStateOf<List<AppItem>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val keyword = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Runs once per composition entry. loading is cleared in finally, so it ends on success and on
    // failure alike.
    LaunchedEffect(Unit) {
        try {
            all.value = repo.favoriteApps()
        } catch (e: Exception) {
            // A null exception message becomes "加载失败".
            error.value = e.message ?: "加载失败"
        } finally {
            loading.value = false
        }
    }

    // Trimming means a keyword of only spaces shows every favourite.
    val k = keyword.value.trim()
    // Matching ignores case across name, author, intro and every tag. For example, "ab" matches a
    // tag "LAB".
    val items = if (k.isEmpty()) all.value else all.value.filter { app ->
        app.name.contains(k, true) || app.author.contains(k, true) || app.intro.contains(k, true) || app.tags.any { it.contains(k, true) }
    }
    // all is not a key, but it is the same remembered state object on every recomposition.
    val rowContent = remember(items, onOpenApp, scope, repo) { FavoriteItemContent(items, onOpenApp, scope, repo, all) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            FavoritesBackIcon(onBack)
            Text("我的收藏", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // Counts all favourites, not the filtered ones.
            Text("${all.value.size} 部", Modifier.padding(end = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        OutlinedTextField(
            value = keyword.value,
            onValueChange = { keyword.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            placeholder = { Text("搜索收藏") },
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
            trailingIcon = { FavoritesClearIcon(keyword) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        if (error.value.isNotBlank()) ErrorBanner(error.value, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        // Order matters: an empty collection shows "还没有收藏" before any keyword check. After a
        // failed load the list is empty too, so that message shows under the error banner.
        when {
            loading.value -> LoadingBox()
            all.value.isEmpty() -> EmptyState("还没有收藏", "在作品详情里点收藏，就会出现在这里", Modifier.fillMaxSize())
            items.isEmpty() -> EmptyState("没有匹配的收藏", "换个关键词试试", Modifier.fillMaxSize())
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                // No keys are passed, so rows are tracked by position in the filtered list.
                items(items.size) { index -> rowContent(this, index) }
            }
        }
    }
}
