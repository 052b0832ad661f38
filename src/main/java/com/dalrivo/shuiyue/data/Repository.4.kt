package com.dalrivo.shuiyue.data

import android.content.Context
import com.dalrivo.shuiyue.BuildConfig
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

class Repository(private val context: Context) {
    private val api = ApiClient(BuildConfig.API_BASE_URL, context)

    suspend fun commentApp(id: Long, stars: Int, content: String): CommentResponse =
        api.json.decodeFromJsonElement<CommentResponse>(
            api.request("POST", "/api/apps/$id/comment", buildJsonObject {
                put("stars", stars)
                put("content", content)
            }, true)
        )

    /**
     * A blank title, null modelId or false forceNew is left out of the body entirely.
     */
    suspend fun startAppChat(id: Long, title: String = "", modelId: Long? = null, forceNew: Boolean = false): Conversation =
        api.json.decodeFromJsonElement<ConversationResponse>(api.request("POST", "/api/apps/$id/start", buildJsonObject {
            if (title.isNotBlank()) put("title", title)
            if (modelId != null) put("modelId", modelId)
            if (forceNew) put("forceNew", true)
        }, true)).conversation

    suspend fun favoriteApps(): List<AppItem> = api.json.decodeFromJsonElement<FavoritesResponse>(api.request("GET", "/api/apps/favorites", null, true)).apps

    /**
     * This is the only request here made with requireAuth = false.
     */
    suspend fun posts(limit: Int = 6): List<Post> = api.json.decodeFromJsonElement<PostsResponse>(api.request("GET", "/api/posts?limit=$limit", null, requireAuth = false)).posts

    suspend fun myApps(q: String = "", page: Int = 1, size: Int = 30): MyAppsResponse {
        // listOfNotNull drops the q parameter when q is blank, so the defaults give
        // "page=1&size=30". Only q goes through enc; page and size are numbers.
        val params = listOfNotNull(
            q.takeIf { it.isNotBlank() }?.let { "q=${enc(it)}" },
            "page=$page",
            "size=$size",
        ).joinToString("&")
        return api.json.decodeFromJsonElement<MyAppsResponse>(api.request("GET", "/api/my-apps?$params", null, true))
    }

    suspend fun myApp(id: Long): AppItem = api.json.decodeFromJsonElement<AppResponse>(api.request("GET", "/api/my-apps/$id", null, true)).app

    suspend fun saveMyApp(existingId: Long?, fields: Map<String, Any?>): AppItem {
        // Null values are skipped; lists keep only their string items.
        val payload = buildJsonObject {
            // Any type not matched above, including String and Float, is sent as its toString()
            // text; Float is not caught by the Double branch.
            for ((key, value) in fields) when (value) {
                null -> {}
                is Boolean -> put(key, value)
                is Int -> put(key, value)
                is Long -> put(key, value)
                is Double -> put(key, value)
                is JsonElement -> put(key, value)
                is List<*> -> put(key, buildJsonArray { value.filterIsInstance<String>().forEach { add(it) } })
                else -> put(key, value.toString())
            }
        }
        // A null existingId creates the app with POST; otherwise PATCH updates that id with the
        // same payload.
        return if (existingId == null) api.json.decodeFromJsonElement<AppResponse>(api.request("POST", "/api/my-apps", payload, true)).app
        else api.json.decodeFromJsonElement<AppResponse>(api.request("PATCH", "/api/my-apps/$existingId", payload, true)).app
    }

    suspend fun deleteMyApp(id: Long) {
        // The decoded value is discarded.
        api.json.decodeFromJsonElement<OkResponse>(api.request("DELETE", "/api/my-apps/$id", null, true))
    }

}
