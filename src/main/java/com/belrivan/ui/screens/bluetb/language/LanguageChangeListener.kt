/*
 * Host context implements it to learn which language the user picked.
 */
package com.belrivan.ui.screens.bluetb.language

import com.belrivan.filter.LanguageType

interface LanguageChangeListener {

    fun onLanguageChanged(language: LanguageType)
}
