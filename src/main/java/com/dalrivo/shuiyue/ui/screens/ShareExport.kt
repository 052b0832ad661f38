/*
 * Exports the conversation as Markdown and offers it to the system share chooser as plain text,
 * with the title or a fallback as subject; if export fails, the snackbar shows the error.
 */
package com.dalrivo.shuiyue.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.material3.SnackbarHostState
import com.dalrivo.shuiyue.ui.vm.ChatViewModel

internal suspend fun shareExport(vm: ChatViewModel, context: Context, snackbar: SnackbarHostState) {
    runCatching { vm.exportMarkdown() }
        .onSuccess { markdown ->
            val intent =
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, vm.conversation?.title ?: "剧情")
                    putExtra(Intent.EXTRA_TEXT, markdown)
                }
            // This call sits outside runCatching, so a failure to launch the chooser does not
            // reach the snackbar.
            context.startActivity(Intent.createChooser(intent, "导出剧情"))
        }
        .onFailure { error ->
            snackbar.showSnackbar(error.message ?: "导出失败")
        }
}
