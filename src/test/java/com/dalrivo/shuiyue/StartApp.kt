package com.dalrivo.shuiyue

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import backend.Backend
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The README's start command: plays the host's part. Starts the backend stand-in (or uses
 * `-Dserver=URL`), writes the app's server setting, launches MainActivity through the manifest,
 * runs the `-Dsteps` a person gives, prints the visible texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h891dp") // a phone-sized window; in a wider one dialogs that hold a text field never settle under Robolectric
class StartApp {
    @get:Rule(order = 0) val drain = Harness.drain() // a run again after a failed step (surefire's reruns) settles too
    // The screens' effects run on the main thread, as on a device (the rule's default resumes them on the network's thread).
    @OptIn(ExperimentalTestApi::class) @get:Rule(order = 1) val rule = createEmptyComposeRule(Harness.onMainThread())

    @Test fun start() {
        val server = System.getProperty("server").orEmpty()
        val backend = if (server.isBlank()) Backend(System.getProperty("admin").orEmpty()).also { it.start() } else null
        Harness.useServer(backend?.baseUrl ?: server)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForIdle()
            val failed = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
                .firstNotNullOfOrNull { step -> runCatching { Harness.step(rule, step) }.exceptionOrNull()?.let { step to it } }
            failed?.let { (step, e) -> println("== Step failed: $step\n  ${e.message?.lineSequence()?.firstOrNull { it.isNotBlank() }}") }
            rule.waitForIdle()
            println("== Visible texts")
            rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { Harness.texts(it) }.forEach { println("  $it") } // a dialog is a root of its own
            scenario.onActivity { activity ->
                Harness.editTexts(activity.window.decorView).forEach { println("  [${it.text}]") } // the chat inputs, Android EditTexts
                shadowOf(activity).peekNextStartedActivity()?.let { started -> // what the app handed to another app last
                    val offered = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: started // a chooser's offer
                    println("== Started: " + listOfNotNull(started.action, offered.action.takeIf { offered !== started }, offered.type, offered.dataString).joinToString(" "))
                    offered.getStringExtra(Intent.EXTRA_TEXT)?.lines()?.take(12)?.forEach { println("  $it") }
                }
                val view = activity.window.decorView
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                WindowInspector.getGlobalWindowViews().filter { it.isShown }.forEach { window -> // the activity's, then each dialog's at its place
                    val at = IntArray(2).also { window.getLocationOnScreen(it) }
                    canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); window.draw(canvas); canvas.restore()
                }
                File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("== Picture: target/start.png")
            failed?.let { throw it.second }
        }
        backend?.stop()
    }
}

/** What the launcher and the tests share: where effects run, the dispatcher drain, the app's server setting, steps and the screen's texts. */
object Harness {
    /** Effects on the main thread, run by the rule's clock. Compose's test environment adds its own interceptor beside
     *  the dispatcher given, and a `withContext(Dispatchers.IO)` body, which takes the dispatcher's place, then fell back to
     *  that interceptor: on the main thread, where a stream's read never returned. Given to the clock alone, the dispatcher
     *  leaves that interceptor the only one, and `Dispatchers.IO` replaces it, as it replaces the main one on a device. */
    fun onMainThread(): CoroutineContext = StandardTestDispatcher().let { clock -> object : CoroutineContext by clock { override fun plus(context: CoroutineContext) = context } }

    // Compose's one dispatcher per JVM (AndroidUiDispatcher.Main) stops for good when Robolectric drops a post of
    // its that is still queued at a test's end: run the queue after the Compose rule has closed, and, for a post
    // made later from another thread, run what the dispatcher holds (which clears its flag) before each test.
    fun drain() = object : ExternalResource() {
        override fun before() {
            val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            (d.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(d) as Runnable).run()
        }
        override fun after() = shadowOf(Looper.getMainLooper()).idle()
    }

    fun useServer(url: String) {
        com.dalrivo.shuiyue.data.SessionStore(androidx.test.core.app.ApplicationProvider.getApplicationContext()).baseUrl = url
    }

    /** One step a person takes; the README lists them. `TEXT#N` picks the N-th of equal controls. */
    fun step(rule: ComposeTestRule, step: String) {
        val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val key = if (verb == "type") arg.substringBefore('=') else arg // type:LABEL#N=TEXT
        val (text, n) = Regex("(.*)#(\\d+)").matchEntire(key)?.destructured?.let { (t, i) -> t to i.toInt() - 1 } ?: (key to 0)
        fun pressable(by: SemanticsMatcher) = rule.onAllNodes(hasClickAction() and by).takeIf { it.fetchSemanticsNodes().size > n }
        fun field(label: String) = rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[n]
        val activity by lazy { ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single() as ComponentActivity }
        val looper = shadowOf(Looper.getMainLooper())
        rule.waitForIdle() // what came before settles first (a test's own click, whose redraw the step reads)
        when (verb) {
            "type" -> field(text).performTextInput(arg.substringAfter('='))
            "clear" -> field(text).performTextClearance()
            "click" -> (pressable(hasText(text)) ?: rule.onAllNodes(hasClickAction() and hasText(text, substring = true)))[n].press(text) // the exact text first
            "desc" -> (pressable(hasContentDescription(text)) ?: rule.onAllNodes(hasContentDescription(text)))[n].press(text)
            "hold" -> rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick) and hasText(text, substring = true))[n].press(text, SemanticsActions.OnLongClick)
            "tap" -> rule.onAllNodes(isRoot())[n].let { root -> // tap:X,Y in dp of the picture (#N: in the N-th window, a dialog's)
                val at = root.fetchSemanticsNode().positionOnScreen
                root.performTouchInput { click(text.split(',').map { it.trim().toFloat() * density }.let { (x, y) -> Offset(x, y) - at }) } }
            "scroll" -> repeat(40) { // swipes the list holding TEXT, else the last one that scrolls up and down, until TEXT shows
                if (runCatching { rule.onAllNodes(hasText(text, substring = true)).onFirst().assertIsDisplayed() }.isSuccess) return@repeat
                (rule.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText(text, substring = true))).takeIf { it.fetchSemanticsNodes().isNotEmpty() }
                    ?: rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))).onLast().performTouchInput { swipeUp() }
                rule.mainClock.advanceTimeBy(1000)
            }
            "edit" -> editTexts(activity.window.decorView).first().append(arg) // after what the input holds (an @name)
            "ime" -> rule.onNode(hasSetTextAction() and isFocused()).performImeAction() // the keyboard's action key on the field typed into
            "pick" -> shadowOf(activity).nextStartedActivityForResult.let { // hands the picker just opened the file ARG
                val uri = Uri.fromFile(File(arg).absoluteFile)
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri, null), ShadowMediaPlayer.MediaInfo(180_000, 0)) // a device decodes it: three minutes of sound
                activity.activityResultRegistry.dispatchResult(it.requestCode, Activity.RESULT_OK, Intent().setData(uri)) }
            "back" -> activity.onBackPressedDispatcher.onBackPressed()
            "sleep" -> repeat(arg.toInt() * 10) { // the clocks of the main looper and of Compose run SECONDS on, ten times as fast as real time
                looper.idleFor(Duration.ofMillis(100)); rule.mainClock.advanceTimeBy(100); Thread.sleep(10) }
            "wait" -> rule.waitUntil(30_000) { rule.onAllNodes(hasText(arg, substring = true)).fetchSemanticsNodes().isNotEmpty() }
            else -> error("unknown step $step")
        }
        rule.mainClock.advanceTimeByFrame() // a frame passes, as on a device: effects queued on the main thread run
        rule.waitForIdle()
    }

    // The click's own action: a touch's release is checked on a node that the click may already have redrawn.
    // A disabled control keeps its action, but a person's press does nothing there: the step fails and names it.
    private fun SemanticsNodeInteraction.press(name: String, on: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>> = SemanticsActions.OnClick) {
        val node = fetchSemanticsNode()
        check(SemanticsProperties.Disabled !in node.config) { "$name is disabled" }
        node.config[on].action!!()
    }
    fun editTexts(v: View): List<EditText> = listOfNotNull((v as? EditText)?.takeIf { it.isShown }) + ((v as? ViewGroup)?.children?.flatMap { editTexts(it) }.orEmpty())

    fun texts(node: SemanticsNode): List<String> = if (node.boundsInWindow.right <= 0f) emptyList() else
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }))
            .filter { it.isNotBlank() } + node.children.flatMap { texts(it) }
}
