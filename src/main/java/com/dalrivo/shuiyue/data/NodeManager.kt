/*
 * Measures each configured node's latency and download throughput over HTTPS, then uses the
 * results to rank nodes and choose one in the session. Latency comes from timing GET requests to
 * /api/probe: one probe, then extra samples whose median is kept. Speed comes from parallel
 * /api/speedtest downloads, with bytes from the warm-up window left out. testAll measures latency
 * for all nodes concurrently, then speed for reachable nodes one at a time, reporting results
 * through a callback. fastestDownloadNodes and silentRefresh share cachedFastest, and once it is
 * set fastestDownloadNodes returns without testing.
 */
package com.dalrivo.shuiyue.data

import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 线路探测 + 测速。
 *
 * 延迟   ：HTTPS 真实 RTT（多次取中位数）。
 * 速度   ：多连接并发下载 /api/speedtest，偏低时复测一次取峰值。
 */
class NodeManager(private val session: SessionStore) {

    // 通用 client，延迟采样默认使用。
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // 快速匹配用的短超时 client，不重试。
    private val quickClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(2500, TimeUnit.MILLISECONDS)
        .readTimeout(3000, TimeUnit.MILLISECONDS)
        .callTimeout(3500, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Extra probes taken after the first succeeds; the median index is size / 2, so with two
     * samples the larger one is kept.
     */
    private val LATENCY_SAMPLES = 2       // RTT 采样次数，取中位数

    // 取 hostname，供 ping 使用
    private fun hostOf(node: NodeConfig): String? {
        // A malformed URL makes the URI constructor throw, which runCatching turns into null; a
        // blank host also gives null.
        val h = runCatching { URI(node.url).host }.getOrNull()
        return if (h.isNullOrBlank()) null else h
    }

    // ---- 延迟 ---------------------------------------------------------

    // 延迟采样只走 /api/probe。
    private suspend fun probeOnce(node: NodeConfig, http: OkHttpClient = client): Long = withContext(Dispatchers.IO) {
        // The timer starts before the call, so the result includes DNS, connect and TLS time as
        // well as the response.
        val t0 = System.currentTimeMillis()
        // A fresh random nonce plus ts makes every probe URL distinct, which works with the
        // no-cache header against cached replies.
        val nonce = UUID.randomUUID().toString().replace("-", "")
        val req = Request.Builder()
            .url(node.url.trimEnd(*charArrayOf()) + "/api/probe?ts=$t0&nonce=$nonce")
            .header("Cache-Control", "no-cache, no-store")
            .get()
            .build()
        // The body is closed unread because only the status matters; timeouts and connection
        // errors propagate as exceptions.
        http.newCall(req).execute().use { resp ->
            // 4xx 允许：仍可拿到 RTT，只有 5xx 视为失败
            if (resp.code >= 500) throw IOException("HTTP ${resp.code}")
        }
        System.currentTimeMillis() - t0
    }

    private suspend fun measureLatency(node: NodeConfig): NodeLatency {
        // 先测一次：失败直接短路返回，避免慢网络下浪费 N 次 12s callTimeout。
        val first = runCatching { probeOnce(node) }.getOrNull()
        if (first == null) {
            // A failed first probe yields ms -1 and ok false; testAll and test then skip the speed
            // stage for this node.
            return NodeLatency(node, -1L, false, "")
        }
        val samples = buildList {
            // 再采 LATENCY_SAMPLES 次做中位数，失败的跳过；全部失败时用首次结果
            repeat(LATENCY_SAMPLES) {
                runCatching { probeOnce(node) }.getOrNull()?.let { add(it) }
            }
        }
        // Example: samples 120 and 80 sort to [80, 120], and index 1 gives 120; if both extra
        // probes fail the list is empty and the first probe is used.
        val median = samples.sorted().getOrNull(samples.size / 2) ?: first
        return NodeLatency(node, median, true, pingMs = median)
    }

    // ---- 速度 ---------------------------------------------------------

    // hostname ICMP ping
    private suspend fun pingNode(node: NodeConfig): Long = withContext(Dispatchers.IO) {
        // With no usable host the ping result is -1 and no network call is made.
        val host = hostOf(node) ?: return@withContext -1L
        val times = mutableListOf<Long>()
        repeat(2) {
            val t0 = System.currentTimeMillis()
            try {
                // Only reachable attempts are timed, each with a 500 ms limit; the result averages
                // those, or is -1 if none succeeded.
                if (InetAddress.getByName(host).isReachable(500)) {
                    times.add(System.currentTimeMillis() - t0)
                }
            } catch (_: Exception) {}
        }
        if (times.isEmpty()) -1L else times.average().toLong()
    }

    // 4 条并发，每条 512 KiB。
    private val SPEED_CONNS = 4
    /**
     * Four connections at 512 KiB each request 2 MiB in total per run.
     */
    private val SPEED_PER_CONN = 512 * 1024
    /**
     * Reading stops once this budget, counted from start, has passed, even if bytes remain.
     */
    private val SPEED_BUDGET_MS = 4_000L
    // TCP/TLS 慢启动热身窗口：此阶段字节不计入计算。
    private val SPEED_WARM_MS = 400L

    // 独立的测速专用 client：继承连接池/TLS 会话，但覆盖三项超时。
    private val speedClient = client.newBuilder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private suspend fun measureSpeedOnce(node: NodeConfig): Double = coroutineScope {
        val start = System.nanoTime()
        val deadline = start + SPEED_BUDGET_MS * 1_000_000L
        // These atomics are shared by all connection coroutines; total sums bytes across every
        // connection.
        val total = AtomicLong(0)
        val warmBytes = AtomicLong(0)
        val warmTsNs = AtomicLong(0)
        val jobs = (0 until SPEED_CONNS).map {
            async(Dispatchers.IO) {
                runCatching {
                    val nonce = UUID.randomUUID().toString().replace("-", "")
                    val url = node.url.trimEnd(*charArrayOf()) +
                        "/api/speedtest?bytes=$SPEED_PER_CONN&nonce=$nonce" +
                        "${System.currentTimeMillis()}"
                    val req = Request.Builder()
                        .url(url)
                        .header("Cache-Control", "no-cache, no-store")
                        // 显式要求 identity，拿到真实字节数。
                        .header("Accept-Encoding", "identity")
                        .get().build()
                    // A non-success status or missing body leaves this connection at zero bytes,
                    // and runCatching keeps one failed connection from cancelling the others in
                    // the scope.
                    speedClient.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) return@use
                        val src = resp.body?.byteStream() ?: return@use
                        val buf = ByteArray(16 * 1024)
                        var lastNs = 0L
                        while (true) {
                            val read = src.read(buf)
                            if (read <= 0) break
                            val cumulative = total.addAndGet(read.toLong())
                            lastNs = System.nanoTime()
                            // 首次到过热身窗口后记下基准，避免重复打点。
                            if (warmTsNs.get() == 0L && lastNs - start >= SPEED_WARM_MS * 1_000_000L) {
                                // compareAndSet lets only the first coroutine past 400 ms record
                                // the baseline, which is the combined byte count of all
                                // connections at that moment.
                                if (warmTsNs.compareAndSet(0L, lastNs)) {
                                    warmBytes.set(cumulative)
                                }
                            }
                            // The deadline is checked only after a read returns, so a stalled read
                            // can run past it until the read timeout.
                            if (lastNs >= deadline) break
                        }
                    }
                }
            }
        }
        jobs.awaitAll()
        val endNs = System.nanoTime()
        // 有效窗口 = 热身后；未到过热身就到截止（极慢节点）则整窗计入。
        val warmTs = warmTsNs.get()
        // Example: warm-up at 0.4 s, end at 4.0 s, 2,097,152 bytes in total and 200,000 at warm-up
        // give 1,897,152 × 8 / 3.6 / 1e6 ≈ 4.22 Mbps.
        val effectiveSec = (endNs - (if (warmTs <= 0L) start else warmTs)) / 1e9
        val effectiveBytes = total.get() - (if (warmTs > 0L) warmBytes.get() else 0L)
        if (effectiveSec < 0.2 || effectiveBytes <= 0) {
            // 兜底（有效窗口过短或热身后无字节）：用含热身的总平均。
            val allSec = (endNs - start) / 1e9
            // If the whole run took 50 ms or less, the speed is 0 rather than a huge ratio.
            if (allSec > 0.05) total.get() * 8.0 / allSec / 1e6 else 0.0
        } else {
            effectiveBytes * 8.0 / effectiveSec / 1e6
        }
    }

    // 低于 24 Mbps 时追加一轮复测，取两次中较高者。
    private suspend fun measureSpeed(node: NodeConfig): Double {
        val a = measureSpeedOnce(node)
        if (a >= 24.0) return a
        // If the second run fails it counts as 0, so maxOf returns the first result.
        val b = runCatching { measureSpeedOnce(node) }.getOrDefault(0.0)
        return maxOf(a, b)
    }

    // ---- 对外 API -----------------------------------------------------

    /** 单节点：延迟 + 速度。 */
    suspend fun test(node: NodeConfig): NodeLatency {
        val lat = measureLatency(node)
        // Nodes with failed latency are returned without a speed test.
        if (!lat.ok) return lat
        val mbps = runCatching { measureSpeed(node) }.getOrDefault(0.0)
        return lat.copy(speedMbps = mbps)
    }

    /** 并发测所有节点。每完成一条就回调 [onResult]，便于 UI 实时刷新。 */
    suspend fun testAll(onResult: ((NodeLatency) -> Unit)? = null): List<NodeLatency> = coroutineScope {
        val nodes = session.nodes.value
        if (nodes.isEmpty()) return@coroutineScope emptyList()

        // awaitAll waits for every latency result before any callback fires, so the first
        // callbacks arrive together.
        val latencies = nodes.map { n -> async { measureLatency(n) } }.awaitAll()
        latencies.forEach { onResult?.invoke(it) }

        // map runs sequentially, so each node's speed test runs alone; each reachable node is
        // reported twice, first without speed and then with it.
        val merged = latencies.map { lat ->
            if (!lat.ok) lat else {
                // 测速失败时速度记为 0
                val mbps = runCatching { measureSpeed(lat.node) }.getOrDefault(0.0)
                lat.copy(speedMbps = mbps).also { onResult?.invoke(it) }
            }
        }
        merged
    }

    /** 最近一次选出的最快节点，下次调用优先使用。 */
    @Volatile var cachedFastest: NodeConfig? = null
        private set

    /**
     * 返回下载时可尝试的节点列表。规则：下载 Mbps 降序 + 同速按延迟升序。
     * 有缓存时缓存节点在前、其余节点按原顺序排在后面（不重复测）。
     */
    suspend fun fastestDownloadNodes(): List<NodeConfig> {
        // With a cache, no testing happens: the cached node comes first even if it is no longer in
        // the session list, followed by the other session nodes in their order.
        cachedFastest?.let { cached ->
            return listOf(cached) +
                session.nodes.value.filterNot { it.id == cached.id }
        }
        val results = testAll()
        // Failed nodes are dropped; if none succeed the cache is reset to null and the list is
        // empty.
        val sorted = results.filter { it.ok }
            .sortedWith(
                compareByDescending<NodeLatency> { it.speedMbps }
                    .thenBy { if (it.pingMs >= 0) it.pingMs else it.ms }
            )
        val ranked = sorted.map { it.node }
        cachedFastest = ranked.firstOrNull()
        return ranked
    }

    suspend fun fastestDownloadNode(): NodeConfig? = fastestDownloadNodes().firstOrNull()

    /**
     * 页面打开时的“悄悄选优”：若当前没有可用的选中节点，或最佳节点明显更快，就静默切换。
     */
    suspend fun silentRefresh(): Boolean {
        val nodes = session.nodes.value
        if (nodes.isEmpty()) return false
        // Any exception from testing leaves the selection unchanged and returns false.
        val results = runCatching { testAll() }.getOrNull() ?: return false
        val best = selectBest(results) ?: return false
        cachedFastest = best.node   // 无论切或不切都更新缓存，下次点开免测
        val selectedNode = session.selectedNode
        val selectedId = selectedNode?.id
        val selected = results.firstOrNull { it.node.id == selectedId }
        val selectedOk = selectedNode != null && selected != null && selected.ok
        val selectedMbps = selected?.speedMbps ?: 0.0
        // 只有在最佳比当前明显好才切换，避免抖
        val betterEnough = best.speedMbps > selectedMbps * 1.35 && best.speedMbps - selectedMbps > 0.5
        // A switch happens when the selected node is missing, untested, failed, or clearly slower.
        if (selectedOk && !betterEnough) return false
        session.selectNode(best.node.id)
        return true
    }

    /**
     * 选节点的评分规则：
     *  主分：下载 Mbps 最高优先。
     *  同分再按延迟升序兜底。
     *  若实测 Mbps 都是 0（例如带宽极差），即退回到用延迟最小。
     */
    fun selectBest(results: List<NodeLatency>): NodeLatency? {
        val ok = results.filter { it.ok }
        if (ok.isEmpty()) return null
        // Negating latency makes the maximum favour the lowest latency among equal speeds; with
        // all speeds at 0, latency alone decides.
        return ok.maxWithOrNull(
            compareBy<NodeLatency> { it.speedMbps }
                .thenBy { -(if (it.pingMs >= 0) it.pingMs else it.ms) }
        )
    }

    /** 仅按延迟挑选（无测速阶段时拿来初选）。 */
    suspend fun quickMatch(): NodeLatency? = coroutineScope {
        val nodes = session.nodes.value
        if (nodes.isEmpty()) return@coroutineScope null
        val results = nodes.map { n ->
            async(Dispatchers.IO) {
                // Each node gets a single probe on the short-timeout client that does not retry.
                runCatching { probeOnce(n, quickClient) }
                    .map { NodeLatency(n, it, true, pingMs = it) }
                    .getOrElse { NodeLatency(n, -1L, false, "") }
            }
        }.awaitAll()
        // The lowest single probe time wins and is selected at once, with no speed test.
        val best = results.filter { it.ok }.minByOrNull { it.ms } ?: return@coroutineScope null
        session.selectNode(best.node.id)
        best
    }
}
