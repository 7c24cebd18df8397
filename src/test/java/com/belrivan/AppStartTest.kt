/*
 * Launches the app under Robolectric with native graphics, so views really draw into bitmaps. run
 * follows the chain of started activities from the launcher intent, and snapshot draws each one's
 * decor view to a PNG. Both runs happen in one test method against the same application, so
 * whatever the first run stores decides what the second run shows.
 */
package com.belrivan

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.belrivan.ui.screens.fullscreen.FullScreenActivity
import com.belrivan.ui.screens.main.MainActivity
import com.belrivan.ui.screens.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command (README): starts the app from the manifest's launcher activity twice, as a
 * fresh install and as a second launch, follows each screen it opens and writes a PNG of every
 * one to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The path is relative to the working directory; mkdirs creates the folder the first time and
     * does nothing once it exists.
     */
    private val screens = File("target/screens").apply { mkdirs() }

    @Test
    fun firstRunShowsTheTutorialAndTheSecondTheMainScreen() {
        // The order of these two calls matters, because the second run sees what the first run
        // left behind, and that is what makes it a second launch.
        assertEquals(listOf(SplashActivity::class.java, FullScreenActivity::class.java), run("first-run"))
        assertEquals(listOf(SplashActivity::class.java, MainActivity::class.java), run("second-run"))
    }

    private fun run(name: String): List<Class<*>> {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val shown = mutableListOf<Class<*>>()
        var intent: Intent? = launcher
        // The loop stops when a screen starts nothing further (a null intent or no component) or
        // after five screens, so a redirect loop cannot spin forever.
        while (intent?.component != null && shown.size < 5) {
            // The class is loaded by name from the intent's component; asSubclass throws if that
            // class is not an Activity.
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // Advances the paused main looper by three seconds of virtual time, so delayed posts
            // such as a splash timer run and can start the next screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            shown += type
            // The file name holds the run name, the 1-based position and the class, for example
            // first-run-2-FullScreenActivity.png.
            snapshot(activity, "$name-${shown.size}-${type.simpleName}")
            // Takes the next recorded startActivity intent, or null if none was started, which
            // ends the loop.
            intent = shadowOf(app).nextStartedActivity
        }
        return shown
    }

    private fun snapshot(activity: Activity, name: String) {
        val root = activity.window.decorView
        // A decor view that has not been laid out has width or height 0; raising each to at least
        // 1 keeps createBitmap from throwing on a zero size.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG ignores the quality value 100; use closes the file stream after writing.
        File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
