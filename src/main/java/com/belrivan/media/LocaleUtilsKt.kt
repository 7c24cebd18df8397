/*
 * Returns a copy of a Context configured for a chosen language, and also changes the process-wide
 * default locale.
 */
package com.belrivan.media

import android.content.Context
import android.content.res.Configuration
import com.belrivan.filter.LanguageType
import com.belrivan.prefs.AppPrefs
import java.util.Locale

private fun updateContextLocale(context: Context?, languageCode: String): Context? {
    if (context == null) return null
    val locale = Locale(languageCode)
    // This changes what Locale.getDefault returns for later fallback lookups in wrapWithLanguage.
    Locale.setDefault(locale)
    val newConfig = (Configuration(context.resources.configuration)).apply {
        setLocale(locale)
    }
    return context.createConfigurationContext(newConfig)
}

@Suppress("NAME_SHADOWING")
fun Context?.wrapWithLanguage(toLanguage: LanguageType?): Context? {
    if (this == null) return null
    // The language falls back from the argument to the saved preference, then to the current
    // default locale's language, and finally to English.
    val toLanguage = toLanguage ?: AppPrefs.language ?: LanguageType.fromCode(Locale.getDefault().language)
    val languageCode = toLanguage?.code ?: LanguageType.ENGLISH.code
    return updateContextLocale(this, languageCode) ?: this
}
