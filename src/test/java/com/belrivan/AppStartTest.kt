package com.belrivan

import org.robolectric.RuntimeEnvironment
import com.voomie.videolivewallpaper.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun applicationIsTheManifestOne() {
        val app = RuntimeEnvironment.getApplication() as VApp
        assertEquals(app, VApp.instance)
        assertEquals("Voomie", app.getString(R.string.app_name))
    }
}
