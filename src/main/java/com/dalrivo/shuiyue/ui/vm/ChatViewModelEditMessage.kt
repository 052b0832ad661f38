/*
 * Saves an edited message through the repository and puts the returned copy into messages at the
 * same index; any exception sets error instead.
 */
package com.dalrivo.shuiyue.ui.vm

import com.dalrivo.shuiyue.data.Message
import com.dalrivo.shuiyue.data.Segment

suspend fun ChatViewModel.runEditMessage(m: Message, content: String) {
  try {
    // Assistant messages have their segments replaced by one text segment holding the new content,
    // while other roles pass null.
    val segs = if (m.role == "assistant") listOf(Segment(kind = "text", text = content)) else null
    repo.updateMessage(m.id, content, segs)?.let { u -> messages.indexOfFirst { it.id == m.id }.let { if (it >= 0) messages[it] = u } }
  } catch (e: Exception) {
    error = e.message ?: "修改失败"
  }
}
