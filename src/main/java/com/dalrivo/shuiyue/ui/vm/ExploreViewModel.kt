/*
 * Holds the explore screen's state as Compose snapshot state and fills it from Repository calls
 * launched on safeScope. loadAll fetches categories, the first feed page, posts and
 * recommendations in parallel, while reloadFeed and loadMore only touch the paged app feed and
 * share feedJob so a new filter cancels a pending reload. toggleFavorite patches matching entries
 * in the three app lists, and drawRandom keeps one random pick. Request failures go to error, and
 * anything escaping that handling goes to ErrorBus.
 */
package com.dalrivo.shuiyue.ui.vm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.data.Category
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.Post
import com.dalrivo.shuiyue.data.Ranking
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.data.SessionStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ExploreViewModel(
    private val repo: Repository,
    private val session: SessionStore,
) : ViewModel() {
    var apps by mutableStateOf<List<AppItem>>(emptyList()); private set
    var rankings by mutableStateOf<List<Ranking>>(emptyList()); private set
    var categories by mutableStateOf<List<Category>>(emptyList()); private set
    var posts by mutableStateOf<List<Post>>(emptyList()); private set

    var selectedRanking by mutableStateOf("recommend"); private set
    /**
     * "全部" means no category filter and is sent to the repository as an empty string.
     */
    var selectedCategory by mutableStateOf("全部"); private set
    var query by mutableStateOf(""); private set
    var loading by mutableStateOf(false); private set
    var refreshing by mutableStateOf(false); private set
    var error by mutableStateOf(""); private set
    /**
     * page and pages are copied from each feed response; loadMore stops once page reaches pages.
     */
    var page by mutableIntStateOf(1); private set
    var pages by mutableIntStateOf(1); private set
    var total by mutableIntStateOf(0); private set

    var recommended by mutableStateOf<List<AppItem>>(emptyList()); private set
    var recommendReason by mutableStateOf(""); private set
    var recommendTags by mutableStateOf<List<String>>(emptyList()); private set
    var spotlight by mutableStateOf<List<AppItem>>(emptyList()); private set
    var randomApp by mutableStateOf<AppItem?>(null); private set
    var randomLoading by mutableStateOf(false); private set
    /**
     * Only reloadFeed and loadMore assign this; loadAll's launch is not tracked here.
     */
    private var feedJob: Job? = null

    init { loadAll() }

    fun loadAll() {
        safeScope.launch {
            // Failures escaping the inner handling are reported through ErrorBus.
            try {
                loading = true; error = ""
                // Inside coroutineScope a failure of categories, apps or posts cancels the sibling
                // requests and lands in the catch below; recommendations are wrapped in
                // runCatching, so their failure only yields null.
                try { coroutineScope {
                    val catD = async { repo.categories() }
                    val appsD = async { repo.apps(selectedRanking, selectedCategory.takeIf { it != "全部" } ?: "", query, page = 1, size = 12) }
                    val postsD = async { repo.posts(8) }
                    val recD = async { runCatching { repo.recommendApps("app", 8, session.preferredTags, session.recentRecommended) }.getOrNull() }
                    val cats = catD.await(); categories = cats.categories
                    val feed = appsD.await(); apps = feed.apps; rankings = feed.rankings; page = feed.page; pages = feed.pages; total = feed.total
                    posts = postsD.await()
                    recD.await()?.let { rec ->
                        recommended = rec.apps
                        // The ids are appended only when the result is non-empty, and the grown
                        // list is passed back on the next recommendApps call.
                        if (rec.apps.isNotEmpty()) session.recentRecommended = session.recentRecommended + rec.apps.map { it.id }
                        recommendReason = rec.reason
                        recommendTags = rec.profile?.topTags ?: emptyList()
                    }
                    // With the "recommend" ranking the spotlight reuses the recommendations;
                    // otherwise it fetches the top 8 of the selected ranking without category or
                    // query, falling back to an empty list on failure.
                    spotlight = if (selectedRanking == "recommend") recommended
                    else runCatching { repo.apps(selectedRanking, "", "", page = 1, size = 8).apps }.getOrElse { emptyList() }
                } } catch (e: Exception) {
                    error = e.message ?: "加载失败"
                } finally { loading = false; refreshing = false }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    fun toggleFavorite(app: AppItem) {
        safeScope.launch {
            // Failures are swallowed, so the lists simply stay as they were.
            runCatching {
                val r = repo.favoriteApp(app.id)
                // A response without an app sets the count to 0.
                val active = r.active; val fav = r.app?.favorites ?: 0L
                // Replaces only the entry with the toggled id, keeping list order and leaving
                // other items untouched.
                fun List<AppItem>.patch() = map { if (it.id == app.id) it.copy(favorites = fav, favorited = active) else it }
                apps = apps.patch(); recommended = recommended.patch(); spotlight = spotlight.patch()
            }
        }
    }

    fun refresh() {
        // The flag is cleared only in loadAll's finally block.
        refreshing = true
        loadAll()
    }

    /**
     * Re-selecting the current ranking returns early, so no refetch happens.
     */
    fun selectRanking(id: String) { if (selectedRanking == id) return; selectedRanking = id; reloadFeed() }
    fun selectCategory(name: String) { if (selectedCategory == name) return; selectedCategory = name; reloadFeed() }
    /**
     * Only stores the text; the feed reloads on submitSearch or clearSearch.
     */
    fun updateQuery(value: String) { query = value }
    fun submitSearch() { reloadFeed() }
    fun clearSearch() { query = ""; reloadFeed() }

    private fun reloadFeed() {
        feedJob?.cancel()
        feedJob = safeScope.launch {
            try {
                // loading is reset only while this job is still active, so a cancelled job cannot
                // clear the flag its replacement set, and cancellation is never shown as an error.
                loading = true; error = ""
                try {
                    val r = repo.apps(selectedRanking, selectedCategory.takeIf { it != "全部" } ?: "", query, page = 1, size = 12)
                    // An empty rankings list in the response keeps the previous one.
                    apps = r.apps; rankings = r.rankings.ifEmpty { rankings }; page = r.page; pages = r.pages; total = r.total
                } catch (e: Exception) { if (e !is CancellationException) error = e.message ?: "加载失败" }
                finally { if (isActive) loading = false }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    fun loadMore() {
        // Skips while any load runs or no pages remain, e.g. on page 3 of 3 nothing is fetched.
        if (loading || page >= pages) return
        // The previous job is not cancelled here, but a later reloadFeed cancels this page fetch.
        feedJob = safeScope.launch {
            try {
                loading = true
                try {
                    val r = repo.apps(selectedRanking, selectedCategory.takeIf { it != "全部" } ?: "", query, page = page + 1, size = 12)
                    // Results are appended; total and rankings keep the values from the first
                    // page.
                    apps = apps + r.apps; page = r.page; pages = r.pages
                } catch (e: Exception) { if (e !is CancellationException) error = e.message ?: "加载失败" }
                finally { if (isActive) loading = false }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    fun drawRandom() {
        safeScope.launch {
            try {
                randomLoading = true
                // Excludes the current pick's id, or 0 when nothing has been drawn yet.
                try { randomApp = repo.randomApp(exclude = randomApp?.id ?: 0L) }
                catch (e: Exception) { error = e.message ?: "抽一个失败" }
                finally { randomLoading = false }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    fun clearRandom() { randomApp = null }
}
