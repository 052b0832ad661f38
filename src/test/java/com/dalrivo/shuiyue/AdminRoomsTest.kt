/*
 * Exercises the console's chat room admin and its moderation center. Rooms are created with an
 * uploaded avatar, renamed and deleted, and the result is compared with the room list the user
 * side fetches. Moderation settles a flagged text case, a user's report and a sign-in appeal.
 * appeal follows the sign-in path: the banned account's login throws an ApiException whose payload
 * holds appealTicket, and submitAppeal sends that ticket. Backend state is seeded and read under
 * the store's lock.
 */
package com.dalrivo.shuiyue

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import backend.addCase
import backend.chatRooms
import com.dalrivo.shuiyue.data.AdminApi
import com.dalrivo.shuiyue.data.ApiClient
import com.dalrivo.shuiyue.data.ApiException
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.data.SocialRepository
import com.dalrivo.shuiyue.data.list
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The console's chat rooms and moderation, from the app's start against the stand-in, as its admin. */
@RunWith(RobolectricTestRunner::class)
class AdminRoomsTest : AdminBase() {
    /**
     * Points the harness at the backend first, so this repository talks to that server.
     */
    private val repo by lazy { Harness.useServer(backend.baseUrl); session.let { Repository(it, ApiClient(it)) } }

    /** Answers the image picker just opened with a picked file. */
    private fun pick() {
        rule.waitForIdle()
        val a = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        val uri = Uri.parse("file:///sdcard/room.png")
        // The URI is backed by 64 bytes registered on the shadow content resolver, so the upload
        // reads them with no real file.
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(64) { it.toByte() }))
        // Answers the pending picker request with success and that URI.
        shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    @Test fun chatRoomsAddWithAnAvatarEditDeleteAndTheUsersRoomListFollows() {
        console(); drawer(); rule.onAllNodesWithText("聊天室").onFirst().performClick(); see("剧情茶话会") // the app's own drawer has one too
        // The uploaded avatar's server path appears, checked only by its prefix, as the assertion
        // below also does.
        tap("新建聊天室"); field("名称", "深夜电台"); click("上传头像"); pick(); seeIn("/uploads/room-avatar-")
        gone("头像已上传"); tap("保存"); gone("名称"); see("深夜电台"); gone("已保存") // the toast sits over the sheets' buttons
        // Index 0 edits the first listed room.
        rule.onAllNodesWithText("编辑")[0].performClick(); field("名称", "水月大堂"); tap("保存"); gone("名称"); see("水月大堂"); gone("已保存")
        // Index 1 deletes the room named 剧情茶话会, which must then be gone.
        rule.onAllNodesWithText("删除")[1].performClick(); click("确定"); gone("剧情茶话会")
        val rooms = runBlocking { repo.chatRooms() }
        assertEquals(listOf("水月大堂", "深夜电台"), rooms.map { it.name })
        assertTrue(rooms[1].avatarUrl.startsWith("/uploads/room-avatar-"))
        // The store holds the same two rooms the user side lists.
        assertEquals(2, synchronized(store) { store.chatRooms.rooms.size })
    }

    /** A banned account's sign-in appeal, as the sign-in screen sends it with the ticket the refusal carries. */
    private fun appeal(name: String, reason: String) {
        // The account is created and then banned through the backend, so the login below is
        // refused.
        synchronized(store) { store.createUser(name, "pass-123", name, "$name@x.dev") }; backend.setStatus(name, "banned", "刷屏")
        // A successful login would leave the ticket empty; a refusal yields the ticket from its
        // payload.
        val ticket = try { runBlocking { repo.login(name, "pass-123") }; "" } catch (e: ApiException) { e.payload.str("appealTicket") }
        runBlocking { repo.submitAppeal(ticket, reason, emptyList()) }
    }
    /**
     * !! fails the test if the user is missing.
     */
    private fun status(name: String) = synchronized(store) { store.byName(name)!!.status }
    /**
     * A substring match lets a fragment find a row whose text is longer.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    @Test fun moderationSettlesACaseAUsersReportAndASignInAppeal() {
        // spam gets a text case; the report that follows is sent with the session after reader
        // signs in.
        Harness.useServer(backend.baseUrl); val spam = signedIn("spam", "刷屏君"); addCase(store, spam, "text", "代练上分找我")
        signedIn("reader"); runBlocking { SocialRepository(ApiClient(session)).report(spam.id, "dm", reason = "骚扰私信") }
        appeal("hal", "我没有刷屏，请复核")
        console(); page("审核中心"); see("代练上分找我")
        click("重判"); gone("代练上分找我"); gone("已重新判定") // the judge finds it a violation
        // The case then shows under the violation filter, where the first ban button bans its
        // author once confirmed.
        see("违规 1"); tap("违规 1"); see("代练上分找我"); rule.onAllNodesWithText("封禁").onFirst().performClick(); click("确定")
        // The ban lands on the server asynchronously, so the stored status is polled.
        rule.waitUntil(10_000) { status("spam") == "banned" }; gone("已封禁")
        scrollTo("骚扰私信"); click("驳回"); gone("骚扰私信"); gone("已处理")
        scrollTo("我没有刷屏"); click("通过申诉"); click("确定"); gone("我没有刷屏，请复核")
        // Approving the appeal sets hal back to active.
        assertEquals("active", status("hal"))
    }

    /** The rule: the appeal sent from sign-in is what moderation lists, and approving it lets the account sign in. */
    @Test fun anAppealReachesModerationAndApprovingItLiftsTheBan() {
        appeal("ivy", "误封了，请复核")
        // An admin token is issued straight from the store for a promoted user, so the admin API
        // is called without the console.
        val admin = AdminApi(session, app).apply { token = synchronized(store) { store.issueToken(signedIn("boss").also { it.role = "admin" }) } }
        // single() requires exactly one pending appeal, ivy's.
        val listed = runBlocking { admin.get("/api/admin/appeals?status=pending") }.list("appeals").single()
        assertEquals(listOf("ivy", "误封了，请复核"), listOf(listed.str("username"), listed.str("reason")))
        runBlocking { admin.post("/api/admin/appeals/${listed.num("id")}/approve") }
        // After approval the same password signs in and returns ivy's user.
        assertEquals("ivy", runBlocking { repo.login("ivy", "pass-123") }.user?.username)
    }
}
