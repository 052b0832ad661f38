/*
 * Wraps Compose state writes for the release form and the Pay, Shop and Releases admin pages in
 * small setter functions, and provides the release form's two callbacks. The pick callback marks
 * the form busy and shows an upload status before it launches uploadReleaseFile in the caller's
 * coroutine scope. It hands over the same busy, status and url states so the upload can update
 * them. The save callback copies the form body into a new JSON payload, trimming the free-text
 * fields, and launches saveRelease with it. Every setter writes through value or intValue, so
 * composables that read those states recompose.
 */
package com.dalrivo.shuiyue.ui.admin

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * State readers and setters for the Pay / Shop / Releases admin pages, plus the
 * release form's file-picker and save callbacks.
 */

// ---- Release form readers -------------------------------------------------

private fun readReleaseFlag(s: MutableState<Boolean>): Boolean = s.value
/**
 * Writes through value so composables reading the state recompose. The pick callback below uses it
 * to raise the busy flag before the upload coroutine starts.
 */
internal fun setReleaseFlag(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}
private fun readReleaseText(s: MutableState<String>): String = s.value
private fun readReleaseNote(s: MutableState<String>): String = s.value
/**
 * Status and other text states are replaced whole. No trimming happens here, unlike the save
 * callback.
 */
internal fun setReleaseText(s: MutableState<String>, v: String) {
    s.value = v
}
internal fun setReleaseNote(s: MutableState<String>, v: String) {
    s.value = v
}

// ---- Pay screen state setters --------------------------------------------

internal fun setPayText(s: MutableState<String>, v: String) {
    s.value = v
}
private fun setPayPairs(s: MutableState<List<Pair<String, String>>>, v: List<Pair<String, String>>) {
    s.value = v
}
private fun setPayList(s: MutableState<List<JsonObject>>, v: List<JsonObject>) {
    s.value = v
}
private fun setPayItem(s: MutableState<JsonObject?>, v: JsonObject?) {
    s.value = v
}
/**
 * MutableIntState is written through intValue, which stores a primitive Int rather than a boxed
 * one.
 */
private fun setPayInt(s: MutableIntState, v: Int) {
    s.intValue = v
}
private fun setPayPairs2(s: MutableState<List<Pair<String, String>>>, v: List<Pair<String, String>>) {
    s.value = v
}
internal fun setPayItem2(s: MutableState<JsonObject?>, v: JsonObject?) {
    s.value = v
}
private fun setPayItem3(s: MutableState<JsonObject?>, v: JsonObject?) {
    s.value = v
}
internal fun setPayItem4(s: MutableState<JsonObject?>, v: JsonObject?) {
    s.value = v
}
internal fun setPayInt2(s: MutableIntState, v: Int) {
    s.intValue = v
}
private fun setPayText2(s: MutableState<String>, v: String) {
    s.value = v
}
private fun setPayText3(s: MutableState<String>, v: String) {
    s.value = v
}
private fun setPayInt3(s: MutableIntState, v: Int) {
    s.intValue = v
}

/**
 * Null is accepted and stored as is, so readers of this state must handle a missing pair.
 */
internal fun setPayPair(s: MutableState<Pair<String, String>?>, v: Pair<String, String>?) {
    s.value = v
}

// ---- Shop screen state setters -------------------------------------------

private fun setShopText(s: MutableState<String>, v: String) {
    s.value = v
}
private fun setShopList(s: MutableState<List<JsonObject>>, v: List<JsonObject>) {
    s.value = v
}
private fun setShopItem(s: MutableState<JsonObject?>, v: JsonObject?) {
    s.value = v
}
internal fun setShopItem2(s: MutableState<JsonObject?>, v: JsonObject?) {
    s.value = v
}
internal fun setShopItem3(s: MutableState<JsonObject?>, v: JsonObject?) {
    s.value = v
}
internal fun setShopItem4(s: MutableState<JsonObject?>, v: JsonObject?) {
    s.value = v
}
private fun setShopInt(s: MutableIntState, v: Int) {
    s.intValue = v
}
internal fun setShopInt2(s: MutableIntState, v: Int) {
    s.intValue = v
}
private fun setShopList2(s: MutableState<List<JsonObject>>, v: List<JsonObject>) {
    s.value = v
}
internal fun setShopItem5(s: MutableState<JsonObject?>, v: JsonObject?) {
    s.value = v
}
private fun setShopText2(s: MutableState<String>, v: String) {
    s.value = v
}
private fun setShopList3(s: MutableState<List<JsonObject>>, v: List<JsonObject>) {
    s.value = v
}

// ---- Releases screen state setters ---------------------------------------

private fun setReleasesItem(s: MutableState<JsonObject?>, v: JsonObject?) {
    s.value = v
}
internal fun setReleasesItem2(s: MutableState<JsonObject?>, v: JsonObject?) {
    s.value = v
}
private fun setReleasesText(s: MutableState<String>, v: String) {
    s.value = v
}
private fun setReleasesItem3(s: MutableState<JsonObject?>, v: JsonObject?) {
    s.value = v
}
private fun setReleasesItem4(s: MutableState<JsonObject?>, v: JsonObject?) {
    s.value = v
}
internal fun setReleasesItem5(s: MutableState<JsonObject?>, v: JsonObject?) {
    s.value = v
}
internal fun setReleasesText2(s: MutableState<String>, v: String) {
    s.value = v
}
private fun setReleasesInt(s: MutableIntState, v: Int) {
    s.intValue = v
}

// Release form file picker callback: marks the form busy and starts the upload of the picked file.
internal fun releaseFormPickEntry(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    release: JsonObject?,
    ctx: AdminCtx,
    context: Context,
    url: MutableState<String>,
    uri: Uri?,
) {
    // A null uri, for example from a cancelled picker, does nothing. Busy and status keep their
    // values and no upload starts.
    if (uri != null) {
        // Busy and status are set synchronously, before launch, so the page shows the upload in
        // progress even before the coroutine first runs.
        setReleaseFlag(busy, true)
        setReleaseText(status, "正在上传…")
        // The coroutine runs in the caller's scope, so cancelling that scope also cancels the
        // upload. The release argument may be null and is passed on unchanged.
        scope.launch {
            uploadReleaseFile(release, ctx, context, uri, url, status, busy)
        }
    }
}

// Release form save callback: normalises the form values and submits them.
internal fun releaseFormSaveEntry(
    scope: CoroutineScope,
    release: JsonObject?,
    ctx: AdminCtx,
    onDone: () -> Unit,
    body: JsonObject,
) {
    // Builds a new object with exactly these eleven keys. Platform and channel are copied as read,
    // while the free-text fields are trimmed, so " 1.2.0 " becomes "1.2.0".
    val payload = buildJsonObject {
        put("platform", body.str("platform"))
        put("channel", body.str("channel"))
        put("versionName", body.str("versionName").trim())
        // versionCode and minSupported are read through num, and forceUpdate and published through
        // flag. Their JSON types therefore follow those helpers, not the raw body values.
        put("versionCode", body.num("versionCode"))
        put("changelog", body.str("changelog").trim())
        put("downloadUrl", body.str("downloadUrl").trim())
        put("lanzouUrl", body.str("lanzouUrl").trim())
        put("lanzouPwd", body.str("lanzouPwd").trim())
        put("minSupported", body.num("minSupported"))
        put("forceUpdate", body.flag("forceUpdate"))
        put("published", body.flag("published"))
    }
    // The payload is complete before launch, and saveRelease receives it together with the
    // possibly null release and the onDone callback.
    scope.launch {
        saveRelease(release, ctx, payload, onDone)
    }
}
