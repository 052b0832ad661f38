/*
 * Compose disposal result that keeps a lifecycle owner and an observer, and unregisters that
 * observer from the owner's lifecycle on dispose.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 离开个人页：移除生命周期观察者 */
class ProfileLifecycleDisposable(private val profileLifecycle: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() { profileLifecycle.lifecycle.removeObserver(observer) }
}
