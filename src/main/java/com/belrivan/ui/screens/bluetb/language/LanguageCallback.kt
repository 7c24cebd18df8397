/*
 * Carries a tapped language from LanguageViewHolder through LanguageAdapter to LanguageFragment.
 */
package com.belrivan.ui.screens.bluetb.language

import com.belrivan.filter.LanguageType

interface LanguageCallback {

    fun onLanguageSelected(language: LanguageType)
}
