package com.cynevel.chat

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: MainActivity under Robolectric (its host) against the gateway stand-in in
 * stubs/, run past the splash; prints the texts on screen and saves a PNG of it.
 * `mvn -q test -Dtest=StartApp [-Dgoto=me] [-Dpng=target/start.png]` — with a goto page the
 * account is logged in first (a fresh start shows the login page).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        TestGateway.start()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val goto = System.getProperty("goto").orEmpty()
        if (goto.isNotEmpty()) TestGateway.login(ctx)
        val intent = Intent(ctx, MainActivity::class.java)
        if (goto.isNotEmpty()) intent.putExtra("goto", goto)
        ActivityScenario.launch<MainActivity>(intent).use {
            // past the splash, then the page's own work (gateway calls, her first lines) on the clock
            repeat(40) {
                compose.mainClock.advanceTimeBy(500); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); Thread.sleep(50)
            }
            compose.waitForIdle()
            val texts = ArrayList<String>()
            fun walk(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts.add(it.text) }
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { texts.add("[${it.text}]") }
                n.children.forEach(::walk)
            }
            walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            println("== screen texts ==\n" + texts.joinToString("\n"))
            val png = File(System.getProperty("png") ?: "target/start.png").absoluteFile
            it.onActivity { a ->
                val v = a.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                png.outputStream().use { out -> bmp.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }
            println("== screenshot: $png ==")
        }
    }
}
