/*
 * SessionStore persists the server node list, the selected node, the login token, the user and
 * reading, notification and filter preferences in one private SharedPreferences file. The user,
 * nodes and selected id are each held in a StateFlow that is seeded from storage at construction
 * and written back on every change. All node edits pass through saveNodes and selectNode. Together
 * they keep the selected id pointing at a listed node and make ImageHost follow the selected
 * node's url. Property initializers run in declaration order, so prefs and json must stay above
 * the flows that read them.
 */
package com.dalrivo.shuiyue.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** 本地持久化：服务器节点列表、当前节点、登录 token、用户及各项偏好。 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("dalrivo.session", Context.MODE_PRIVATE)
    /**
     * Unknown keys are ignored, so stored JSON carrying fields that User or NodeConfig do not
     * declare still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * loadUser runs during construction, so it depends on prefs and json above being initialized
     * first.
     */
    private val _user = MutableStateFlow(loadUser())
    val user: StateFlow<User?> = _user.asStateFlow()

    private val _nodes = MutableStateFlow(loadNodes())
    val nodes: StateFlow<List<NodeConfig>> = _nodes.asStateFlow()

    /**
     * The stored id may name a node that loadNodes filtered out; selectedNode falls back in that
     * case rather than failing.
     */
    private val _selectedNodeId = MutableStateFlow(
        prefs.getString("selected_node_id", DEFAULT_NODES.first().id) ?: DEFAULT_NODES.first().id
    )
    val selectedNodeId: StateFlow<String> = _selectedNodeId.asStateFlow()

    /**
     * selectedNode is a getter with no backing field, so it can be read here even though it is
     * declared below.
     */
    init {
        // 图床跟随当前节点
        ImageHost.followNode(selectedNode.url)
    }

    /**
     * The lookup falls back in three steps. For example, a stored id "direct" that loadNodes
     * dropped resolves to the first listed node, and the default node is used only if the list is
     * empty.
     */
    val selectedNode: NodeConfig
        get() = _nodes.value.firstOrNull { it.id == _selectedNodeId.value }
            ?: _nodes.value.firstOrNull()
            ?: DEFAULT_NODES.first()

    var baseUrl: String
        get() = selectedNode.url
        set(value) {
            val url = normalizeBaseUrl(value)
            val match = _nodes.value.firstOrNull { it.url == url }
            if (match != null) selectNode(match.id)
            else {
                val added = NodeConfig("custom-${System.currentTimeMillis()}", "自定义节点", url)
                saveNodes(_nodes.value + added)
                selectNode(added.id)
            }
        }

    /** 是否自动选择节点（默认开启）。 */
    var autoSelectNode: Boolean
        get() = prefs.getBoolean("auto_select_node", true)
        set(value) { prefs.edit().putBoolean("auto_select_node", value).apply() }

    /**
     * The token is written with commit, which is synchronous, while most other settings use
     * asynchronous apply.
     */
    var token: String
        get() = prefs.getString("token", "").orEmpty()
        set(value) { prefs.edit().putString("token", value).commit() }

    var themeMode: String
        get() = prefs.getString("theme_mode", "system") ?: "system"
        set(value) { prefs.edit().putString("theme_mode", value).apply() }

    /** 阅读字号倍率（0.85–1.3）。 */
    var fontScale: Float
        get() = prefs.getFloat("font_scale", 1.0f)
        set(value) { prefs.edit().putFloat("font_scale", value.coerceIn(0.85f, 1.3f)).apply() }

    /** 阅读内容宽度倍率（0.75–1.0，默认全宽）。 */
    var contentWidth: Float
        get() = prefs.getFloat("content_width", 1.0f)
        set(value) { prefs.edit().putFloat("content_width", value.coerceIn(0.75f, 1.0f)).apply() }

    /** 阅读行距倍率（0.9–1.4）。 */
    var lineSpacing: Float
        get() = prefs.getFloat("line_spacing", 1.0f)
        set(value) { prefs.edit().putFloat("line_spacing", value.coerceIn(0.9f, 1.4f)).apply() }

    /**
     * Values are stored comma-joined and are trimmed with blanks dropped on read, so an entry that
     * itself contains a comma comes back as separate entries.
     */
    var blockedTags: Set<String>
        get() = prefs.getString("pref_blocked_tags", "").orEmpty().split(",").map { it.trim() }.filter { it.isNotBlank() }.toSet()
        set(value) { prefs.edit().putString("pref_blocked_tags", value.joinToString(",")).apply() }

    /**
     * This works like blockedTags but keeps order and duplicates as a List.
     */
    var blockedWords: List<String>
        get() = prefs.getString("pref_blocked_words", "").orEmpty().split(",").map { it.trim() }.filter { it.isNotBlank() }
        set(value) { prefs.edit().putString("pref_blocked_words", value.joinToString(",")).apply() }

    /**
     * Only the setter pushes the resolved language into L10n; reading the value does not touch
     * L10n.
     */
    var languageMode: String
        get() = prefs.getString("pref_language", "system") ?: "system"
        set(value) { prefs.edit().putString("pref_language", value).apply(); L10n.language = L10n.resolve(value) }

    var aiTranslate: Boolean
        get() = prefs.getBoolean("pref_ai_translate", false)
        set(value) { prefs.edit().putBoolean("pref_ai_translate", value).apply(); L10n.aiTranslate = value }

    /**
     * Login state depends only on a non-blank token, not on whether a user is stored.
     */
    val isLoggedIn: Boolean get() = token.isNotBlank()

    var preferredTags: Set<String>
        get() = prefs.getString("pref_prefer_tags", "").orEmpty().split(",").map { it.trim() }.filter { it.isNotBlank() }.toSet()
        set(value) { prefs.edit().putString("pref_prefer_tags", value.joinToString(",")).apply() }

    /** 最近推荐过的 id（最多保留 40 条）。 */
    var recentRecommended: List<Long>
        get() = prefs.getString("pref_recent_rec", "").orEmpty().split(",").mapNotNull { it.trim().toLongOrNull() }
        set(value) { prefs.edit().putString("pref_recent_rec", value.takeLast(40).joinToString(",")).apply() }

    var genderPreference: String
        get() = prefs.getString("pref_gender", "all") ?: "all"
        set(value) { prefs.edit().putString("pref_gender", value).apply() }

    var noImageMode: Boolean
        get() = prefs.getBoolean("pref_no_image", false)
        set(value) { prefs.edit().putBoolean("pref_no_image", value).apply() }

    var autoScroll: Boolean
        get() = prefs.getBoolean("pref_auto_scroll", true)
        set(value) { prefs.edit().putBoolean("pref_auto_scroll", value).apply() }

    var commentNotify: Boolean
        get() = prefs.getBoolean("pref_comment_notify", true)
        set(value) { prefs.edit().putBoolean("pref_comment_notify", value).apply() }

    var checkinReminder: Boolean
        get() = prefs.getBoolean("pref_checkin_reminder", true)
        set(value) { prefs.edit().putBoolean("pref_checkin_reminder", value).apply() }

    var notifyEnabled: Boolean
        get() = prefs.getBoolean("pref_notify_enabled", true)
        set(value) { prefs.edit().putBoolean("pref_notify_enabled", value).apply() }

    /** 是否保持通知常驻。 */
    var keepNotificationVisible: Boolean
        get() = prefs.getBoolean("pref_keep_notify_visible", false)
        set(value) { prefs.edit().putBoolean("pref_keep_notify_visible", value).apply() }

    /** 上次通知拉取时间（默认 0）。 */
    var notifyLastAt: Long
        get() = prefs.getLong("pref_notify_last_at", 0L)
        set(v) { prefs.edit().putLong("pref_notify_last_at", v).apply() }

    /** 是否开启音乐播放 */
    var musicEnabled: Boolean
        get() = prefs.getBoolean("pref_music", false)
        set(value) { prefs.edit().putBoolean("pref_music", value).apply() }

    /** 音乐曲目链接，按行存储 */
    var musicTracks: List<String>
        get() = prefs.getString("pref_music_tracks", "").orEmpty().split("\n").map { it.trim() }.filter { it.isNotBlank() }
        set(value) { prefs.edit().putString("pref_music_tracks", value.joinToString("\n")).apply() }

    /** 聊天字号倍率（0.85–1.35） */
    var chatFontScale: Float
        get() = prefs.getFloat("pref_chat_font", 1.0f)
        set(value) { prefs.edit().putFloat("pref_chat_font", value.coerceIn(0.85f, 1.35f)).apply() }

    /** 是否显示旁白 */
    var showNarration: Boolean
        get() = prefs.getBoolean("show_narration", true)
        set(value) { prefs.edit().putBoolean("show_narration", value).apply() }

    /** 上次的服务器站点 */
    var lastServerSite: String
        get() = prefs.getString("last_site", "").orEmpty()
        set(value) { prefs.edit().putString("last_site", value).apply() }

    /**
     * Unknown ids are ignored. This method is also called from saveNodes whenever the current
     * selection disappears from the list.
     */
    fun selectNode(id: String) {
        if (_nodes.value.none { it.id == id }) return
        _selectedNodeId.value = id
        prefs.edit().putString("selected_node_id", id).apply()
        ImageHost.followNode(selectedNode.url) // 图床跟随节点
    }

    /**
     * The new node is added but not selected. A blank name gets the default label and the url is
     * normalized.
     */
    fun addNode(name: String, url: String): NodeConfig {
        val node = NodeConfig(
            id = "node-${System.currentTimeMillis()}",
            name = name.ifBlank { "新节点" },
            url = normalizeBaseUrl(url),
        )
        saveNodes(_nodes.value + node)
        return node
    }

    fun updateNode(node: NodeConfig) {
        val normalized = node.copy(url = normalizeBaseUrl(node.url))
        // Nodes are matched by id. An id not in the list leaves it unchanged, though it is still
        // re-saved.
        saveNodes(_nodes.value.map { if (it.id == normalized.id) normalized else it })
        // ImageHost is refreshed only when the edited node is the selected one.
        if (_selectedNodeId.value == normalized.id) ImageHost.followNode(selectedNode.url) // 图床跟随节点
    }

    fun removeNode(id: String) {
        val target = _nodes.value.firstOrNull { it.id == id } ?: return
        // Builtin nodes cannot be removed, and neither can the last remaining node.
        if (target.builtin) return
        val rest = _nodes.value.filter { it.id != id }
        if (rest.isEmpty()) return
        saveNodes(rest)
        if (_selectedNodeId.value == id) selectNode(rest.first().id)
    }

    fun saveNodes(list: List<NodeConfig>) {
        // Ignoring an empty list keeps at least one node in the flow, so selectedNode always has
        // something to resolve to.
        if (list.isEmpty()) return
        _nodes.value = list
        prefs.edit().putString("nodes_json", json.encodeToString(ListSerializer(NodeConfig.serializer()), list)).apply()
        // If the selected node is gone, selection moves to the first node, which also persists the
        // id and updates ImageHost.
        if (list.none { it.id == _selectedNodeId.value }) selectNode(list.first().id)
    }

    fun saveAuth(token: String, user: User?) {
        _user.value = user
        // Here apply is Kotlin's scope function, not Editor.apply. The token and user_json are
        // written in one editor, and the explicit commit() inside the block stores them
        // synchronously.
        prefs.edit().putString("token", token).apply {
            if (user != null) putString("user_json", json.encodeToString(User.serializer(), user))
            else putString("user_json", "")
            // 登录态用 commit 同步落盘
            commit()
        }
    }

    fun updateUser(user: User?) {
        _user.value = user
        // Only the user is replaced; the token is left as it is, and the write is asynchronous.
        prefs.edit().putString("user_json", user?.let { json.encodeToString(User.serializer(), it) } ?: "").apply()
    }

    fun clearAuth() {
        _user.value = null
        // With both keys removed, the token reads back as "" and isLoggedIn becomes false.
        prefs.edit().remove("token").remove("user_json").commit() // 登出同样立即落盘
    }

    private fun loadUser(): User? =
        prefs.getString("user_json", "")?.takeIf { it.isNotBlank() }?.let {
            // Undecodable JSON yields null instead of throwing, so a corrupt entry behaves like
            // being logged out of the user profile.
            runCatching { json.decodeFromString(User.serializer(), it) }.getOrNull()
        }

    private fun loadNodes(): List<NodeConfig> {
        val parsed = prefs.getString("nodes_json", "")?.takeIf { it.isNotBlank() }?.let {
            // Corrupt or missing JSON becomes an empty list, which the fallback below replaces
            // with the defaults.
            runCatching { json.decodeFromString(ListSerializer(NodeConfig.serializer()), it) }.getOrNull().orEmpty()
        }.orEmpty()
        // 过滤无效节点：direct/local 占位以及直接使用 IP 地址的节点。
        val ipRe = Regex("""^https?://\d{1,3}(\.\d{1,3}){3}(:\d+)?/?$""")
        val cleaned = parsed.filter { it.id != "direct" && it.id != "local" && !ipRe.matches(it.url.trim()) }
        // If every stored node is filtered out, the built-in defaults are used, so the list is
        // never empty.
        return cleaned.ifEmpty { DEFAULT_NODES }
    }

    companion object {
        /**
         * These nodes are marked builtin, so removeNode refuses them. The first one is also the
         * fallback for both the selection and empty urls.
         */
        val DEFAULT_NODES = listOf(
            NodeConfig("aihh-main", "www.node.example（主接口）", "https://www.node.example", true),
            NodeConfig("aihh-backup", "web.node.example（备用接口）", "https://web.node.example", true),
        )

        fun normalizeBaseUrl(raw: String): String {
            val trimmed = raw.trim().ifEmpty { DEFAULT_NODES.first().url }
            return (if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed else "http://$trimmed").trimEnd('/')
        }
    }
}
