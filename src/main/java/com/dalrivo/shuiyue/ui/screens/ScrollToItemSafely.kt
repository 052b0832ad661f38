/*
 * Animates a lazy list to an index and reports any failure other than cancellation through
 * ErrorBus instead of throwing it.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import kotlin.coroutines.cancellation.CancellationException

import com.dalrivo.shuiyue.data.ErrorBus

suspend fun scrollToItemSafely(listState: LazyListState, idx: Int) {
    try {
        listState.animateScrollToItem(idx)
    } catch (cancel: CancellationException) {
        // Rethrown so coroutine cancellation still propagates and is never shown as an error.
        throw cancel
    } catch (error: Exception) {
        ErrorBus.show(error.message ?: "网络异常，请稍后重试")
    }
}
