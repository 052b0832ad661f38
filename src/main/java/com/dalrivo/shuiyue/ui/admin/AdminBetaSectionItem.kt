package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Lazy-list item showing one section card: the beta list as its body (with scope, ctx and tick
 * for its remove buttons) and the count as its action.
 */
internal class AdminBetaSectionItem(
    private val betas: List<JsonObject>,
    private val scope: CoroutineScope,
    private val ctx: AdminCtx,
    private val tick: MutableIntState
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        SectionCard(
            "内测名单",
            "只有名单里的账号能收到内测版本",
            { AdminBetaListContent(betas, scope, ctx, tick).invoke(this) },
            { AdminBetaCountHeader(betas).invoke() }
        )
    }
}
