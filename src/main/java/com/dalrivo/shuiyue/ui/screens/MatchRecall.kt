/*
 * Recalls a message by its id. Any Exception goes to ErrorBus, with a fixed fallback text when its
 * message is null.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.MatchMessage
import com.dalrivo.shuiyue.data.SocialRepository

public suspend fun recallMatch(repo: SocialRepository, message: MatchMessage): Unit {
  try {
    repo.matchRecall(message.id)
  } catch (e: Exception) {
    ErrorBus.show(e.message ?: "网络异常，请稍后重试")
  }
}
