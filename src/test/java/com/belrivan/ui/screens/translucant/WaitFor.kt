package com.belrivan.ui.screens.translucant

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, failing after a minute of real time. */
internal fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
