package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** 作品全字段
 *  tags 使用宽容序列化器解析；avgCost 是小数，按 Double 读（也接受数字文本）。*/
@Serializable
data class AppItem(
    val id: Long = 0,
    val author: String = "",
    val authorId: Long = 0,
    val authorAvatar: String = "",
    val authorColor: String = "#6d8cff",
    val name: String = "",
    val subtitle: String = "",
    val intro: String = "",
    val category: String = "剧情",
    @Serializable(with = LenientStringListSerializer::class) val tags: List<String> = emptyList(),
    val coverSeed: Int = 0,
    val coverUrl: String = "",
    /** 聊天页背景 */
    val chatBg: String = "",
    /** 手机端背景 */
    val mobileBg: String = "",
    val language: String = "",
    val gender: String = "",
    val detail: String = "",
    val heat: Long = 0,
    val spent: Long = 0,
    val views: Long = 0,
    val clicks: Long = 0,
    val rating: Double = 0.0,
    val ratingCount: Long = 0,
    val likes: Long = 0,
    val favorites: Long = 0,
    val periodSpent: Double = 0.0,
    val uses: Long = 0,
    val avgCost: Double = 0.0,
    val avgRounds: Long = 0,
    val official: Boolean = false,
    val status: String = "published",
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val liked: Boolean = false,
    val favorited: Boolean = false,
    val myRating: Int = 0,
    val recommendReason: String = "",
    val persona: String = "",
    val plot: String = "",
    val memory: String = "",
    val greeting: String = "",
    val mode: String = "story",
    val characters: List<AppCharacter> = emptyList(),
    val hero: JsonObject? = null,
    val world: JsonObject? = null,
    val mainline: String = "",
    val initState: String = "",
    val rules: String = "",
    val statusBar: String = "",
    val openings: List<String> = emptyList(),
    val cgs: List<AppCg> = emptyList(),
    val comments: List<AppComment> = emptyList(),
    /** 作品自带的正则列表。*/
    val regexes: List<JsonElement> = emptyList(),
    val cgStyle: JsonObject? = null,
    val modelId: String = "",
    val anonymous: Boolean = false,
    val disableCssMod: Boolean = false,
    val discordOptIn: Boolean = true,
)
