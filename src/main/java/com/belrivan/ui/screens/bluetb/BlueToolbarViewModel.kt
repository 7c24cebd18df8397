/*
 * ViewModel for BlueToolbarActivity that adds nothing to BaseViewModel.
 */
package com.belrivan.ui.screens.bluetb

import android.app.Application
import com.belrivan.viewmodel.BaseViewModel

class BlueToolbarViewModel(application: Application) : BaseViewModel(application)
