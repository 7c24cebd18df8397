/*
 * View model built on BaseViewModel that adds no state or behaviour of its own.
 */
package com.belrivan.ui.screens.translucant

import android.app.Application
import com.belrivan.viewmodel.BaseViewModel

class TranslucentViewModel(
    application: Application,
) : BaseViewModel(application) {
}
