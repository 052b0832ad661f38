/*
 * Renders the appearance settings as a row of theme-mode chips followed by sliders for font scale,
 * content width and line spacing. Each slider first writes the new value into its
 * MutableFloatState, so the thumb and label recompose, and then passes the value on. Font scale
 * goes to the caller's onFontScaleChange, while width and spacing are assigned straight onto the
 * SessionStore. The theme mode is never stored here: a chip reports its key through
 * onThemeModeChange, and the highlighted chip follows whatever themeMode the caller passes back
 * in.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.FormatSize
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalrivo.shuiyue.data.SessionStore
import com.dalrivo.shuiyue.ui.components.Text

import java.util.Locale

@Composable
internal fun SettingsScreenAppearance(
    session: SessionStore,
    themeMode: String,
    onThemeModeChange: (String) -> Unit,
    localScale: MutableFloatState,
    contentWidth: MutableFloatState,
    lineSpacing: MutableFloatState,
    onFontScaleChange: (Float) -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text("主题模式", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The keys "system", "light" and "dark" are what onThemeModeChange receives; a
            // themeMode matching none of them leaves every chip unselected.
            listOf(
                "system" to "跟随系统",
                "light" to "浅色",
                "dark" to "深色",
            ).forEach { (key, label) ->
                ChoiceChip(label, themeMode == key, { onThemeModeChange(key) })
            }
        }
        // The label is fixed to two decimals with Locale.CHINA, so 1.1 shows as "1.10×".
        SliderRow(Icons.Outlined.FormatSize, "字号", localScale.floatValue, 0.85f..1.35f, String.format(Locale.CHINA, "%.2f×", localScale.floatValue)) {
            localScale.floatValue = it
            onFontScaleChange(it)
        }
        // Width shows as a truncated percentage, so 0.857 becomes 85%.
        SliderRow(Icons.Outlined.Palette, "内容宽度", contentWidth.floatValue, 0.70f..1.00f, "${(contentWidth.floatValue * 100).toInt()}%") {
            contentWidth.floatValue = it
            session.contentWidth = it
        }
        SliderRow(Icons.Outlined.DarkMode, "行距", lineSpacing.floatValue, 1.00f..2.00f, String.format(Locale.CHINA, "%.1f×", lineSpacing.floatValue)) {
            lineSpacing.floatValue = it
            session.lineSpacing = it
        }
    }
}
