package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.ui.vm.ExploreViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ExploreRankTabsItem(
    private val vm: ExploreViewModel,
    private val scope: CoroutineScope,
    private val gridState: LazyGridState,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
    ) {
        val rankings = vm.rankings
        val selectedRanking = vm.selectedRanking
        RankTabs(
            rankings = rankings,
            selected = selectedRanking,
            onSelect = {
                vm.selectRanking(it)
                // Jump back to the top of the grid once a new ranking is picked
                scope.launch {
                    // animateScrollToItem suspends, so it runs in the held scope rather than in
                    // the plain onSelect callback; the ranking is selected before the animation
                    // starts, not after it.
                    try {
                        gridState.animateScrollToItem(0)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Any other exception from the scroll goes to ErrorBus; a null message falls
                        // back to the fixed text.
                        ErrorBus.show(e.message ?: "网络异常，请稍后重试")
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 2.dp),
        )
    }
}
