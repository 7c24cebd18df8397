/*
 * Checks that AppPrefs values read back as written, and that removeSelected writes its change to
 * the preferences file on disk, not only to memory. The second test reaches the private
 * preferences field, and the mFile field of the SharedPreferences object, by reflection to read
 * that file.
 */
package com.belrivan.prefs

import com.belrivan.filter.LanguageType
import com.belrivan.media.removeSelected
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppPrefsTest {

    @Test
    fun savedLanguageReadsBack() {
        AppPrefs.language = LanguageType.HINDI
        assertEquals(LanguageType.HINDI, AppPrefs.language)
        AppPrefs.language = LanguageType.ENGLISH
        assertEquals(LanguageType.ENGLISH, AppPrefs.language)
    }

    @Test
    fun removedVideoIsWrittenToTheFile() {
        AppPrefs.storedSet = mutableSetOf("/v/a.mp4", "/v/b.mp4")
        AppPrefs.isOn = true
        removeSelected("/v/a.mp4") {}

        assertEquals(setOf("/v/b.mp4"), AppPrefs.storedSet)
        // The reflection depends on the field names preferences and mFile, so renaming either
        // breaks this test.
        val prefs = AppPrefs::class.java.getDeclaredField("preferences").apply { isAccessible = true }.get(AppPrefs)
        val file = prefs.javaClass.getDeclaredField("mFile").apply { isAccessible = true }.get(prefs) as File
        // Reading the raw file shows that the removal reached the disk.
        assertFalse(file.readText().contains("/v/a.mp4"))
    }
}
