package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

// The kit members the chat rooms and moderation pages' pieces call (after AdminWidgets.kt and AdminKitMore.kt).

// ━━━━━━━━━━ 审核中心的状态 ━━━━━━━━━━
/** The case list's status: "pending" | "violation" | "resolved". */
fun MutableState<String>.readCaseStatus(): String = value
@JvmName("readCaseStatusOf")
fun readCaseStatus(s: MutableState<String>): String = s.value
fun MutableState<String>.writeCaseStatus(v: String) { value = v }

/** The case type shown: "all" or a case's type. */
fun MutableState<String>.readTypePick(): String = value
@JvmName("readTypePickOf")
fun readTypePick(s: MutableState<String>): String = s.value
fun MutableState<String>.writeTypePick(v: String) { value = v }

fun MutableState<List<JsonObject>>.readCases(): List<JsonObject> = value

fun typeLabel(type: String): String = when (type) {
    "text" -> "文字"; "image" -> "图片"; "voice" -> "语音"; "video" -> "视频"; "avatar" -> "头像"; "nickname" -> "昵称"; else -> type
}

fun setPendingAppeal(s: MutableState<Pair<Long, String>?>, v: Pair<Long, String>) { s.value = v }
fun setPendingBan(s: MutableState<Pair<String, Long>?>, v: Pair<String, Long>) { s.value = v }
fun setPendingOverturn(s: MutableState<Long?>, v: Long) { s.value = v }
fun setImagePreview(s: MutableState<String>, v: String) { s.value = v }
fun setAppealImages(s: MutableState<List<String>>, v: List<String>) { s.value = v }
