package com.dalrivo.shuiyue

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import backend.Backend
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: plays the host's part. Starts the backend stand-in (or uses
 * `-Dserver=URL`), writes the app's server setting, launches MainActivity through the manifest,
 * runs the `-Dsteps` a person gives, prints the visible texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp") // a phone-sized window
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val server = System.getProperty("server").orEmpty()
        val backend = if (server.isBlank()) Backend(System.getProperty("admin").orEmpty()).also { it.start() } else null
        Harness.useServer(backend?.baseUrl ?: server)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForIdle()
            System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
                .forEach { Harness.step(rule, it) }
            rule.waitForIdle()
            println("== Visible texts")
            rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { Harness.texts(it) }.forEach { println("  $it") } // a dialog is a root of its own
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("== Picture: target/start.png")
        }
        backend?.stop()
    }
}

/** What the launcher and the tests share: the app's server setting, steps and the screen's texts. */
object Harness {
    fun useServer(url: String) {
        com.dalrivo.shuiyue.data.SessionStore(androidx.test.core.app.ApplicationProvider.getApplicationContext()).baseUrl = url
    }

    /** `type:LABEL=VALUE` types into the field showing LABEL, `click:TEXT` clicks (the exact text, else a text holding it), `wait:TEXT` waits 10 s. */
    fun step(rule: ComposeTestRule, step: String) {
        val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "type" -> rule.onAllNodes(hasSetTextAction() and hasText(arg.substringBefore('='), substring = true))
                .onFirst().performTextInput(arg.substringAfter('='))
            "click" -> (rule.onAllNodes(hasClickAction() and hasText(arg)).takeIf { it.fetchSemanticsNodes().isNotEmpty() } // the exact text first
                ?: rule.onAllNodes(hasClickAction() and hasText(arg, substring = true))).onFirst().performClick()
            "wait" -> rule.waitUntil(10_000) { rule.onAllNodes(hasText(arg, substring = true)).fetchSemanticsNodes().isNotEmpty() }
            else -> error("unknown step $step")
        }
        rule.waitForIdle()
    }

    fun texts(node: SemanticsNode): List<String> = if (node.boundsInWindow.right <= 0f) emptyList() else
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }))
            .filter { it.isNotBlank() } + node.children.flatMap { texts(it) }
}
