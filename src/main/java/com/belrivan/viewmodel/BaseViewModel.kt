package com.belrivan.viewmodel

import android.app.Application
import e.b.h_2

abstract class BaseViewModel(application: Application) : app.viewmodel.BaseViewModel(application) {
    /**
     * Protected extension, so only subclasses can call it on an h_2.
     */
    protected fun <T> h_2<T>.applySchedulers(): h_2<T> = D(e.b.o0.a.c()).v(e.b.f0.b.a.a())
}
