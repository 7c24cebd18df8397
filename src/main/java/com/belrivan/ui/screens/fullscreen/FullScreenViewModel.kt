/*
 * Empty view model that only supplies the BaseViewModel type FullScreenActivity requires.
 */
package com.belrivan.ui.screens.fullscreen

import android.app.Application
import com.belrivan.viewmodel.BaseViewModel

class FullScreenViewModel(application: Application) : BaseViewModel(application)
