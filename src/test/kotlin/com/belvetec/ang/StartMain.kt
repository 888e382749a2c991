/*
 * Each test renders the launched activity's window with Robolectric's native graphics and then
 * collects all text semantics. The TV run also applies ShadowTvResources and leaves touch mode
 * before launch, so the screen starts in D-pad focus.
 */
package com.belvetec.ang

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.belvetec.ang.ui.main.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tun.ShadowTvResources
import java.io.File

/** The start (README): MainActivity as a phone and as a TV; writes target/NAME.png and prints the texts shown. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartMain {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun show(name: String) {
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            rule.waitForIdle()
            val view = it.window.decorView
            // The bitmap takes the decor view's measured size; PNG is lossless, so the 100 does
            // not change quality. The target directory must already exist, or opening the stream
            // throws.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/$name.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        println("$name: " + texts.flatMap { it.config[SemanticsProperties.Text] }.joinToString(" | "))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun phone() = show("phone")

    @Test
    @Config(qualifiers = "w960dp-h540dp-television", shadows = [ShadowTvResources::class])
    fun tv() {
        // This must run before show launches the activity, so the window starts out of touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        show("tv")
    }
}
