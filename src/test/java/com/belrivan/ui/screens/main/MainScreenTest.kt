/*
 * Exercises MainActivity end to end under Robolectric. The tests cover the home fragment, the
 * extraction of two bundled clips into Movies/Voomie, back handling with the drawer, and every
 * entry point to premium. They also check the side-menu rows and their targets, the Create and
 * Library buttons behind the overlay permission, the wallpaper mode radios, and the activation
 * switch through the live wallpaper picker and its reminder dialog. Finally they check how a
 * launch link in the FCM extra is handled. Every test calls start() first, which builds the
 * activity that the `a` helper reads through `ctl`.
 */
package com.belrivan.ui.screens.main

import android.Manifest.permission.*
import android.app.*
import android.content.*
import android.content.pm.*
import android.graphics.drawable.ColorDrawable
import android.os.Environment.*
import android.net.Uri
import android.os.Looper
import android.view.*
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat.START
import androidx.drawerlayout.widget.DrawerLayout
import com.belrivan.VApp
import com.belrivan.fcm.FCMService
import com.belrivan.prefs.AppPrefs
import com.belrivan.ui.screens.bluetb.BlueToolbarActivity
import com.belrivan.ui.screens.bluetb.BlueToolbarActivity.ScreenType.*
import com.belrivan.ui.screens.fullscreen.FullScreenActivity
import com.belrivan.ui.screens.main.home.*
import com.belrivan.ui.screens.premium.PremiumActivity
import com.belrivan.wallpaper.WallpaperService
import com.voomie.videolivewallpaper.R
import java.io.File
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    // Set by start(); reading `a` before start() throws because the lateinit field is
    // uninitialised.
    private lateinit var ctl: ActivityController<MainActivity>
    private val a get() = ctl.get()

    // Grants storage, settings and wallpaper permissions and overlay drawing, so gated actions go
    // ahead unless a test revokes them. link goes into the FCM url extra and is null when omitted.
    private fun start(link: String? = null) {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_SETTINGS, SET_WALLPAPER_COMPONENT)
        ShadowSettings.setCanDrawOverlays(true)
        ctl = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(FCMService.urlExtraKey, link)).setup()
    }

    // Polls up to 100 times, 20 ms apart, for the folder to hold two entries, then returns the
    // count. If the folder does not exist, list() is null and `!!` throws.
    private fun clips() = File(app.getExternalFilesDir(DIRECTORY_MOVIES), "Voomie")
        .run { repeat(100) { if (list()?.size != 2) Thread.sleep(20) }; list()!!.size }
    private fun click(id: Int) = a.findViewById<View>(id).performClick()
    // Null when nothing has been started since the last call, because reading consumes the
    // recorded intent.
    private fun next(): Intent? = shadowOf(a).nextStartedActivity
    private fun Intent.cls() = component!!.className
    private val premium = PremiumActivity::class.java.name
    private val fullScreen = FullScreenActivity::class.java.name
    // Returns the first extra whose value is a ScreenType, whatever key it is stored under.
    private fun Intent.screen() = extras!!.run { keySet().map { get(it) } }.firstOrNull { it is BlueToolbarActivity.ScreenType }
    // Advances the main looper clock by one second and runs everything that falls due in that
    // window.
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    // computeScroll between two idles lets the drawer's settle step run before its open state is
    // read.
    private fun DrawerLayout.settledOpen(): Boolean { idle(); computeScroll(); idle(); return isDrawerOpen(START) }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun positive() = dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }
    // A synthetic event at (1,1) with downTime 0 and eventTime 9.
    private fun View.touch(action: Int) = dispatchTouchEvent(MotionEvent.obtain(0, 9, action, 1f, 1f, 0))

    @Test
    fun startExtractsClipsDrawerBackAndPremium() {
        start()
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.clContainer) is HomeFragment)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.adView).visibility)
        assertEquals(2, clips())
        val drawer = a.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The drawer is opened without animation; back must then close the drawer rather than
        // finish the activity.
        drawer.openDrawer(START, false)
        a.onBackPressed()
        assertFalse(drawer.settledOpen())
        assertFalse(a.isFinishing)

        for (id in listOf(R.id.ivPremium, R.id.tvGetPremium)) {
            click(id)
            assertEquals(premium, next()!!.cls())
        }
        AppPrefs.isPremiumVersion = true
        // Pausing and resuming makes the screen re-read the premium flag.
        ctl.pause().resume()
        for (id in listOf(R.id.tvGetPremium, R.id.adView)) assertEquals(View.GONE, a.findViewById<View>(id).visibility)
        // performClick returns false when no click listener is set, so the hidden prompt no longer
        // reacts.
        assertFalse(click(R.id.tvGetPremium))
        // With the drawer closed, back finishes the activity.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun sideMenuRowsOpenTheirTargetsAndCloseTheDrawer() {
        start()
        val drawer = a.findViewById<DrawerLayout>(R.id.drawerLayout)
        // Opens the drawer, presses the row, checks the pressed highlight colour, releases, and
        // expects the drawer to be closed and an activity to have been started.
        fun tap(id: Int): Intent {
            drawer.openDrawer(START, false)
            val row = a.findViewById<View>(id)
            row.touch(MotionEvent.ACTION_DOWN)
            assertEquals(a.getColor(R.color.bg_menu_item_selected), (row.background as ColorDrawable).color)
            row.touch(MotionEvent.ACTION_UP)
            assertFalse(drawer.settledOpen())
            return next()!!
        }
        assertEquals(fullScreen, tap(R.id.llVideoTutorial).cls())
        assertEquals(fullScreen, tap(R.id.llExplained).cls())
        assertEquals(TERMS_SCREEN, tap(R.id.llTerms).screen())
        assertEquals(FAQ_SCREEN, tap(R.id.llFAQ).screen())
        assertEquals(LANGUAGE_SCREEN, tap(R.id.llLanguage).screen())
        assertEquals(premium, tap(R.id.llSubscriptions).cls())
        // Feedback starts a chooser whose EXTRA_INTENT wraps the mailto SENDTO intent.
        val mail = tap(R.id.llFeedBack).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        // a cancelled touch (a drawer drag) opens nothing
        a.findViewById<View>(R.id.llTerms).run { touch(MotionEvent.ACTION_DOWN); touch(MotionEvent.ACTION_CANCEL) }
        assertNull(next())
    }

    @Test
    fun homeCreateLibraryGatesAndModeRadio() {
        start()
        click(R.id.bCreate)
        assertEquals(SELECT_MOVIE_SCREEN, next()!!.screen())
        click(R.id.tvLibrary)
        assertEquals(VOOMIE_LIBRARY_SCREEN, next()!!.screen())
        // Overlay drawing is revoked here, so Create shows a dialog, and cancelling it must start
        // nothing.
        ShadowSettings.setCanDrawOverlays(false) // refused overlay: the action is dropped
        click(R.id.bCreate)
        dialog()!!.cancel()
        assertNull(next())

        // The Freeze radio writes its mode to the preferences straight away.
        click(R.id.rbFreeze)
        assertEquals(WallpaperMode.FREEZE, AppPrefs.voomieOption)
    }

    @Test
    fun activateSwitchPickerResultAndAllMode() {
        start()
        click(R.id.swActivate) // nothing selected yet: to the library
        assertEquals(VOOMIE_LIBRARY_SCREEN, next()!!.screen())
        ctl.pause().resume()

        // Waits for the two extracted clips, because the ALL mode selects whatever is saved.
        clips()
        click(R.id.rbAll)
        click(R.id.swActivate) // ALL: every saved video becomes the selection, then the prompt
        // Waits up to 201 rounds of a 10 ms sleep plus one looper second for the prompt dialog.
        for (i in 0..200) if (dialog() == null) { Thread.sleep(10); idle() }
        assertEquals(2, AppPrefs.storedSet!!.size)
        // Confirming the prompt opens the system live wallpaper picker for a result.
        positive()
        val picker = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.action)

        // not set: the remember dialog offers the picker again
        shadowOf(a).receiveResult(picker, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.remember_set_wallpaper_alert),
            dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
        positive()
        val again = shadowOf(a).nextStartedActivityForResult.intent
        // The app's service is made the active wallpaper before an OK result is delivered, after
        // which the on flag must be set.
        WallpaperManager.getInstance(a).setWallpaperComponent(ComponentName(a, WallpaperService::class.java))
        shadowOf(a).receiveResult(again, Activity.RESULT_OK, null)
        assertTrue(AppPrefs.isOn)
    }

    @Test
    fun storageLinkIsDownloadedAndItsCompletionOpensTheLibrary() {
        // A Firebase Storage link is treated as a download instead of a page to open.
        start("https://firebasestorage.googleapis.com/v0/b/app/o/clip.mp4?alt=media")
        // The download id is kept in preferences under this key, with -1 meaning no download is
        // pending.
        val id = VApp.preferences.getLong("Video_DownloadID", -1)
        val request = shadowOf(shadowOf(a.getSystemService(DownloadManager::class.java)).getRequest(id))
        // The file goes to the app's Downloads dir, named after the last segment of the link path,
        // clip.mp4.
        assertEquals(File(app.getExternalFilesDir(DIRECTORY_DOWNLOADS), "clip.mp4").path, request.destination.path)

        // The completion broadcast for that id opens the library with the downloaded file as data
        // and clears the stored id.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
        val library = shadowOf(app).nextStartedActivity
        assertEquals(BlueToolbarActivity::class.java.name, library.cls())
        assertEquals(request.destination, library.data)
        assertEquals(-1L, VApp.preferences.getLong("Video_DownloadID", -1))
    }

    @Test
    fun aLaunchLinkIsNotOpenedAgainWhenTheScreenIsRecreated() {
        val page = "https://example.com/news"
        // A fake browser is registered so that the VIEW intent for the page resolves.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "browser.Main" } })
        start(page)
        assertEquals(page, next()!!.dataString)
        // Recreating the activity with the same launch intent must not open the link a second
        // time.
        ctl.recreate()
        assertNull(next())
    }
}
