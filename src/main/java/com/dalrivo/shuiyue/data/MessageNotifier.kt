package com.dalrivo.shuiyue.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.notify.NotifyPollReceiver
import com.dalrivo.shuiyue.notify.NotifyService

/**
 * Direct-message notifications while the app is in the background: an alarm that wakes
 * [NotifyPollReceiver] every [POLL_INTERVAL_MS], and the keep-alive [NotifyService].
 */
object MessageNotifier {
    const val POLL_INTERVAL_MS = 15 * 60 * 1000L
    private const val ALIVE_MS = 60_000L

    /** Starts or stops the schedule and the service after the setting or the sign-in changed. */
    fun refresh(ctx: Context) {
        val session = SessionStore(ctx)
        if (session.notifyEnabled && session.token.isNotBlank()) {
            schedule(ctx)
            startService(ctx)
        } else {
            cancelSchedule(ctx)
            ctx.stopService(Intent(ctx, NotifyService::class.java))
        }
    }

    private fun pollIntent(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
        ctx, 4102, Intent(ctx, NotifyPollReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** Plans the next poll; an earlier plan is replaced. */
    fun schedule(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        am.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + POLL_INTERVAL_MS,
            pollIntent(ctx),
        )
    }

    fun cancelSchedule(ctx: Context) {
        ctx.getSystemService(AlarmManager::class.java)?.cancel(pollIntent(ctx))
    }

    /** Starts the keep-alive service unless it reported itself alive within the last minute. */
    fun startService(ctx: Context) {
        val last = prefs(ctx).getLong(KEY_ALIVE, 0L)
        if (System.currentTimeMillis() - last < ALIVE_MS) return
        NotifyService.refresh(ctx)
    }

    fun markAlive(ctx: Context) {
        prefs(ctx).edit().putLong(KEY_ALIVE, System.currentTimeMillis()).apply()
    }

    /**
     * Posts one notification for each thread with unread messages newer than the last poll, then
     * moves the mark. Nothing is posted while the app is in the foreground.
     */
    suspend fun poll(ctx: Context, container: AppContainer) {
        val session = container.session
        if (!session.notifyEnabled || session.token.isBlank()) return
        val since = session.notifyLastAt
        val fresh = container.social.threads().threads.filter { it.unread > 0 && it.lastAt > since && !it.lastFromMe }
        if (fresh.isEmpty()) return
        session.notifyLastAt = fresh.maxOf { it.lastAt }
        if (AppVisibility.foreground) return
        fresh.forEach { t ->
            NotifyCenter.postMessage(ctx, t.user.nickname.ifBlank { t.user.username }, t.lastMessage, "dm_${t.user.id}")
        }
    }

    /** A message that arrived on the live stream. */
    fun notifyIncoming(ctx: Context, fromId: Long, content: String) {
        SessionStore(ctx).notifyLastAt = System.currentTimeMillis()
        NotifyCenter.postMessage(ctx, "新私信", content, "dm_$fromId")
    }

    private const val KEY_ALIVE = "notify_alive_at"
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("dalrivo.session", Context.MODE_PRIVATE)
}
