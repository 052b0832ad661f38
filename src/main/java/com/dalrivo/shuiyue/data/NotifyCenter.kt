/*
 * Registers notification channels, posts direct-message notifications and builds the silent
 * ongoing notification used for background keep-alive. ensureChannels has to run before
 * postMessage or foreground on Android 8 and later, because both build against channel ids that
 * the system honours only once those channels are registered. Message and ongoing notifications
 * share one tap target from contentIntent, which opens MainActivity on the "dm" page. canPost
 * gates message posting, and requestBatteryExemption sends the user to the system exemption
 * prompt.
 */
package com.dalrivo.shuiyue.data

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dalrivo.shuiyue.MainActivity
import com.dalrivo.shuiyue.R

/**
 * 本地系统通知。后台保活使用静默常驻通知。
 */
object NotifyCenter {

    /**
     * The app cannot change a channel's importance or sound after the channel is created, so new
     * settings for any of these ids only take effect under a different id.
     */
    const val CHANNEL_DM = "jh_dm"
    const val CHANNEL_KEEP = "jh_keep_v2"        // 通知显示模式后台保活
    const val CHANNEL_KEEP_QUIET = "jh_keep_min" // 无通知显示保活

    /**
     * Each channel is created only when getNotificationChannel returns null, so repeated calls are
     * harmless and keep any changes the user made to existing channels. If no NotificationManager
     * is available, the method returns without doing anything.
     */
    fun ensureChannels(ctx: Context) {
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (mgr.getNotificationChannel(CHANNEL_DM) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL_DM, "消息通知", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "私信与系统通知"
                    enableVibration(true)
                    setShowBadge(true)
                },
            )
        }
        // 常驻通道
        if (mgr.getNotificationChannel(CHANNEL_KEEP) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL_KEEP, "后台消息提醒", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "保持后台连接，有新消息时提醒"
                    setShowBadge(false)
                    setSound(null, null)
                },
            )
        }
        // 最低重要级、锁屏隐藏的保活通道
        if (mgr.getNotificationChannel(CHANNEL_KEEP_QUIET) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL_KEEP_QUIET, "后台服务", NotificationManager.IMPORTANCE_MIN).apply {
                    description = "仅用于保持后台连接，不显示提醒"
                    setShowBadge(false)
                    setSound(null, null)
                    enableVibration(false)
                    lockscreenVisibility = Notification.VISIBILITY_SECRET
                },
            )
        }
    }

    /**
     * A fixed request code of 1001 plus FLAG_UPDATE_CURRENT means every call reuses the same
     * PendingIntent and refreshes its extras. CLEAR_TOP brings an existing MainActivity forward
     * instead of stacking a new one on top.
     */
    private fun contentIntent(ctx: Context): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("open_page", "dm")
        }
        return PendingIntent.getActivity(
            ctx, 1001, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** 是否具备通知权限（Android13+ 需 POST_NOTIFICATIONS）。 */
    fun canPost(ctx: Context): Boolean {
        // Below Android 13 there is no runtime notification permission, so the check falls back to
        // the app-level notification switch.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        }
    }

    /** 申请电池免优化。 */
    fun requestBatteryExemption(ctx: Context) {
        val pm = ctx.getSystemService(PowerManager::class.java) ?: return
        // Returning early means the system prompt is shown only while the app is still subject to
        // battery optimization.
        if (pm.isIgnoringBatteryOptimizations(ctx.packageName)) return
        // runCatching swallows a failed launch, for example when no activity handles this settings
        // action. NEW_TASK lets the call work from a non-Activity context.
        runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    fun postMessage(ctx: Context, from: String, body: String, key: String) {
        // Without permission the message is dropped silently, with no queue or retry.
        if (!canPost(ctx)) {
            return
        }
        val n = NotificationCompat.Builder(ctx, CHANNEL_DM)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(from)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(contentIntent(ctx))
            .build()
        // The id comes from key.hashCode(), so a second message with the same key replaces the
        // first, as does any key whose hash happens to match.
        runCatching { NotificationManagerCompat.from(ctx).notify(key.hashCode(), n) }
    }

    /**
     * 静默常驻通知：显示模式使用低重要级通道，否则仅使用最低重要级保活通道。
     */
    fun foreground(ctx: Context, text: String): Notification {
        // The mode is read on every call. For example, a false value selects jh_keep_min, the
        // title "后台服务" and PRIORITY_MIN. The returned Notification is not posted here.
        val showPersistent = SessionStore(ctx).keepNotificationVisible
        val channel = if (showPersistent) CHANNEL_KEEP else CHANNEL_KEEP_QUIET
        return NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(if (showPersistent) "消息提醒运行中" else "后台服务")
            .setContentText(text)
            .setPriority(if (showPersistent) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_MIN)
            .setSilent(true)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(contentIntent(ctx))
            .build()
    }
}
