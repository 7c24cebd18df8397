/*
 * Pairs each supported language with a display-name string resource and a code, and resolves
 * stored codes or constant names back to a constant, falling back to ENGLISH.
 */
package com.belrivan.filter

import androidx.annotation.StringRes

import com.voomie.videolivewallpaper.R

enum class LanguageType(@StringRes val value : Int, val code: String) {
    ENGLISH(R.string.language_english, "en"),
    HINDI(R.string.language_hindi, "hi");

    companion object {
        fun fromCode(code: String?) : LanguageType {
            for (value in values()) {
                if (code == value.code) return value
            }
            return ENGLISH
        }

        fun fromName(name: String?) : LanguageType {
            for (value in values()) {
                // The match is case-sensitive, so a value such as hindi falls back to ENGLISH.
                if (name == value.name) return value
            }
            return ENGLISH
        }
    }

}
