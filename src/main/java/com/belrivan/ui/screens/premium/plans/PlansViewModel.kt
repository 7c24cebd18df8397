/*
 * Adds nothing to BaseViewModel; PlansFragment keeps all billing and plan state itself.
 */
package com.belrivan.ui.screens.premium.plans

import android.app.Application
import com.belrivan.viewmodel.BaseViewModel

class PlansViewModel(application: Application) : BaseViewModel(application)
