package com.belrivan.prefs

import com.belrivan.filter.LanguageType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPrefsTest {

    @Test
    fun savedLanguageReadsBack() {
        AppPrefs.language = LanguageType.HINDI
        assertEquals(LanguageType.HINDI, AppPrefs.language)
        AppPrefs.language = LanguageType.ENGLISH
        assertEquals(LanguageType.ENGLISH, AppPrefs.language)
    }
}
