/*
 * Renders one appeal row of a lazy list: it casts the item at index to a JSON object, reads its
 * id, and gives AppealCard a preview callback on the shared image list plus approve and reject
 * callbacks on the shared pending-appeal state.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

internal class AppealItemContent(
    private val items: List<Any?>,
    private val appealImages: MutableState<List<String>>,
    private val pendingAppeal: MutableState<Pair<Long, String>?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val appeal = (items[index] as JsonObject)
        val id = appeal.num("id")
        val onPreview = remember { AppealImagesUpdater(appealImages) }
        // Keyed on id, so a recycled row gets callbacks bound to its new appeal.
        val onApprove = remember(id) { ApproveAppealAction(id, pendingAppeal) }
        val onReject = remember(id) { RejectAppealAction(id, pendingAppeal) }
        AppealCard(appeal, onPreview, onApprove, onReject)
    }
}
