/*
 * View model built on BaseViewModel that adds no state or behaviour of its own.
 */
package com.belrivan.ui.screens.premium.purchase

import android.app.Application
import com.belrivan.viewmodel.BaseViewModel

class PremiumViewModel(
    application: Application,
) : BaseViewModel(application) {
}
