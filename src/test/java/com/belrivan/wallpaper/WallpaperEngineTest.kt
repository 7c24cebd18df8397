/*
 * Robolectric tests of the live wallpaper engine built by WallpaperService, one real engine per
 * scenario on a fake surface. Setup writes two placeholder video files, stores their paths as the
 * chosen set and makes every media source last 1 s, so playback ends after a second of looper
 * time. The engine's private player is read by reflection and its video identified by matching the
 * player's data source to each file's FileProvider URI. The tests cover the loop, freeze and all
 * modes, double-tap sound, reloading when shown again, falling back to the kept static wallpaper,
 * and releasing a player still preparing.
 */
package com.belrivan.wallpaper

import android.app.WallpaperManager
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.os.Looper
import android.service.wallpaper.WallpaperService.Engine
import android.view.*
import androidx.core.content.FileProvider
import com.belrivan.media.clearWallpaperAsync
import com.belrivan.prefs.AppPrefs
import com.belrivan.ui.screens.main.home.WallpaperMode
import java.io.File
import java.io.IOException
import java.util.Vector
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class WallpaperEngineTest {
    /**
     * Read on each use, since each test runs with its own application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var videos: List<String>

    @Before
    fun setUp() {
        // Placeholder files with content "v"; only their paths and URIs matter here.
        videos = listOf("a.mp4", "b.mp4").map { File(app.filesDir, it).apply { writeText("v") }.path }
        // FileProvider keeps its roots across tests; each test has its own files dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // MediaInfo(1000, 0): a 1000 ms duration with no preparation delay for every source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        AppPrefs.storedSet = videos.toMutableSet()
    }

    /**
     * Advances the looper's clock by s ms and runs what falls due; with 0 only work already due
     * runs.
     */
    private fun idle(s: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(s))

    private fun engine(mode: WallpaperMode): Engine {
        // The mode is stored before the service is built so the new engine reads it.
        AppPrefs.voomieOption = mode
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            // A real Surface over a SurfaceTexture for the player to draw on.
            val s = Surface(SurfaceTexture(0))
            override fun getSurface() = s
        }
        return Robolectric.setupService(WallpaperService::class.java).onCreateEngine().apply {
            onCreate(holder)
            onSurfaceCreated(holder)
            // Runs the work posted while the engine prepared its player.
            idle()
        }
    }

    /**
     * getDeclaredField on the engine's own class, so the field must be declared there and not in a
     * superclass.
     */
    private val Engine.player
        get() = javaClass.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(this) as MediaPlayer

    /**
     * Fails unless exactly one stored video matches the player's data source.
     */
    private val Engine.video
        get() = videos.single { shadowOf(player).dataSource == DataSource.toDataSource(app,
            FileProvider.getUriForFile(app, app.packageName + ".provider", File(it))) }

    /**
     * A down and an up 50 ms apart at the same point.
     */
    private fun Engine.tap(t: Long) {
        onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    @Test
    fun loopFreezeAllAndDoubleTapSound() {
        val loop = engine(WallpaperMode.LOOP)
        assertTrue(loop.video in videos && loop.player.isPlaying && loop.player.isLooping)
        assertEquals(0f, shadowOf(loop.player).leftVolume)
        // Reads the platform Engine's private window flags by reflection.
        val flags = Engine::class.java.getDeclaredField("mWindowFlags").apply { isAccessible = true }.getInt(loop)
        assertEquals(0, flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) // touches reach the engine
        // The test expects taps 150 ms apart to count as a double tap that unmutes, and the next
        // pair, 850 ms later, as a separate one that mutes again.
        loop.tap(0); loop.tap(150)
        assertEquals(1f, shadowOf(loop.player).leftVolume)
        loop.tap(1000); loop.tap(1150)
        assertEquals(0f, shadowOf(loop.player).leftVolume)

        val freeze = engine(WallpaperMode.FREEZE)
        val once = freeze.player
        assertFalse(once.isLooping)
        // Two seconds cover the 1 s media, so a single play has finished.
        idle(2000)
        // The same player stays and the video stays on its last frame.
        assertSame(once, freeze.player)
        assertEquals(State.PLAYBACK_COMPLETED, shadowOf(once).state)

        val all = engine(WallpaperMode.ALL)
        val first = all.player
        all.tap(0); all.tap(150) // unmuted, and stays so on the next video
        idle(2000)
        // After the 1 s video ends a new player takes the next video, keeping the unmuted volume.
        assertNotSame(first, all.player)
        assertEquals(State.STARTED, shadowOf(all.player).state)
        assertEquals(1f, shadowOf(all.player).leftVolume)
    }

    @Test
    fun visibleAgainReloadsOnRemovedVideoOrNewModeAndClearsOnEmptySet() {
        val e = engine(WallpaperMode.LOOP)
        val playing = e.video
        // Removes the playing video from the stored set so showing the engine again must switch to
        // the other.
        AppPrefs.storedSet = (videos - playing).toMutableSet()
        e.onVisibilityChanged(true)
        idle()
        assertEquals(videos.single { it != playing }, e.video)

        AppPrefs.voomieOption = WallpaperMode.FREEZE
        e.onVisibilityChanged(true)
        idle()
        assertFalse(e.player.isLooping)

        // an empty set clears the live wallpaper: the static one kept before the picker is back
        val kept = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        // The static wallpaper to bring back once the set is empty.
        WallpaperService.cachedDrawable = BitmapDrawable(app.resources, kept)
        val wm = shadowOf(WallpaperManager.getInstance(app))
        AppPrefs.storedSet = mutableSetOf()
        e.onVisibilityChanged(true)
        // Polls up to about a second of real time, since the restore has not finished when
        // onVisibilityChanged returns.
        for (i in 0..100) if (wm.getBitmap(WallpaperManager.FLAG_SYSTEM) == null) Thread.sleep(10)
        assertSame(kept, wm.getBitmap(WallpaperManager.FLAG_SYSTEM))
    }

    @Test
    fun aPlayerStillPreparingIsReleasedWithTheSurface() {
        val e = engine(WallpaperMode.LOOP)
        e.onVisibilityChanged(false) // hidden: a new player starts preparing
        e.onSurfaceDestroyed(e.surfaceHolder)
        idle()
        // END is the shadow's state after release.
        assertEquals(State.END, shadowOf(e.player).state)
    }

    /**
     * Makes every setBitmap throw IOException to fake a full disk.
     */
    @Implements(WallpaperManager::class)
    class FullDiskWallpaperManager : ShadowWallpaperManager() {
        @Implementation
        override fun setBitmap(image: Bitmap?, hint: Rect?, backup: Boolean, which: Int): Int = throw IOException("disk full")
    }

    @Test
    @Config(shadows = [FullDiskWallpaperManager::class])
    fun aFailedRestoreOfTheKeptWallpaperCrashesNothing() {
        WallpaperService.cachedDrawable = BitmapDrawable(app.resources, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))
        // Vector is synchronized, since crashes may be reported from other threads.
        val crashes = Vector<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects any uncaught throwable from any thread instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            clearWallpaperAsync(app)
            // A second of real time for the background restore to fail.
            Thread.sleep(1000)
        } finally {
            // Restored even if the clear throws, so later tests get the usual handler.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes.toList())
    }
}
