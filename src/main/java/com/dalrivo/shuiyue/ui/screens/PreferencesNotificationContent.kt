/*
 * Renders the notification toggles for comment notifications and check-in reminders. Each switch
 * shows its caller-owned state and, on change, updates that state and then the matching
 * SessionStore property.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.SessionStore

internal class PreferencesNotificationContent(
	private val session: SessionStore,
	private val commentNotify: MutableState<Boolean>,
	private val checkinReminder: MutableState<Boolean>
) {
	/**
	 * The class holds no state, so invoking it again only re-reads the passed-in holders.
	 */
	@Composable
	operator fun invoke() {
		PrefSwitch(
			icon = Icons.Outlined.NotificationsActive,
			title = "评论通知",
			summary = "作品收到评论时提醒",
			checked = commentNotify.value,
			onChange = {
				commentNotify.value = it
				session.commentNotify = it
			}
		)

		PrefSwitch(
			icon = Icons.Outlined.NotificationsActive,
			title = "签到提醒",
			summary = "未签到时提醒一次",
			checked = checkinReminder.value,
			onChange = {
				checkinReminder.value = it
				session.checkinReminder = it
			}
		)
	}
}
