/*
 * For each stored theme mode, writes it into `SessionStore` before `MainActivity` starts, draws
 * the decor view into a bitmap and checks whether the left-edge pixel at mid-height is dark. With
 * native graphics mode, drawing yields real pixels to measure.
 */
package com.dalrivo.shuiyue

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.graphics.ColorUtils
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalrivo.shuiyue.data.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The rule under the start: the stored theme mode ("dark", "light", anything else follows the system: light here). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRulesTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun themeModeDarkLightOrSystem() {
        mapOf("dark" to true, "light" to false, "system" to false).forEach { (mode, dark) ->
            SessionStore(ApplicationProvider.getApplicationContext()).themeMode = mode
            // `use` closes each activity before the next mode is written.
            ActivityScenario.launch(MainActivity::class.java).use { s ->
                rule.waitForIdle()
                s.onActivity { a ->
                    val v = a.window.decorView
                    val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
                    // Luminance under 0.5 counts as dark; the mode is the message, so a failure
                    // names it.
                    assertEquals(mode, dark, ColorUtils.calculateLuminance(bmp.getPixel(2, v.height / 2)) < 0.5)
                }
            }
        }
    }
}
