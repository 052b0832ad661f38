/*
 * Renders one admin user row as an ItemCard from a JSON object, reading its fields through str,
 * num and flag. The role and status values pick the two leading chips, and the usage counts and
 * timestamps become metrics. Actions write back through the shared state: editing and moreTarget
 * receive the row's object, while ban and unban call ctx.api inside scope and then increment tick.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// One row of the admin user list: role/status chips, usage metrics and moderation actions.
@Composable
internal fun LazyItemScope.AdminUserItemContent(items: List<JsonObject>, i: Int, scope: CoroutineScope, ctx: AdminCtx, editing: MutableState<JsonObject?>, tick: MutableIntState, moreTarget: MutableState<JsonObject?>) {
            // The index i must be valid for items, since items[i] throws otherwise.
            val u = items[i]
            // A blank nickname falls back to the username, and userTitleContent gets that same
            // fallback.
            ItemCard(
                title = str(u, "nickname").ifBlank { str(u, "username") },
                body = "@" + str(u, "username") + (if (str(u, "email").isBlank()) "" else "\n" + str(u, "email")),
                extra = userTitleContent(str(u, "nickname").ifBlank { str(u, "username") }, u),
                chips = listOf(
                    when (str(u, "role")) {
                        "super" -> Chip("超级管理员", Tone.BAD)
                        "admin" -> Chip("管理员", Tone.ACCENT)
                        else -> Chip("普通用户", Tone.NEUTRAL)
                    },
        when (str(u, "status")) {
            "active" -> Chip("正常", Tone.OK)
            "banned" -> Chip("已封禁", Tone.BAD)
            else -> Chip("已停用", Tone.WARN)
        }
                ) + buildList {
                    // The warning chip appears only for a positive count, so zero or negative
                    // warns add nothing.
                    if (num(u, "warns") > 0) add(Chip("违规 ${num(u, "warns")} 次", Tone.WARN))
                    if (flag(u, "beta")) add(Chip("内测", Tone.NEUTRAL))
                },
                metrics = listOf(
                    Metric("会话", adminNum(num(u, "conversations"))),
                    Metric("消息", adminNum(num(u, "messages"))),
                    Metric("最近登录", adminAgo(num(u, "lastLoginAt"))),
                    Metric("注册时间", adminTime(num(u, "createdAt")))
                ),
                actions = buildList {
                    add(Act("编辑", Tone.ACCENT) { editing.value = u })
                    // A "super" role gets no ban or unban action, only edit and the more menu.
                    if (str(u, "role") != "super") {
                        if (str(u, "status") == "banned") add(Act("解封", Tone.OK) {
                            scope.launch {
                                // Unbanning sets the status to "active" with an empty reason.
                                ctx.api.adminUserBan(str(u, "id"), "active", "")
                                // Incrementing tick after the call means tick is not incremented
                                // if adminUserBan throws.
                                tick.intValue++
                            }
                        })
                        else add(Act("封禁", Tone.BAD) {
                            scope.launch {
                                // Banning always sends the same fixed reason string.
                                ctx.api.adminUserBan(str(u, "id"), "banned", "管理员禁用")
                                tick.intValue++
                            }
                        })
                    }
                },
                onMore = { moreTarget.value = u }
            )
        }
