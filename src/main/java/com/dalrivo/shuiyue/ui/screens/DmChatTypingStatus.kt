/*
 * Sends a typing notice for peerId; any Exception goes to ErrorBus, with a fallback text when the
 * exception has no message.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.SocialRepository

internal suspend fun sendTypingStatus(repo: SocialRepository, peerId: Long) { try { repo.typing(peerId) } catch (e: Exception) { ErrorBus.show(e.message ?: "网络异常，请稍后重试") } }
