/*
 * Calls the repository's matchTyping with the session id. Any Exception goes to ErrorBus, with a
 * fixed fallback text when its message is null.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.MatchSession
import com.dalrivo.shuiyue.data.SocialRepository

public suspend fun typingMatch(repo: SocialRepository, session: MatchSession): Unit {
  try {
    repo.matchTyping(session.id)
  } catch (e: Exception) {
    ErrorBus.show(e.message ?: "网络异常，请稍后重试")
  }
}
