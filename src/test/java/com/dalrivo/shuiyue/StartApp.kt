package com.dalrivo.shuiyue

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: plays the host's part. Points the app's server setting at
 * `-Dserver=URL` (default: none, the app's own), launches MainActivity through the manifest, waits
 * for the first screen, prints its visible texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        System.getProperty("server")?.takeIf { it.isNotBlank() }?.let { Harness.useServer(it) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForIdle()
            println("== Visible texts")
            Harness.texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("== Picture: target/start.png")
        }
    }
}

/** What the launcher and the tests share: the app's server setting and the screen's texts. */
object Harness {
    fun useServer(url: String) {
        com.dalrivo.shuiyue.data.SessionStore(androidx.test.core.app.ApplicationProvider.getApplicationContext()).baseUrl = url
    }

    fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }))
            .filter { it.isNotBlank() } + node.children.flatMap { texts(it) }
}
