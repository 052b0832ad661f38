/*
 * Renders the appearance preference controls: two sliders for chat font scale and line spacing,
 * and three switches for no-image mode, narration display and auto-scroll. Each control reads its
 * value from a Compose state holder supplied by the caller. On change, it writes the new value to
 * that state first, which drives recomposition, and then to the matching SessionStore property.
 * The class keeps no state of its own, and invoke() must run inside a composable scope.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FormatSize
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.VerticalAlignBottom
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.ImagePolicy
import com.dalrivo.shuiyue.data.SessionStore
import java.util.Locale

/**
 * The state holders are passed in rather than created here, so the caller sets their starting
 * values and can share them with other UI.
 */
internal class PreferencesAppearanceContent(
	private val session: SessionStore,
	private val chatScale: MutableFloatState,
	private val lineSpacing: MutableFloatState,
	private val noImage: MutableState<Boolean>,
	private val autoScroll: MutableState<Boolean>,
	private val showNarration: MutableState<Boolean>
) {
	@Composable
	operator fun invoke() {
		PrefSlider(
			icon = Icons.Outlined.FormatSize,
			title = "聊天字号",
			value = chatScale.floatValue,
			range = 0.85f..1.35f,
			valueText = "%.2f×".format(Locale.CHINA, chatScale.floatValue),
			onChange = {
				chatScale.floatValue = it
				session.chatFontScale = it
			}
		)

		PrefSlider(
			icon = Icons.Outlined.FormatSize,
			title = "行距",
			value = lineSpacing.floatValue,
			range = 1.0f..1.6f,
			valueText = "%.1f×".format(Locale.CHINA, lineSpacing.floatValue),
			onChange = {
				lineSpacing.floatValue = it
				session.lineSpacing = it
			}
		)

		PrefSwitch(
			icon = Icons.Outlined.Image,
			title = "无图模式",
			summary = "不加载聊天与列表中的图片，节省流量",
			checked = noImage.value,
			onChange = {
				noImage.value = it
				session.noImageMode = it
				ImagePolicy.noImage = it
			}
		)

		PrefSwitch(
			icon = Icons.Outlined.NotificationsActive,
			title = "朗读旁白",
			summary = "剧情中以旁白呈现的内容单独显示",
			checked = showNarration.value,
			onChange = { showNarration.value = it; session.showNarration = it }
		)

		PrefSwitch(
			icon = Icons.Outlined.VerticalAlignBottom,
			title = "文本自动滚动",
			summary = "收到新消息时自动定位到最新一条",
			checked = autoScroll.value,
			onChange = {
				autoScroll.value = it
				session.autoScroll = it
			}
		)
    }
}
