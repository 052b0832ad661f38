/*
 * Starts a connectivity test for one model by marking its id as under test, then launching
 * ModelTestCall, which resets the marker.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.num
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal class ModelTestAction(
    private val m: JsonObject,
    private val scope: CoroutineScope,
    private val testing: MutableState<Long>,
    private val ctx: AdminCtx,
) : () -> Unit {
    override fun invoke() {
        // Set before launch so observers see the id at once.
        testing.value = num(m, "id")
        scope.launch { (ModelTestCall(ctx, m, testing))() }
    }
}
