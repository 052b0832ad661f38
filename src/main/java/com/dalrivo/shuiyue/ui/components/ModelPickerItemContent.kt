/*
 * Renders one entry of a model picker as a Compose card: a header with a status dot, name and
 * favorite star, optional badges and description, price chips from priceChips, a success-rate pill
 * and a test button with its latest result. The card reads and writes two pieces of state that the
 * caller owns. favorites is a set and testState is a map, both keyed by the model id as a string.
 * Every update assigns a new Set or Map to the MutableState, so recomposition follows each toggle
 * or test update.
 */
package com.dalrivo.shuiyue.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dalrivo.shuiyue.data.ModelInfo

/**
 * fav must be passed by the caller to match whether favorites contains info.id.toString(), because
 * the star tint and the toggle direction both follow fav rather than checking the set here.
 */
@Composable
internal fun ModelPickerItemContent(
    info: ModelInfo,
    active: Boolean,
    fav: Boolean,
    favorites: MutableState<Set<String>>,
    onTestModel: ((Long, (Boolean, String) -> Unit) -> Unit)?,
    testState: MutableState<Map<String, Pair<Boolean, String>>>
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot takes the primary color when the model is active and a fixed color
            // otherwise. RoundedCornerShape(50) is 50 percent, which makes the 7dp box a circle.
            Box(
                Modifier.size(7.dp).background(
                    if (active) MaterialTheme.colorScheme.primary else Color(0xFF43C463),
                    RoundedCornerShape(50)
                )
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) lets the name take the space left after the dot and the star, so a long
            // name gets an ellipsis instead of pushing the star off the row.
            Text(
                info.name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)
            )
            Icon(
                Icons.Outlined.Star, null,
                modifier = Modifier.size(20.dp).clickable {
                    // toggle this model in the favorites set
                    val key = info.id.toString()
                    // Set minus and plus return new sets, so the state changes. Removing an absent
                    // key or adding a present one leaves the contents unchanged, so no duplicate
                    // can occur.
                    favorites.value = if (fav) favorites.value - key else favorites.value + key
                },
                tint = if (fav) Color(0xFFF2B23E) else MaterialTheme.colorScheme.outline
            )
        }

        // badge row
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each Badge shows only when its flag is set, so zero to three badges can appear in
            // this row.
            if (info.isDefault) Badge("\u63a8\u8350\u6a21\u578b", Color(0xFFFF8A3D))
            if (active) Badge("\u5f53\u524d\u6a21\u578b", MaterialTheme.colorScheme.primary)
            if (info.multimodal) Badge("\u591a\u6a21\u6001", Color(0xFF6C7A93))
        }

        // description
        if (info.description.isNotBlank()) {
            Text(
                info.description, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
        }

        // price badges
        val chips = priceChips(info)
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Each element of chips is destructured into a value string, a unit string and an
            // accent color.
            for ((value, unit, color) in chips) {
                val bgColor = color.copy(alpha = 0.14f)
                // A single chip keeps its natural width. With two or more, weight(1f) splits the
                // full row width equally among them.
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = bgColor,
                    modifier = if (chips.size == 1) Modifier else Modifier.weight(1f)
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            value, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold,
                            color = color, maxLines = 1
                        )
                        Text(unit, style = MaterialTheme.typography.labelSmall, color = color, maxLines = 1)
                    }
                }
            }
        }

        // success rate badge + test button
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            val rate = info.successRate
            // The color bands are checked from the top down. For example, 87.5 fails the first two
            // checks and matches the 80.0 band, and exactly 95.0 lands in the top band.
            val rateColor = when {
                rate < 0.0 -> Color(0xFF8A93A8)
                rate >= 95.0 -> Color(0xFF43C463)
                rate >= 80.0 -> Color(0xFFD99A22)
                else -> Color(0xFFFF5C5C)
            }
            // The text uses "%.1f" with the default locale, so 87.5 shows as "87.5%", and some
            // locales print a comma as the decimal separator.
            Surface(shape = RoundedCornerShape(6.dp), color = rateColor.copy(alpha = 0.14f)) {
                // a negative rate means no data yet
                Text(
                    text = if (rate >= 0.0) "${"%.1f".format(rate)}%" else "—",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = rateColor,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp)
                )
            }
            // Model test button
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                modifier = Modifier.clickable(enabled = onTestModel != null) {
                    val key = info.id.toString()
                    // Before the test runs, the placeholder literal is written under this model's
                    // key, so the result text appears at once in a neutral color.
                    testState.value = testState.value + (key to (false to "\u6d4b\u8bd5\u4e2d\u2026"))
                    // If onTestModel is null the click is disabled, so this call always runs when
                    // the row is clickable. The callback overwrites the placeholder with (ok,
                    // message). If it fires synchronously, the placeholder is replaced before it
                    // is ever drawn.
                    onTestModel?.invoke(info.id) { ok, message ->
                        testState.value = testState.value + (key to (ok to message))
                    }
                }
            ) {
                Text(
                    "\u6d4b\u8bd5",
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                )
            }
            // Entries are never removed, so the last outcome stays visible until the next test
            // overwrites it.
            val result = testState.value[info.id.toString()]
            if (result != null) {
                Text(
                    text = result.second,
                    style = MaterialTheme.typography.labelSmall,
                    color = when {
                        // The color is chosen by comparing the message text with the placeholder
                        // literal. So a finished result whose message equals that literal is also
                        // drawn in the neutral color, whatever its ok flag.
                        result.second == "\u6d4b\u8bd5\u4e2d\u2026" -> MaterialTheme.colorScheme.onSurfaceVariant
                        result.first -> Color(0xFF43C463)
                        else -> Color(0xFFFF5C5C)
                    },
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
