/*
 * Runs the chat screens. The lobby shows a room list with unread-mention badges, and one entered
 * room holds a message list that is fetched once and then kept current by a reconnecting stream.
 * Each public action launches a coroutine on safeScope and writes its result into Compose state
 * that the UI reads. Failures land in error, or go to ErrorBus if they escape the inner handler.
 * enter cancels the old poll and stream, checks after each network step that the user is still in
 * the same room, and only then starts polling and streaming; back stops the stream and restarts
 * the lobby poll. Bubble text lives in shown, filled by fillShown after prefetchMessages has
 * warmed the translations.
 */
package com.dalrivo.shuiyue.ui.vm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

import com.dalrivo.shuiyue.data.ChatRedPacket
import com.dalrivo.shuiyue.data.ChatRoom
import com.dalrivo.shuiyue.data.ChatRoomMessage
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.L10n
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.data.SessionStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// 聊天室：列表 / 进入 / 单室消息 + 红包随消息下发。
class ChatRoomViewModel(private val repo: Repository, private val session: SessionStore) : ViewModel() {
    /**
     * Zero means no signed-in user. fillShown and prefetchMessages then skip the "is it mine"
     * check, so every message is treated as someone else's.
     */
    val myUserId: Int get() = session.user.value?.id?.toInt() ?: 0
    /**
     * The room-stream loop. startRoomStream cancels the previous loop before replacing it, and
     * stopRoomStream clears it.
     */
    private var streamJob: Job? = null

    var rooms by mutableStateOf<List<ChatRoom>>(emptyList()); private set
    var room by mutableStateOf<ChatRoom?>(null); private set
    /**
     * The setter is internal, so other code in the module can replace the list. Every append in
     * this class checks the id first, so each id appears once.
     */
    var messages by mutableStateOf<List<ChatRoomMessage>>(emptyList()); internal set
    var loading by mutableStateOf(false); private set
    var sending by mutableStateOf(false); private set
    var error by mutableStateOf(""); private set
    // 全局未读 @ 计数（roomId → 计数），列表页角标
    var unreadMentions by mutableStateOf<Map<Int, Int>>(emptyMap()); private set
    // 当前房间我被 @ 但未读的消息 id 列表（用于气泡高亮）
    var roomMentions by mutableStateOf<List<Long>>(emptyList()); private set

    /**
     * The lobby poll loop. startPolling cancels any earlier loop before launching, so repeated
     * enter and back calls do not stack loops.
     */
    private var pollJob: Job? = null

    /**
     * Rooms load as soon as the ViewModel is created, but no poll runs until enter or back is
     * called.
     */
    init { loadRooms() }

    // 每条消息（按 id）展示的文案，key = 消息 id
    val shown = mutableStateMapOf<Long, String>()

    /**
     * If the room fetch fails, error is set and rooms and badges stay unchanged. If only the
     * mention fetch fails, it falls back to an empty list, which clears every badge.
     */
    fun loadRooms() {
        safeScope.launch {
            try {
                loading = true; error = ""
                try {
                    val r = repo.chatRooms()
                    rooms = r
                    // 同步拉一次未读 @ 计数
                    val mc = runCatching { repo.chatMentions() }.getOrDefault(emptyList())
                    // associate keeps the last count for a repeated roomId, so [(3,1),(3,4)]
                    // becomes {3=4}.
                    unreadMentions = mc.associate { it.roomId to it.count }
                } catch (e: Exception) {
                    error = e.message ?: "聊天室加载失败"
                } finally {
                    loading = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }


    fun enter(room: ChatRoom) {
        // Both background jobs are cancelled before the list is cleared, so no stale stream can
        // append old-room messages into the new room.
        pollJob?.cancel(); stopRoomStream()
        this.room = room; messages = emptyList()
        safeScope.launch {
            try {
                loading = true; error = ""
                try {
                    val resp = repo.chatRoomMessages(room.id)
                    // Translations are warmed before the messages are published so that fillShown
                    // can use them. This call suspends, and the user may switch rooms meanwhile.
                    prefetchMessages(resp.messages)
                    // If a newer enter or back has changed room, this result is dropped and
                    // neither the poll nor the stream starts. The finally block still resets
                    // loading.
                    if (this@ChatRoomViewModel.room != room) return@launch
                    // The server's copy of the room, when present, replaces the list item, so the
                    // later guards compare against entered.
                    val entered = resp.room ?: room
                    this@ChatRoomViewModel.room = entered
                    messages = applyPackets(resp.messages, resp.redPackets)
                    fillShown(messages)
                    // 拉未读 @ 列表（只挑未读）
                    val mn = runCatching { repo.chatRoomMentions(room.id) }.getOrDefault(emptyList())
                    // Compares against entered rather than the argument, because the line that
                    // stored entered replaced the state value.
                    if (this@ChatRoomViewModel.room != entered) return@launch
                    // A read_at of 0 means unread. For mentions (5, read_at 0) and (9, read_at
                    // 12), only message 5 is highlighted.
                    roomMentions = mn.filter { it.read_at == 0L }.map { it.message_id }
                    // 有未读 @ 就标记已读
                    if (roomMentions.isNotEmpty()) {
                        // A failure of the read call is ignored, but the local badge for this room
                        // is removed anyway.
                        runCatching { repo.readChatMentions(room.id) }
                        unreadMentions = unreadMentions - room.id
                    }
                    if (this@ChatRoomViewModel.room != entered) return@launch
                    // Polling keeps running inside a room, so the lobby list and badges are fresh
                    // when the user returns.
                    startPolling()
                    startRoomStream(room.id)
                } catch (e: Exception) {
                    error = e.message ?: "进入聊天室失败"
                } finally {
                    loading = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    // 语音转文字
    suspend fun transcribe(url: String): String = repo.transcribe(url)

    // 把一段文字翻译为系统语言；译不出时返回原文
    suspend fun translate(text: String): String =
        L10n.translateBatch(listOf(text))[text.trim()] ?: text

    // 把页面上的错误写入聊天室状态
    fun reportError(message: String) { error = message }

    // 语音转文字：先上传录音，再按上传地址转写
    suspend fun transcribeVoice(bytes: ByteArray): String {
        // NO_WRAP produces base64 on one line with no inserted line breaks.
        val b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
        val url = repo.uploadChatFile("voice.m4a", b64)
        return repo.transcribe(url)
    }

    /** 清除当前房间的未读 @ 标记 */
    fun dismissMentions() {
        // Highlights clear at once. The room's badge is removed only after the read call finishes,
        // whether it succeeded or failed.
        val rid = room?.id ?: return
        roomMentions = emptyList()
        safeScope.launch {
            runCatching { repo.readChatMentions(rid) }
            unreadMentions = unreadMentions - rid
        }
    }


    // 返回聊天大厅。
    fun back() {
        // Clearing shown here means the next room starts without earlier translations.
        stopRoomStream(); room = null; messages = emptyList(); shown.clear()
        loadRooms()
        startPolling()
    }

    fun send(content: String) {
        val r = room ?: return
        // Whitespace-only text is ignored, as is a new send while the sending flag is still set.
        val t = content.trim(); if (t.isBlank() || sending) return
        safeScope.launch {
            try {
                sending = true
                try {
                    val m = repo.sendChatRoomMessage(r.id, t)
                    // The stream may already have appended this id, and the check keeps a single
                    // copy. fillShown keeps the user's own text untranslated.
                    if (m != null && messages.none { x -> x.id == m.id }) { messages = messages + m; fillShown(listOf(m)) }
                } catch (e: Exception) {
                    error = e.message ?: "发送失败"
                } finally {
                    sending = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    // 发图片：base64 → 上传拿 url → 发 [img]url[/img] 消息
    fun sendImage(bytes: ByteArray, filename: String) {
        val r = room ?: return
        safeScope.launch {
            try {
                val b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
                val url = repo.uploadChatFile(filename, b64)
                // The image goes out as a tagged body. fillShown leaves it raw, and plainChatText
                // strips it before prefetching.
                val m = repo.sendChatRoomMessage(r.id, "[img]$url[/img]")
                if (m != null && messages.none { x -> x.id == m.id }) messages = messages + m
            } catch (e: Exception) {
                error = e.message ?: "图片发送失败"
            }
        }
    }

    // 发语音：base64 → 上传拿 url → 发 [audio]url|秒数[/audio] 消息，按需再转文字
    fun sendVoice(bytes: ByteArray, seconds: Int, autoTranscribe: Boolean = false) {
        val r = room ?: return
        safeScope.launch {
            try {
                val b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
                val url = repo.uploadChatFile("voice.m4a", b64)
                // The duration is clamped to at least 1, so a 0-second recording is sent as
                // [audio]url|1[/audio].
                val sent = repo.sendChatRoomMessage(r.id, "[audio]$url|${seconds.coerceAtLeast(1)}[/audio]")
                if (sent != null && messages.none { x -> x.id == sent.id }) messages = messages + sent
                if (!autoTranscribe) return@launch
                runCatching { transcribe(url) }
            } catch (e: Exception) {
                error = e.message ?: "语音发送失败"
            }
        }
    }

    // 发红包：钻石总额 + 份数（群聊手气红包）
    fun sendRedPacket(total: Int, count: Int) {
        val r = room ?: return
        safeScope.launch {
            try {
                // The returned message is added only if the stream has not already added that id.
                val m = repo.sendChatRedPacket(r.id, total, count)
                if (m != null && messages.none { x -> x.id == m.id }) messages = messages + m
            } catch (e: Exception) {
                error = e.message ?: "红包发送失败"
            }
        }
    }

    // 领取红包，成功后重新拉取当前房间消息以刷新红包状态。
    fun claimRedPacket(id: Int) {
        safeScope.launch {
            try {
                // The claim runs first, then the room is refetched so packet state comes from the
                // server. If the user has left the room by then, nothing is refetched.
                repo.claimRedPacket(id)
                val r = room ?: return@launch
                val resp = repo.chatRoomMessages(r.id)
                // Replaces the whole list with the fetched messages, merging each packet's claimed
                // flag.
                messages = applyPackets(resp.messages, resp.redPackets)
                refreshShown()
            } catch (e: Exception) {
                error = e.message ?: "领取失败"
            }
        }
    }


    // 按当前消息重新计算 shown
    fun refreshShown() {
        if (messages.isNotEmpty()) fillShown(messages)
    }

    // 别人发的文字消息翻译为系统语言后展示；自己的消息和图片 / 语音 / 红包保持原文。
    internal fun fillShown(list: List<ChatRoomMessage>) {
        val me = myUserId
        for (m in list) {
            val raw = m.content
            // The user's own messages are never translated; when myUserId is 0 this branch never
            // matches.
            if (me > 0 && m.userId == me) { shown[m.id] = raw; continue }
            // Image, audio and red-packet bodies are kept raw; every other body is passed to
            // L10n.tr.
            if (raw.startsWith("[img]") || raw.startsWith("[audio]") || raw.startsWith("[redpacket]")) {
                shown[m.id] = raw
            } else {
                shown[m.id] = L10n.tr(raw)   // 客户端翻译原文为系统语言
            }
        }
    }

    // 去掉 [xxx]…[/xxx] 形式的标签块，只留纯文字
    private fun plainChatText(content: String): String =
        Regex("""\[[a-zA-Z]+\][\s\S]*?\[/[a-zA-Z]+\]""")
            .replace(content, " ")
            .trim()

    // 把别人的文字消息一次性批量预取翻译
    internal suspend fun prefetchMessages(list: List<ChatRoomMessage>) {
        val me = myUserId
        val zhs = list
            .filter { !(me > 0 && it.userId == me) }
            .map { plainChatText(it.content) }
            .filter { it.isNotBlank() }
            .distinct()
        // When only the user's own messages or media remain, for example, no prefetch call is
        // made.
        if (zhs.isEmpty()) return
        try {
            L10n.prefetch(zhs)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Translation is best-effort; the message list must still show originals.
        }
    }

    // 把响应里的红包按 id 合并到对应的 [redpacket] 消息上
    private fun applyPackets(
        list: List<ChatRoomMessage>,
        packets: List<ChatRedPacket>,
    ): List<ChatRoomMessage> {
        // With no packets, each message keeps whatever redPacket it already carries.
        if (packets.isEmpty()) return list
        val byId = packets.associateBy { it.id }
        // Matches only a body that is exactly the tag around digits, so
        // "[redpacket]42[/redpacket]" yields 42. Any extra text or a non-digit id leaves the
        // message unchanged.
        val re = Regex("""^\[redpacket](\d+)\[/redpacket]$""")
        return list.map { m ->
            val pid = re.find(m.content)?.groupValues?.getOrNull(1)?.toIntOrNull()
            val pkt = pid?.let { byId[it] } ?: return@map m   // 没有对应红包的消息原样保留
            // 合并本人 claimed 状态：消息自带的或新拉的，任一为 true 即已领取
            val mergedClaimed = pkt.claimed || (m.redPacket?.claimed == true)
            m.copy(redPacket = pkt.copy(claimed = mergedClaimed))
        }
    }

    // 每 15s 轮询聊天室列表和未读 @ 计数
    private fun startPolling() {
        pollJob?.cancel()
        pollJob = safeScope.launch {
            try {
                while (isActive) {
                    // The delay comes first, so the first refresh runs 15000 ms after start rather
                    // than immediately.
                    delay(15000)
                    // A failed room fetch keeps the current list, while a failed mention fetch
                    // below clears all badges.
                    rooms = runCatching { repo.chatRooms() }.getOrElse { rooms }
                    // 未读 @ 角标随轮询刷新
                    val mc = runCatching { repo.chatMentions() }.getOrDefault(emptyList())
                    unreadMentions = mc.associate { it.roomId to it.count }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    // 订阅当前房间的消息流，收到还没有的消息就追加。
    private fun startRoomStream(roomId: Int) {
        streamJob?.cancel()
        streamJob = safeScope.launch {
            try {
                if (!isActive) return@launch
                // Reads messages when each item arrives, so messages appended by sends count as
                // already present.
                val onMsg: (ChatRoomMessage) -> Unit = { msg ->
                    val ids = messages.mapTo(LinkedHashSet()) { it.id }
                    if (ids.add(msg.id)) launch {
                        prefetchMessages(listOf(msg))
                        // A send's own answer may have appended it while the prefetch ran.
                        if (messages.none { x -> x.id == msg.id }) messages = messages + msg
                        fillShown(listOf(msg))
                    }
                }
                // 连不上/断了就 3s 后重连（首次失败也重试）
                while (isActive) {
                    try {
                        // Whether this returns or throws, the loop waits 3000 ms and reconnects
                        // until the job is cancelled, including after a failed first connect.
                        repo.streamChatRoom(roomId, onMsg)
                    } catch (e: Exception) {
                    }
                    delay(3000)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    private fun stopRoomStream() {
        streamJob?.cancel()
        streamJob = null
        // Called by enter and back before the room changes. It cancels the loop and also tells the
        // repository to stop its room stream.
        repo.stopChatRoomStream()
    }

    /**
     * Ends both loops and the repository stream when the ViewModel is destroyed.
     */
    override fun onCleared() { pollJob?.cancel(); streamJob?.cancel(); repo.stopChatRoomStream(); super.onCleared() }
}
