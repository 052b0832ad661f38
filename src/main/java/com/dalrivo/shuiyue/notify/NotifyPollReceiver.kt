/*
 * Decides on each poll broadcast whether polling continues: it reads the app session, then either
 * cancels the schedule or does the work on an IO coroutine that goAsync keeps alive.
 */
package com.dalrivo.shuiyue.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dalrivo.shuiyue.DalrivoApp
import com.dalrivo.shuiyue.data.MessageNotifier
import com.dalrivo.shuiyue.data.NotifyCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 通知轮询接收器（Receiver 上下文）。
 * 仅在通知开启且已登录时执行一次拉取，随后续排下一轮并拉起 NotifyService；
 * 否则取消已排的轮询。
 */
class NotifyPollReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val appCtx = context.applicationContext
        // If the application context is not DalrivoApp, the receiver returns without cancelling or
        // rescheduling.
        val app = appCtx as? DalrivoApp ?: return
        val session = app.container.session
        // A blank token counts as logged out, and then no further poll is queued.
        if (!(session.notifyEnabled && session.token.isNotBlank())) {
            MessageNotifier.cancelSchedule(appCtx)
            return
        }
        // 在 onReceive 内同步拿到 goAsync，工作交给协程异步完成，结束后 finish()。
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Both calls are wrapped in runCatching so that a failed channel setup or poll
                // still lets rescheduling and the service start run.
                runCatching { NotifyCenter.ensureChannels(appCtx) }
                runCatching { MessageNotifier.poll(appCtx, app.container) }
                // 续排下一轮轮询。
                MessageNotifier.schedule(appCtx)
                // 再拉起一次前台 Service。
                MessageNotifier.startService(appCtx)
            } finally {
                // Called in finally so the broadcast is released even if schedule or startService
                // throws.
                pending.finish()
            }
        }
    }
}
