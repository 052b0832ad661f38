/*
 * Starts the Backend class in-process on a free port and drives its auth endpoints over real HTTP
 * with the JDK client. The steps are an email code, registration, a bad login, and then
 * /api/auth/me with and without a token. JUnit makes a new instance for each test method, so each
 * test gets its own server, which stop shuts down afterwards. call parses every response body as a
 * JSON object, so each endpoint hit here must answer with an object, errors included.
 */
package backend

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Starts the backend stand-in in-process: register, a wrong password, then /api/auth/me with the token. */
class BackendSmokeTest {
    /**
     * Naming alice as admin user is why the account registered as alice below comes back with role
     * admin.
     */
    private val backend = Backend(adminUser = "alice")
    /**
     * start(0) takes any free port, and the returned port builds the base address, so the server
     * is already running once the instance is constructed.
     */
    private val base = "http://localhost:${backend.start(0)}"

    @After fun stop() = backend.stop()

    private fun call(method: String, path: String, body: String? = null, token: String = ""): Pair<Int, JsonObject> {
        val req = HttpRequest.newBuilder(URI(base + path)).method(method,
            body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        // The header is set only for a non-empty token, so the default call reaches /api/auth/me
        // anonymously, which must answer 401.
        if (token.isNotEmpty()) req.header("Authorization", "Bearer $token")
        val resp = HttpClient.newHttpClient().send(req.build(), HttpResponse.BodyHandlers.ofString())
        return resp.statusCode() to Json.parseToJsonElement(resp.body()).jsonObject
    }

    /**
     * Fails the test with an exception when the key is absent, instead of comparing against null.
     */
    private fun JsonObject.s(key: String) = this[key]!!.jsonPrimitive.content

    @Test fun registerLoginMe() {
        call("POST", "/api/auth/email-code", """{"email":"a@x.dev","purpose":"register"}""")
        // The code is read straight from the backend rather than from mail; !! fails the test if
        // none was recorded for that address.
        val code = backend.lastEmailCode("a@x.dev")!!
        val (s1, reg) = call("POST", "/api/auth/register",
            """{"username":"alice","password":"secret1","nickname":"A","email":"a@x.dev","code":"$code"}""")
        assertEquals(200, s1)
        assertEquals("admin", reg["user"]!!.jsonObject.s("role"))

        val (s2, bad) = call("POST", "/api/auth/login", """{"username":"alice","password":"nope"}""")
        assertTrue(s2 in 400..499 && bad.s("message").isNotBlank())

        assertEquals(401, call("GET", "/api/auth/me").first)
        val (s3, me) = call("GET", "/api/auth/me", token = reg.s("token"))
        assertEquals(200, s3)
        assertEquals("alice", me["user"]!!.jsonObject.s("username"))
    }
}
