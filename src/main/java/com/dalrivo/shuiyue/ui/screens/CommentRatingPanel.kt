/*
 * Renders a rating-and-comment panel. Five tappable stars set a pick from 1 to 5, which is shown
 * as a score of twice the pick. Below them sit either a text field and submit button or, once
 * commented, a read-only notice. The pick and draft text live in MutableState objects passed in by
 * the caller, so the caller owns them and sees every tap and keystroke. Submitting hands onSubmit
 * the doubled score and the trimmed draft.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dalrivo.shuiyue.ui.components.Text

internal class CommentRatingPanel(
    private val commented: Boolean,
    private val onSubmit: (userRating: Int, comment: String) -> Unit,
    private val picked: MutableState<Int>,
    private val draft: MutableState<String>
) : @Composable (Composer, Int) -> Unit {

    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(16.dp)
        ) {
            Text(
                "给它打分",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Star i is filled when i is at most the pick, so a pick of 3 fills stars 1 to 3
                // and outlines 4 and 5, while a pick of 0 leaves all five outlined.
                for (i in 1..5) {
                    val filled = i <= picked.value
                    val starModifier = Modifier
                        .size(36.dp)
                        .clickable(enabled = !commented) { picked.value = i }
                    Box(contentAlignment = Alignment.Center, modifier = starModifier) {
                        Icon(
                            imageVector = if (filled) Icons.Filled.Star else Icons.Outlined.Star,
                            contentDescription = null,
                            modifier = Modifier.size(27.dp),
                            tint = if (filled) Color(0xFFF5B942) else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // The weight takes up the leftover row width, pushing the score label to the row's
                // right end.
                Spacer(Modifier.weight(1f))
                Text(
                    text = if (picked.value > 0) "${picked.value * 2} 分" else "未评分",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = if (picked.value > 0) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "一颗星 = 2 分，五颗星 = 10 分",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // When commented, the text field and button are not composed at all, so the draft
            // cannot be edited or resubmitted from this panel.
            if (commented) {
                Spacer(Modifier.height(14.dp))
                val containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(0.dp),
                    color = containerColor,
                    content = commentedNotice()
                )
            } else {
                Spacer(Modifier.height(14.dp))
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = commentPlaceholder(),
                    maxLines = 6,
                    minLines = 3,
                    shape = RoundedCornerShape(0.dp)
                )
                Spacer(Modifier.height(12.dp))
                // Needs both a star pick and some non-whitespace text, so a draft of only spaces
                // keeps the button disabled.
                val enabled = picked.value > 0 && draft.value.isNotBlank()
                Button(
                    onClick = { onSubmit(picked.value * 2, draft.value.trim()) },
                    enabled = enabled,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp),
                    shape = RoundedCornerShape(0.dp),
                    content = commentSubmitLabel()
                )
            }
        }
    }
}
