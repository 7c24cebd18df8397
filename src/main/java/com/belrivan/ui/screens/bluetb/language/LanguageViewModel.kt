package com.belrivan.ui.screens.bluetb.language

import android.app.Application
import com.belrivan.viewmodel.BaseViewModel

/**
 * ViewModel for language list.
 */
class LanguageViewModel(app: Application) : BaseViewModel(app)
