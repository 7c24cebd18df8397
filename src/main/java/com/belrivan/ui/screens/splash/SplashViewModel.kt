package com.belrivan.ui.screens.splash

import android.app.Application
import com.belrivan.viewmodel.BaseViewModel

/**
 * Adds nothing to BaseViewModel; all behaviour comes from the base class.
 */
class SplashViewModel(
    application: Application,
) : BaseViewModel(application) {
}
