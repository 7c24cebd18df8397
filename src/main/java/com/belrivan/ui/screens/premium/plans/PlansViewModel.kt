package com.belrivan.ui.screens.premium.plans

import android.app.Application
import com.belrivan.base.viewmodel.BaseViewModel

class PlansViewModel(application: Application) : BaseViewModel(application)
