/*
 * Shows the explore page: a search field, category chips, an optional error row with retry, and
 * one lazy grid. The grid holds a "为你推荐" strip, a rank-tab item, and then a loader, an empty item
 * or the work cells. All data and actions go through ExploreViewModel: the screen reads its query,
 * categories, apps, recommendations, loading and error fields, and calls its update, search,
 * category, refresh and loadMore methods. Both lists pass through the session's blocked tags and
 * words before they are shown. Paging is driven by the grid's own layout: a derived flag notices
 * when the end is near, and an effect then asks the view model for more.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.data.SessionStore
import com.dalrivo.shuiyue.ui.components.CoverArt
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.LoadingBox
import com.dalrivo.shuiyue.ui.components.PageHeader
import com.dalrivo.shuiyue.ui.components.SectionHeader
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.vm.ExploreViewModel

/**
 * 探索页：搜索、分类、为你推荐、榜单标签和作品列表（滑到底自动加载下一页）。
 * 列表按偏好设置里的屏蔽标签与屏蔽词过滤。
 */
@Composable
fun ExploreScreen(
    vm: ExploreViewModel,
    session: SessionStore,
    onOpenApp: (Long) -> Unit,
    onOpenUser: (Long) -> Unit,
    onRandom: () -> Unit,
    onOpenDrawer: () -> Unit,
) {
    // One grid state is shared by the near-end check below and the rank-tabs item, so both see the
    // same scroll position.
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // Used only to close the keyboard when the IME search action fires.
    val focusManager = LocalFocusManager.current
    // Blocked tags and words hide a work from the list and from 为你推荐 alike.
    fun unblocked(apps: List<AppItem>): List<AppItem> {
        // A work is kept only if none of its tags is blocked and no blocked word occurs in its
        // name or intro. contains is case-sensitive here, and empty block lists keep everything.
        // For example, a blocked word "猫" hides a work whose intro reads "一只小猫".
        val tags = session.blockedTags
        val words = session.blockedWords
        return apps.filter { app ->
            app.tags.none { it in tags } && words.none { w -> app.name.contains(w) || app.intro.contains(w) }
        }
    }
    // The filter reruns only when the list reference changes. The blocked tags and words are read
    // inside it, so changing them alone leaves the cached result until the list changes.
    val shown = remember(vm.apps) { unblocked(vm.apps) }
    val recommended = remember(vm.recommended) { unblocked(vm.recommended) }
    // Built once per view model, scope and grid state, so grid recompositions reuse the same item
    // instances.
    val rankTabs = remember(vm, scope, gridState) { ExploreRankTabsItem(vm, scope, gridState) }
    val emptyItem = remember(vm) { ExploreEmptyStateItem(vm) }
    // Remembered per callback so the lambda keeps its identity across recompositions; it maps a
    // work to its id, and the next one maps it to its authorId.
    val openApp: (AppItem) -> Unit = remember(onOpenApp) { { onOpenApp(it.id) } }
    val openUser: (AppItem) -> Unit = remember(onOpenUser) { { onOpenUser(it.authorId) } }

    // 滑到倒数第 3 项时加载下一页；loadMore 自己挡住加载中与最后一页。
    val nearEnd by remember {
        // derivedStateOf reports only when the boolean flips, so scrolling frames don't recompose
        // the screen. The count covers every grid item, including the header items. Example: 20
        // items with last visible index 17 gives 17 >= 17, so true. An empty grid gives false, and
        // with nothing visible the last index falls back to 0.
        derivedStateOf {
            val info = gridState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            info.totalItemsCount > 0 && last >= info.totalItemsCount - 3
        }
    }
    // Keying on apps.size as well restarts the effect after each page arrives. So if the end is
    // still in reach once new works are added, another page is requested even though nearEnd did
    // not change.
    LaunchedEffect(nearEnd, vm.apps.size) { if (nearEnd) vm.loadMore() }

    Column(Modifier.fillMaxSize()) {
        PageHeader("探索", onOpenDrawer) {
            IconButton(onClick = onRandom) { Icon(Icons.Outlined.Casino, contentDescription = "随机一部") }
        }
        // The text lives in the view model, and each keystroke goes to updateQuery. The search
        // itself runs only on the IME action.
        OutlinedTextField(
            value = vm.query,
            onValueChange = { vm.updateQuery(it) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            placeholder = { Text("搜索作品") },
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
            trailingIcon = {
                if (vm.query.isNotEmpty()) {
                    IconButton(onClick = { vm.clearSearch() }) { Icon(Icons.Outlined.Close, contentDescription = "清除") }
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus(); vm.submitSearch() }),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        // 服务端的分类里没有"全部"时补在最前，选中它即不按分类过滤。
        val categories = listOf("全部") + vm.categories.map { it.name }.filter { it != "全部" }
        // The row scrolls sideways when the chips overflow. A chip is selected by comparing its
        // name string with selectedCategory.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            categories.forEach { name ->
                FilterChip(
                    selected = vm.selectedCategory == name,
                    onClick = { vm.selectCategory(name) },
                    label = { Text(name) },
                )
            }
        }
        // Retry calls refresh, and the row disappears once error is blank again.
        if (vm.error.isNotBlank()) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                ErrorBanner(vm.error, Modifier.weight(1f))
                TextButton(onClick = { vm.refresh() }) { Text("重试") }
            }
        }
        // Adaptive(360.dp) fits as many columns as allow at least 360dp each, so a narrow screen
        // gets one column.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(360.dp),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // Tested on the filtered list, so the whole section disappears when every
            // recommendation is blocked.
            if (recommended.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(Modifier.padding(top = 8.dp)) {
                        Column(Modifier.padding(horizontal = 16.dp)) { SectionHeader("为你推荐", vm.recommendReason) }
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Items are keyed by id, so ids must be unique within the recommended
                            // list.
                            items(recommended, key = { it.id }) { app ->
                                Column(Modifier.width(104.dp).clickable { onOpenApp(app.id) }) {
                                    CoverArt(app.coverSeed, app.name, Modifier.width(104.dp).height(138.dp), radiusDp = 12.dp, imageUrl = app.coverUrl, thumbPx = 320)
                                    Text(app.name, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                }
            }
            // The rank tabs stay visible whether the list below is loading, empty or filled.
            item(span = { GridItemSpan(maxLineSpan) }) { rankTabs(this) }
            // The full loader appears only while nothing is loaded yet. If works exist but all are
            // blocked, the empty item shows even during loading.
            if (vm.loading && vm.apps.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { LoadingBox() }
            } else if (shown.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { emptyItem(this) }
            } else {
                // The item content and the span each receive the filtered list, and every work
                // takes one cell. No key is passed, so cells are tracked by position.
                val rowContent = ExploreItemContent(shown, vm, openApp, openUser)
                // rowContent is called directly: the class's composable invoke is not reachable
                // through the plain function interface the grid would call it by.
                items(
                    shown.size,
                    null,
                    ExploreItemSpan({ _: LazyGridItemSpanScope, _: AppItem -> GridItemSpan(1) }, shown),
                    ExploreItemContentType(ExploreNoContentType, shown),
                ) { index -> rowContent(this, index) }
                // A bottom bar shows while a further page loads under works that are already
                // listed.
                if (vm.loading) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp))
                    }
                }
            }
        }
    }
}
