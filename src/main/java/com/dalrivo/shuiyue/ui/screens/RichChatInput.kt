/*
 * Wraps a platform EditText in Compose so that emoji characters in the text display as images. The
 * text goes both ways. Incoming value is turned into spans by emojiSpans, and each user edit goes
 * through the watcher back to onValueChange. serializeRichSendText turns the spans back into plain
 * characters so the two sides can be compared. A shared suppress flag stops the field's own
 * rewrite from being reported back as a user edit.
 */
package com.dalrivo.shuiyue.ui.screens

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.TypedValue
import android.widget.EditText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import coil.imageLoader
import coil.request.ImageRequest
import com.dalrivo.shuiyue.ui.components.ChatEmoji
import com.dalrivo.shuiyue.ui.components.chatMediaUrl

/**
 * 聊天输入框：文本里的 PUA 表情字符显示成表情图片。
 * 回传给 onValueChange 的文本里表情仍是 PUA 字符（见 [serializeRichSendText]）。
 */
@Composable
fun RichChatInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // True while the field is rewritten from value, so that write is not reported back.
    val suppress = remember { mutableStateOf(false) }
    // The watcher is built once in factory, so it reads the callback through this updated state
    // and always calls the latest one.
    val onChange by rememberUpdatedState(onValueChange)
    // The color is read during composition and applied in update, so a theme change recolors the
    // existing view.
    val textColor = MaterialTheme.colorScheme.onSurface.toArgb()
    AndroidView(
        factory = { ctx ->
            EditText(ctx).apply {
                background = null
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                // Padding is 12dp by 8dp converted to pixels. At density 3.0 that is 36px left and
                // right and 24px top and bottom.
                val h = (12 * resources.displayMetrics.density).toInt()
                val v = (8 * resources.displayMetrics.density).toInt()
                setPadding(h, v, h, v)
                // The watcher receives the suppress holder, and onChange forwards each reported
                // text to the current callback.
                addTextChangedListener(RichChatInputTextWatcher(suppress) { onChange(it) })
            }
        },
        modifier = modifier,
        update = { edit ->
            edit.setTextColor(textColor)
            // Typing already matches value; only an outside change (cleared after send, emoji
            // picked) rewrites the field, with the cursor at the end.
            if (serializeRichSendText(edit.text) != value) {
                // suppress stays raised through both setText and setSelection, and is lowered only
                // after both finish.
                suppress.value = true
                // The rebuilt text replaces the field's content entirely, so any emoji images are
                // requested again.
                edit.setText(emojiSpans(edit, value))
                edit.setSelection(edit.length())
                suppress.value = false
            }
        },
    )
}

/** 把输入框内容还原成文本：每个表情图片 span 换回它的 PUA 字符。 */
internal fun serializeRichSendText(ed: Editable): String {
    // The copy starts with the field's raw characters. Only the covered ranges are replaced, so
    // text outside any span passes through unchanged.
    val sb = StringBuilder(ed)
    // From the last span back, so earlier offsets stay valid.
    ed.getSpans(0, ed.length, EmojiImageSpan::class.java)
        .sortedByDescending { ed.getSpanStart(it) }
        .forEach { span ->
            val start = ed.getSpanStart(span)
            val end = ed.getSpanEnd(span)
            // The range check skips spans whose start is -1 or whose range is empty. Each valid
            // span's range is replaced with the single character for its emoji code.
            if (start in 0 until end) sb.replace(start, end, ChatEmoji.char(span.emojiCode).toString())
        }
    return sb.toString()
}

// 每个 PUA 表情字符盖一个行高大小的图片 span；图片异步加载，到了再重绘
private fun emojiSpans(edit: EditText, value: String): SpannableStringBuilder {
    // Every character stays in the text. The spans only change how emoji characters are drawn, so
    // the text length matches value.
    val out = SpannableStringBuilder(value)
    // The line height in pixels sets both sides of each emoji, keeping it no taller than a line of
    // text.
    val size = edit.lineHeight
    value.forEachIndexed { i, ch ->
        val code = ChatEmoji.codeOf(ch) ?: return@forEachIndexed
        // The transparent placeholder is given its size up front, so the span takes its square of
        // space before the image arrives.
        val holder = InsetDrawable(ColorDrawable(Color.TRANSPARENT), 0)
        holder.setBounds(0, 0, size, size)
        // Exclusive on both ends, so text typed right next to an emoji is not pulled into its
        // span.
        out.setSpan(EmojiImageSpan(code, holder), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val request = ImageRequest.Builder(edit.context)
            .data(chatMediaUrl("/emoji/qq/e$code.png"))
            .target { image ->
                holder.drawable = image
                // When the image arrives it replaces the placeholder's inner drawable, and the
                // view is invalidated so it redraws with the image.
                edit.invalidate()
            }
            .build()
        // One request is enqueued per emoji character, so the same emoji appearing twice starts
        // two requests.
        edit.context.imageLoader.enqueue(request)
    }
    return out
}
