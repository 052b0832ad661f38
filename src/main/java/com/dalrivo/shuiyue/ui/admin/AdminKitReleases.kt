package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

// The kit pieces the releases page calls that the kit so far does not hold.

/** The platforms a release is for (value to label); the app asks for "android". */
val PLATFORMS = mapOf("android" to "Android")

/** A byte count as B / KB / MB. */
fun adminSize(bytes: Long): String = when {
    bytes <= 0 -> "—"
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "%.1f MB".format(bytes / 1048576.0)
}
fun adminSize(bytes: Int): String = adminSize(bytes.toLong())

/** A light button in [tone]; a disabled one is greyed and does nothing. */
@Composable
fun SoftButton(text: String, tone: Tone = Tone.NEUTRAL, enabled: Boolean = true, onClick: () -> Unit) =
    ChipButton(text, if (!enabled) Muted else when (tone) { Tone.ACCENT -> Accent; Tone.OK -> Good; Tone.WARN -> Warn; Tone.BAD -> Bad; else -> Fg3 }) { if (enabled) onClick() }

/** The release card's extra line: its 蓝奏云 link and code, when set. */
internal fun AdminReleaseCardContent(r: JsonObject): @Composable () -> Unit = {
    val link = str(r, "lanzouUrl")
    if (link.isNotBlank()) Txt("蓝奏云 $link" + str(r, "lanzouPwd").let { if (it.isBlank()) "" else "（提取码 $it）" }, color = Muted, fontSize = 11.sp)
}

/** Hands the release to the page's form; the form opens for whoever reads [editing]. */
internal class AdminReleaseEdit(private val r: JsonObject, private val editing: MutableState<JsonObject?>) : () -> Unit {
    override fun invoke() { editing.value = r }
}

/** Hands the release to the page's action sheet (publish / unpublish, stable channel). */
internal class AdminReleaseMore(private val r: JsonObject, private val moreTarget: MutableState<JsonObject?>) : () -> Unit {
    override fun invoke() { moreTarget.value = r }
}
