/*
 * Gives each ViewModel its own lazily created coroutine scope, whose uncaught failures go to
 * ErrorBus as messages. The same scope is returned on every access until cancelSafeScope removes
 * and cancels it.
 */
package com.dalrivo.shuiyue.ui.vm

import androidx.lifecycle.ViewModel
import com.dalrivo.shuiyue.data.ErrorBus
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

private val handler = CoroutineExceptionHandler { _, t ->
  if (t !is CancellationException) {
    // A blank or missing message falls back to one fixed text.
    ErrorBus.show(t.message?.ifBlank { "网络异常，请稍后重试" } ?: "网络异常，请稍后重试")
  }
}

/**
 * Weak keys let an entry drop once its ViewModel is unreachable, and synchronization guards
 * concurrent getOrPut calls.
 */
private val scopes = Collections.synchronizedMap(WeakHashMap<ViewModel, CoroutineScope>())

val ViewModel.safeScope: CoroutineScope
  get() = scopes.getOrPut(this) { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + handler) }

fun ViewModel.cancelSafeScope() { scopes.remove(this)?.cancel() }
