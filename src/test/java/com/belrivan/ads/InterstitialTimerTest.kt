/*
 * Checks the interstitial timer through AdManager's shared interstitial field. Opening the FAQ
 * screen and advancing the main looper past 61 virtual seconds should leave an ad request in
 * flight for the unit named in resources. untilNoInterstitial waits until a failed request clears.
 * The test then checks that the timer starts again, and that the premium flag stops further
 * requests.
 */
package com.belrivan.ads

import android.os.Looper
import com.belrivan.prefs.AppPrefs
import com.belrivan.ui.screens.bluetb.BlueToolbarActivity
import com.belrivan.ui.screens.bluetb.BlueToolbarActivity.ScreenType
import com.voomie.videolivewallpaper.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InterstitialTimerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * start only records the intent; buildActivity replays it, and the 61 s idle runs every timer
     * that falls due within that span.
     */
    private fun faqPastTheInterval() {
        BlueToolbarActivity.start(app, ScreenType.FAQ_SCREEN)
        Robolectric.buildActivity(BlueToolbarActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    }

    private fun untilNoInterstitial() {
        repeat(40) {
            if (AdManager.interstitial == null) return
            // The real sleep gives the failing load time off the main thread, and idling then
            // delivers its callback; 40 rounds bound the wait to about four real seconds.
            Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        }
        fail("the interstitial request never ended")
    }

    @Test
    fun theTimerRequestsAnInterstitialForTheConfiguredUnitFromUnpaidUsersOnly() {
        faqPastTheInterval()
        val ad = AdManager.interstitial!!
        assertEquals(app.getString(R.string.interstitial_ad_unit_id), ad.adUnitId)
        assertTrue(ad.isLoading)
        // with no network here the request fails to load, and the timer starts again
        untilNoInterstitial()
        // Another 61 s after the failure is expected to start a fresh request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(AdManager.interstitial!!.isLoading)

        // Premium is set before the pending request clears, so the next screen held past the
        // interval must request nothing.
        AppPrefs.isPremiumVersion = true
        untilNoInterstitial()
        faqPastTheInterval()
        assertNull(AdManager.interstitial)
    }
}
