package com.dalrivo.shuiyue.data

import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Repository(private val api: ApiClient) {

  suspend fun models(): ModelsResponse = api.json.decodeFromJsonElement(ModelsResponse.serializer(), api.request("GET", "/api/models", null, true))

  suspend fun recommendApps(
    platform: String = "app",
    limit: Int = 8,
    tags: Collection<String> = emptyList(),
    exclude: Collection<Long> = emptyList(),
  ): RecommendResponse {
    val q = buildString {
      // Platform is appended unencoded, so callers must pass a value that is already query-safe.
      append("/api/apps/recommend?platform=").append(platform).append("&limit=").append(limit)
      // The comma-joined list is encoded as one value, so the separating commas are sent as %2C,
      // and URLEncoder turns spaces into '+'.
      if (tags.isNotEmpty()) append("&tags=").append(URLEncoder.encode(tags.joinToString(","), "UTF-8"))
      if (exclude.isNotEmpty()) append("&exclude=").append(exclude.joinToString(","))
      append("&lang=").append(L10n.effectiveCode())
    }
    return api.json.decodeFromJsonElement(RecommendResponse.serializer(), api.request("GET", q, null, true))
  }

  suspend fun apps(
    ranking: String = "recommend",
    category: String = "",
    q: String = "",
    page: Int = 1,
    size: Int = 12,
  ): AppsResponse {
    val params = mutableListOf<String>()
    params.add("ranking=" + enc(ranking))
    // Blank category or search text is left out entirely rather than sent as an empty value.
    if (category.isNotBlank()) params.add("category=" + enc(category))
    if (q.isNotBlank()) params.add("q=" + enc(q))
    params.add("page=$page")
    params.add("size=$size")
    params.add("lang=" + L10n.effectiveCode())
    // With the defaults this gives "ranking=recommend&page=1&size=12&lang=" plus the effective
    // language code.
    val query = params.joinToString("&")
    return api.json.decodeFromJsonElement(AppsResponse.serializer(), api.request("GET", "/api/apps?$query", null, true))
  }

  suspend fun categories(): CategoriesResponse = api.json.decodeFromJsonElement(CategoriesResponse.serializer(), api.request("GET", "/api/apps/categories", null, false))

  suspend fun app(id: Long): AppItem {
    val res = api.json.decodeFromJsonElement(AppResponse.serializer(), api.request("GET", "/api/apps/$id?lang=" + L10n.effectiveCode(), null, true))
    return res.app
  }

  suspend fun randomApp(exclude: Long = 0L): AppItem {
    // An exclude of zero or below sends no parameter at all, so any app can come back.
    val path = "/api/apps/random" + if (exclude > 0L) "?exclude=$exclude" else ""
    val res = api.json.decodeFromJsonElement(AppResponse.serializer(), api.request("GET", path, null, true))
    return res.app
  }

  suspend fun likeApp(id: Long): LikeResponse = api.json.decodeFromJsonElement(LikeResponse.serializer(), api.request("POST", "/api/apps/$id/like", JsonObject(emptyMap()), true))

  suspend fun favoriteApp(id: Long): LikeResponse = api.json.decodeFromJsonElement(LikeResponse.serializer(), api.request("POST", "/api/apps/$id/favorite", JsonObject(emptyMap()), true))

  suspend fun rateApp(id: Long, value: Int): LikeResponse = api.json.decodeFromJsonElement(
    LikeResponse.serializer(),
    api.request("POST", "/api/apps/$id/rate", buildJsonObject { put("value", value) }, true),
  )

}
