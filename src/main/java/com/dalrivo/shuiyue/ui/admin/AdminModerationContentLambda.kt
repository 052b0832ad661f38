/*
 * Wraps the moderation screen's state holders and settings in a (LazyListScope) -> Unit so it can
 * be passed where list content is expected. Calling it forwards every captured value, unchanged
 * and in constructor order, to buildModerationContent, with the receiving LazyListScope added as
 * the last argument.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * The star-projected MutableState fields are only forwarded, so this class puts no type limit on
 * them. refreshKey is a plain Int, so each instance keeps the value it was built with.
 */
internal class AdminModerationContentLambda(
    private val ov: JsonObject,
    private val modelTick: MutableIntState,
    private val caseStatus: MutableState<String>,
    private val typePick: MutableState<String>,
    private val cases: MutableState<List<JsonObject>>,
    private val coroutineScope: CoroutineScope,
    private val ctx: AdminCtx,
    private val appealImages: MutableState<List<String>>,
    private val pendingAppeal: MutableState<Pair<Long, String>?>,
    private val tick: MutableIntState,
    private val pickerState: MutableState<*>,
    private val sheetState: MutableState<*>,
    private val dialogState: MutableState<*>,
    private val menuState: MutableState<*>,
    private val confirmState: MutableState<*>,
    private val draftState: MutableState<*>,
    private val refreshKey: Int,
) : (LazyListScope) -> Unit {
    /**
     * Each call passes the same captured values again; only listScope can differ between calls.
     */
    override fun invoke(listScope: LazyListScope) {
        buildModerationContent(
            ov,
            modelTick,
            caseStatus,
            typePick,
            cases,
            coroutineScope,
            ctx,
            appealImages,
            pendingAppeal,
            tick,
            pickerState,
            sheetState,
            dialogState,
            menuState,
            confirmState,
            draftState,
            refreshKey,
            listScope,
        )
    }
}
