/*
 * Checks the data layer against tiny local HTTP servers. The checks cover how ApiClient turns
 * error bodies into ApiException, how it recovers from a 401 by moving to another saved node or
 * else clears the token, how SessionStore filters and normalizes nodes, and how the lenient JSON
 * reads numbers and tags. Each server answers every path with one fixed status and body; only
 * /api/auth/me answers differently. [stop] shuts all the servers down after each test.
 */
package com.dalrivo.shuiyue.data

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under every job: ApiClient's errors and 401 recovery, SessionStore's nodes, lenient DTOs. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val servers = mutableListOf<HttpServer>()
    private val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    /** A server on localhost whose every answer is [status] with [body]; /api/auth/me answers [me]. */
    private fun serve(status: Int, body: String, me: Int = 401): String {
        // Port 0 lets the OS pick a free port, so tests never clash over a port.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex ->
            val (code, text) = if (ex.requestURI.path == "/api/auth/me") me to "{}" else status to body
            val bytes = text.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
        }
        s.start(); servers += s
        // Returns a host name rather than the bare IP, because nodes given as a bare IP are
        // dropped, as a later test shows.
        return "http://localhost:${s.address.port}"
    }

    @After fun stop() = servers.forEach { it.stop(0) }

    @Test fun errorBodyMessageSurfacesInApiException() = runBlocking {
        val session = SessionStore(ctx).apply { baseUrl = serve(409, """{"error":"taken","message":"用户名已被占用"}""") }
        try {
            ApiClient(session).request("POST", "/api/auth/register", JsonObject(emptyMap()), auth = false)
            fail("no exception")
        } catch (e: ApiException) {
            // The message, status and code all come from the 409 body, not from the HTTP reason
            // phrase.
            assertEquals("用户名已被占用", e.message); assertEquals(409, e.status); assertEquals("taken", e.code)
        }
    }

    @Test fun unauthorizedRecoversOnAnotherNodeElseClearsTheSession() = runBlocking {
        val dead = serve(401, "{}")
        // Only this node answers /api/auth/me with 200, so it is where recovery can land.
        val alive = serve(200, """{"ok":true}""", me = 200)
        val session = SessionStore(ctx)
        session.saveAuth("t1", null)
        session.saveNodes(listOf(NodeConfig("a", "A", dead), NodeConfig("b", "B", alive)))
        session.selectNode("a")
        val res = ApiClient(session).request("GET", "/api/wallet")
        assertEquals("true", res.str("ok"))
        // After recovery the session has switched to the working node and kept the same token.
        assertEquals(alive, session.baseUrl)
        assertEquals("t1", session.token)

        session.saveNodes(listOf(NodeConfig("a", "A", dead)))
        // With no other node left, the request gives an empty object instead of throwing, and the
        // token is cleared.
        assertEquals(JsonObject(emptyMap()), ApiClient(session).request("GET", "/api/wallet"))
        assertEquals("", session.token)
    }

    @Test fun nodesGivenAsBareIpAreDroppedAndAnUnknownUrlBecomesACustomNode() {
        val stored = SessionStore(ctx)
        stored.saveNodes(listOf(NodeConfig("ip", "IP", "http://10.1.2.3:8080"), NodeConfig("h", "H", "http://localhost:9")))
        // A second store reads what the first one saved, so the filtering shows up on load.
        val session = SessionStore(ctx)
        assertEquals(listOf("h"), session.nodes.value.map { it.id })

        // The scheme is added and the trailing slash removed. Because the address matches no saved
        // node, a custom-prefixed node is added beside "h", which makes two.
        session.baseUrl = "localhost:7070/"
        assertEquals("http://localhost:7070", session.baseUrl)
        assertTrue(session.selectedNode.id.startsWith("custom-"))
        assertEquals(2, session.nodes.value.size)
    }

    @Test fun lenientFieldsReadNumbersGivenAsTextAndTagsGivenAsOneString() {
        val json = ApiClient(SessionStore(ctx)).json
        val w = json.decodeFromString(Wallet.serializer(), """{"points":"120.0"}""")
        assertEquals(120L, w.points)
        // An empty string reads as 0, not as an error.
        assertEquals(0L, json.decodeFromString(Wallet.serializer(), """{"points":""}""").points)
        val app = json.decodeFromString(AppItem.serializer(), """{"id":3,"tags":"古风, 悬疑","avgCost":"12.5"}""")
        // A comma-separated string is split and each tag trimmed.
        assertEquals(listOf("古风", "悬疑"), app.tags)
        assertEquals(12.5, app.avgCost, 0.0)
    }
}
