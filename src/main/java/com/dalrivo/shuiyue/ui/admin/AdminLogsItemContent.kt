/*
 * Renders one admin log entry from a JSON list as a card. It derives labels, badges and metrics
 * from the entry's fields, with fallbacks for blank values. Its detail action writes a title and
 * multi-line body into the shared detailState.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

/**
 * Content reads entries by index, so items must cover every index the list asks for; detailState
 * is shared, and each detail click overwrites it.
 */
class AdminLogsItemContent(
    private val items: List<JsonObject>,
    private val detailState: MutableState<Pair<String, String>?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
              // An index outside items throws rather than rendering an empty card.
              val obj = items[index]
              val action = str(obj, "action")
              // Matching is a case-sensitive substring test, so an action such as "post.delete"
              // gets the error tone and color, but "DELETE" does not.
              val isDelete = action.contains("delete")
              // actor_id is checked for presence before num, so a missing field shows a dash. The
              // detail pair's first element is the action label. The second repeats the card's
              // fields line by line, with detail last after a blank line.
              ItemCard(
                  title = actionLabel(action),
                  subtitle = str(obj, "target").ifBlank { "无指定对象" },
                  badges = listOf(
                      Chip(if (isDelete) "删除类" else "常规", if (isDelete) Tone.BAD else Tone.OK),
                      Chip(str(obj, "actor_name").ifBlank { "系统" }),
                  ),
                  metrics = listOf(
                      Metric("操作者 ID", if (obj["actor_id"] != null) num(obj, "actor_id").toString() else "—"),
                      Metric("来源 IP", str(obj, "ip").ifBlank { "—" }),
                      Metric("时间", adminTime(num(obj, "created_at"))),
                      Metric("明细", str(obj, "detail").ifBlank { "无" }),
                  ),
                  icon = {
                      Dot(if (isDelete) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, 10.dp)
                  },
                  actions = listOf(
                      Act("详情", onClick = {
                          detailState.value = actionLabel(str(obj, "action")) to
                              ("操作：" + str(obj, "action") + "\n" +
                                  "对象：" + str(obj, "target").ifBlank { "—" } + "\n" +
                                  "操作者：" + str(obj, "actor_name").ifBlank { "系统" } + "\n" +
                                  "IP：" + str(obj, "ip").ifBlank { "—" } + "\n" +
                                  "时间：" + adminTime(num(obj, "created_at")) + "\n\n" +
                                  "明细：\n" + str(obj, "detail").ifBlank { "（无）" })
                      }),
                  ),
              )
    }
}
