/*
 * Recalls m by its id; any Exception goes to ErrorBus, with a fallback text when the exception has
 * no message.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.DmMessage
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.SocialRepository

internal suspend fun recallMessage(repo: SocialRepository, m: DmMessage) { try { repo.recall(m.id) } catch (e: Exception) { ErrorBus.show(e.message ?: "网络异常，请稍后重试") } }
