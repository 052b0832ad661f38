/*
 * Runs a foreground service that keeps private-message alerts arriving while the screen is locked.
 * Each start request goes through onStartCommand, which checks the session, enters the foreground
 * and then either stops the service or launches two coroutines on one shared scope. One coroutine
 * polls for messages and the other holds the push stream, so either can deliver a notification.
 * onDestroy closes the stream and cancels both coroutines together, and refresh is the outside
 * entry that triggers a new check.
 */
package com.dalrivo.shuiyue.notify

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.dalrivo.shuiyue.DalrivoApp
import com.dalrivo.shuiyue.data.AppVisibility
import com.dalrivo.shuiyue.data.MessageNotifier
import com.dalrivo.shuiyue.data.NotifyCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 私信保活前台服务。锁屏后仍能收到私信通知。
 *
 * 工作方式：
 *  1) DM 推送通道：dm_keep 长连接，断线 3s 后重连。
 *  2) 兜底轮询：每 30s 调一次 MessageNotifier.poll。
 *
 * 仅在「保活开关已开 & 已登录」时运行，否则自行停止。
 */
class NotifyService : Service() {

    /**
     * SupervisorJob keeps a failure in one loop from cancelling the other loop, and the IO
     * dispatcher suits the network work in both loops.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * These job handles are null until the first valid start, so repeated onStartCommand calls do
     * not launch duplicate loops.
     */
    private var pollJob: Job? = null
    private var dmJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        runCatching { NotifyCenter.ensureChannels(this) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as? DalrivoApp
        val session = app?.container?.session
        if (app == null || session == null || !session.notifyEnabled || session.token.isBlank()) {
            // startForeground is also called on this stop path, because a service started with
            // startForegroundService has to enter the foreground even if it stops at once.
            startForegroundSafe()
            stopSelf()
            return START_NOT_STICKY
        }
        startForegroundSafe()
        if (pollJob == null) pollJob = scope.launch { pollLoop(app.container) }
        if (dmJob == null) dmJob = scope.launch { dmLoop(app.container) }
        return START_STICKY
    }

    private fun startForegroundSafe() {
        val n = NotifyCenter.foreground(this, "锁屏也会收到私信提醒")
        // Each attempt is wrapped so a rejected service type falls through to the next option
        // instead of crashing the service.
        if (Build.VERSION.SDK_INT >= 34) {
            // Android API 34 分类前台服务：先尝试 remoteMessaging，再退到 dataSync。
            val ok = runCatching { startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING) }.isSuccess
            if (ok) return
            val ok2 = runCatching { startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) }.isSuccess
            if (ok2) return
        } else if (Build.VERSION.SDK_INT >= 29) {
            val ok = runCatching { startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) }.isSuccess
            if (ok) return
        }
        // This untyped call is reached below API 29 or when every typed attempt threw.
        runCatching { startForeground(NOTIFY_ID, n) }
    }

    private suspend fun pollLoop(container: com.dalrivo.shuiyue.AppContainer) {
        while (currentCoroutineContext().isActive) {
            // A failed poll is swallowed so the loop keeps running; the first poll runs
            // immediately and the delay follows.
            runCatching { MessageNotifier.poll(this, container) }
            delay(30_000)
        }
    }

    private suspend fun dmLoop(container: com.dalrivo.shuiyue.AppContainer) {
        while (currentCoroutineContext().isActive) {
            val s = container.session
            // The session is read again on every pass, so turning the switch off or logging out
            // pauses reconnects, rechecking every 10 seconds.
            if (!s.notifyEnabled || s.token.isBlank()) {
                delay(10_000); continue
            }
            MessageNotifier.markAlive(this)
            runCatching {
                container.social.streamDm("dm_keep") { ev ->
                    val msg = ev.message ?: return@streamDm
                    // A notification is shown unless the app is visible and the user has this
                    // sender's conversation open.
                    if (!AppVisibility.foreground || AppVisibility.activeDmPeer != ev.fromId) {
                        MessageNotifier.notifyIncoming(this, ev.fromId, msg.content)
                    }
                }
            }
            // streamDm 阻塞直到断开；外层 while 会重连。
            MessageNotifier.markAlive(this)
            // Checking for cancellation here skips the 3-second wait when the disconnect came from
            // shutdown.
            if (!currentCoroutineContext().isActive) break
            delay(3_000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The stream is closed before the jobs and scope are cancelled.
        runCatching {
            val app = application as? DalrivoApp
            app?.container?.social?.stopDmStream("dm_keep")
        }
        pollJob?.cancel()
        dmJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Every startForeground call reuses this id, so all of them target the same ongoing
         * notification.
         */
        private const val NOTIFY_ID = 4101

        /**
         * Callers use this after changing the switch or the login state; onStartCommand then
         * decides whether the service keeps running.
         */
        fun refresh(ctx: Context) {
            runCatching { ContextCompat.startForegroundService(ctx, Intent(ctx, NotifyService::class.java)) }
        }
    }
}
