/*
 * Renders one admin app card in a lazy list. It reads the JSON object at the given index and maps
 * its fields into ItemCard's title, intro, chips, metrics and actions. The edit, publish-toggle
 * and more actions are remembered per app and write to the shared editing, tick and moreTarget
 * states.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrivo.shuiyue.data.dbl
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** 单条应用卡片的内容渲染（item 装饰器签名 LazyItemScope.(Int)） */
private class AdminAppsItemContent(
    private val items: List<Any>,
    private val scope: CoroutineScope,
    private val ctx: AdminCtx,
    private val editing: MutableState<JsonObject?>,
    private val tick: MutableIntState,
    private val moreTarget: MutableState<JsonObject?>,
) {
    @Composable
    operator fun invoke(scope1: LazyItemScope, index: Int) {
        // Every element of items must be a JsonObject, because any other element throws at this
        // cast.
        val app = items[index] as JsonObject
        // The intro falls back in order: subtitle, then the first line of intro, then the
        // placeholder. For example, a blank subtitle with intro "A\nB" gives "A".
        val intro = app.str("subtitle").ifBlank { app.str("intro").lineSequence().firstOrNull().orEmpty() }.ifBlank { "未填写简介" }
        ItemCard(
            app.str("name"), intro,
            { AdminAppsCoverLambda(app) },
            buildList {
                // Only the exact status "published" counts as listed, so any other or missing
                // status shows the warning chip.
                add(Chip(if (app.str("status") == "published") "已上架" else "未上架", if (app.str("status") == "published") Tone.OK else Tone.WARN))
                if (app.flag("official")) add(Chip("官方推荐", Tone.ACCENT))
                add(Chip(app.str("category").ifBlank { "未分类" }))
                // Modes not found in MODE_LABEL fall back to the raw mode string.
                add(Chip(MODE_LABEL[app.str("mode")] ?: app.str("mode")))
            },
            listOf(
                Metric("作者", app.str("author").ifBlank { "匿名" }),
                Metric("开聊次数", adminNum(app.num("uses"))),
                Metric("评分", if (app.num("ratingCount") > 0) "${app.dbl("rating")}（${app.num("ratingCount").toString()} 人）" else "暂无评分"),
                Metric("收藏", adminNum(app.num("favorites"))),
                Metric("热度", adminNum(app.num("heat"))),
                Metric("封面配色", "${app.num("coverSeed").toString()} 号"),
            ),
            listOf(
                Act("编辑", Tone.ACCENT, onClick = remember(app) { AdminAppsEditAction(app, editing) }),
                Act(if (app.str("status") == "published") "下架" else "上架", if (app.str("status") == "published") Tone.WARN else Tone.OK, onClick = remember(app, scope, ctx) { AdminAppsToggleAction(app, scope, ctx, tick) }),
            ),
            remember(app) { AdminAppsMoreAction(app, moreTarget) },
        )
    }
}
