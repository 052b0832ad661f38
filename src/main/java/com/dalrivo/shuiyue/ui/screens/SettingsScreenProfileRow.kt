/*
 * Builds the settings profile card from the current user state, where null means nobody is signed
 * in. Tapping the card or the password row only sets the caller-owned flag profileDialog or
 * passwordDialog to true, and nothing here sets them back. The view model is used only to turn a
 * stored avatar path into an image URL.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.User
import com.dalrivo.shuiyue.ui.components.AvatarCircle
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.vm.SettingsViewModel

/**
 * 个人信息卡：点整行打开 [ProfileDialog]，展示头像、名字和 UID；下方是修改密码入口。
 */
@Composable
internal fun SettingsScreenProfileRow(
    profileDialog: MutableState<Boolean>,
    currentUser: State<User?>,
    vm: SettingsViewModel,
    passwordDialog: MutableState<Boolean>,
) {
    // Clip precedes clickable so the ripple stays inside the rounded corners, and padding follows
    // it so the padded area is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable { profileDialog.value = true }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank nickname falls back to the username, but a null nickname goes straight to the
        // fixed character. A URL is built only for a non-blank path, and pending is false with no
        // user.
        AvatarCircle(
            currentUser.value?.nickname?.ifBlank { currentUser.value?.username ?: "镜" } ?: "镜",
            currentUser.value?.avatarColor ?: "#6d8cff",
            46.dp,
            currentUser.value?.avatarUrl?.takeIf { it.isNotBlank() }?.let { vm.imageUrl(it) },
            currentUser.value?.avatarPending == true,
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the name column the leftover width, keeping the edit label at the right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(
                currentUser.value?.nickname?.ifBlank { currentUser.value?.username ?: "未登录" } ?: "未登录",
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall,
            )
            // With no user this shows only the prefix.
            Text(
                "UID " + (currentUser.value?.uid ?: ""),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Text(
            "编辑",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
    // Emitted after the card as a sibling, so its taps never open the profile dialog.
    SettingsRow(
        icon = Icons.Outlined.Lock,
        title = "修改密码",
        subtitle = "定期更换更安全",
        onClick = { passwordDialog.value = true },
    )
}
