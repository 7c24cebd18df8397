/*
 * Tests each route out of SplashActivity under Robolectric: a first run opens the full-screen
 * tutorial, a later run opens MainActivity after a billing message, and pausing during the delay
 * holds navigation back until resume. Each test sets the process-wide AppPrefs flags before
 * building the activity, then advances the main looper's clock by two seconds so the delayed step
 * runs.
 */
package com.belrivan.ui.screens.splash

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belrivan.prefs.AppPrefs
import com.belrivan.ui.screens.fullscreen.FullScreenActivity
import com.belrivan.ui.screens.main.MainActivity
import com.voomie.videolivewallpaper.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun firstRunOpensTheTutorialAndMarksIt() {
        // Clearing the flag makes this a first run, and the test expects the activity to set the
        // flag back to true once it opens the tutorial.
        AppPrefs.isVideoTutorial = false
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Runs every task due within the next two seconds, which covers the splash delay.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FullScreenActivity::class.java.name, started.component?.className)
        assertTrue(AppPrefs.isVideoTutorial)
    }

    @Test
    fun laterRunWithoutPlayBillingShowsTheMessageAndOpensMainUnpaid() {
        AppPrefs.isVideoTutorial = true
        AppPrefs.isPremiumVersion = false
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // A plain idle then runs whatever is due at the new time, so the dialog and the start of
        // MainActivity are both in place before the asserts.
        ShadowLooper.idleMainLooper()

        // The dialog text must be the billing_unavailable string, while the main screen still
        // opens with the premium flag left false.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.billing_unavailable),
            dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertFalse(AppPrefs.isPremiumVersion)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingWithinTheDelayOpensNothingAndReturningOpensMainOnce() {
        AppPrefs.isVideoTutorial = true
        // the first-run test drops the process-wide delay to 0
        SplashActivity::class.java.getDeclaredField("splashDelayMs").apply { isAccessible = true }.setLong(null, 2000)
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Pausing inside the delay is the case under test: nothing may start while the activity is
        // paused.
        controller.pause()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        // After resume the main screen must open once, so a second read of the started queue must
        // find nothing.
        controller.resume()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()
        assertEquals(MainActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
