/*
 * Renders one release in a lazy list as an ItemCard built from fields of its JSON object. Chips
 * and metrics are derived from those fields. The edit action and the more menu hand the release to
 * the shared MutableState holders editing and moreTarget, which the hosting screen reads.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

class AdminReleasesItemContent(
    private val items: List<Any?>,
    private val editing: MutableState<JsonObject?>,
    private val moreTarget: MutableState<JsonObject?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // Every entry in items must be a JsonObject, or this cast throws ClassCastException.
        val r = items[i] as JsonObject
        // remember(r) keeps the same action objects while r is unchanged and builds new ones when
        // the row gets another release.
        ItemCard(
            title = "v" + str(r, "versionName"),
            body = str(r, "changelog").lineSequence().firstOrNull().orEmpty().ifBlank { "未填写更新说明" },
            extra = AdminReleaseCardContent(r),
            chips = buildList {
                // A platform not found in PLATFORMS is shown by its raw string.
                add(Chip(PLATFORMS[str(r, "platform")] ?: str(r, "platform")))
                // Any channel other than "beta", including an empty one, gets the OK-toned chip.
                add(Chip(if (str(r, "channel") == "beta") "内测渠道" else "正式渠道", if (str(r, "channel") == "beta") Tone.WARN else Tone.OK))
                // A missing published field reads as false and gets the BAD-toned chip.
                add(Chip(if (flag(r, "published", false)) "已上架" else "已下架", if (flag(r, "published", false)) Tone.OK else Tone.BAD))
                if (str(r, "lanzouUrl").isNotBlank()) add(Chip("蓝奏云", Tone.ACCENT))
                if (flag(r, "forceUpdate", false)) add(Chip("强制更新", Tone.WARN))
                // The chip appears only when minSupported is above zero; for example, 120 gives a
                // chip ending in 120.
                if (num(r, "minSupported") > 0) add(Chip("最低 ${num(r, "minSupported")}", Tone.WARN))
            },
            metrics = listOf(
                Metric("版本码", num(r, "versionCode").toString(), true),
                Metric("包体大小", adminSize(num(r, "fileSize"))),
                Metric("发布时间", adminTime(num(r, "createdAt"))),
                Metric("下载地址", str(r, "downloadUrl").ifBlank { "未关联安装包" }),
            ),
            actions = listOf(
                Act("编辑", Tone.ACCENT, onClick = remember(r) { AdminReleaseEdit(r, editing) }),
            ),
            onMore = remember(r) { AdminReleaseMore(r, moreTarget) },
        )
    }
}
