/*
 * Small helpers for views and logging. The log extensions pass the receiver to LogUtil and hand it
 * back unchanged, so they can sit inside a call chain. Other helpers attach or clear one listener
 * on many views, toggle visibility, and look up resources through VApp.instance when no Context is
 * given.
 */
package com.belrivan.media

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DimenRes
import app.ext.getColorCompat
import app.ext.hide
import app.ext.show
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.belrivan.VApp

inline fun <T> T.logDebug(tag:String = "",level:Int = 1):T{
    LogUtil.logDebug(null,level){"$tag $this"}
    return this
}

/**
 * Logs the receiver as an error (with its stack trace when it is a Throwable) and returns it.
 */
inline fun <T> T.logError(tag:String = "",level:Int = 1):T{
    LogUtil.logError(this as? Throwable,level){"$tag $this"}
    return this
}

inline fun <T> T.logInfo(tag:String = "",level:Int = 1):T{
    LogUtil.logInfo(null,level){"$tag $this"}
    return this
}

fun MutableList<View>.addViews(vararg views: View){
    views.forEach {
        this.add(it)
    }
}

/**
 * The same listener instance is set on every view, and null entries are skipped.
 */
fun View.OnClickListener.setClickListener(vararg views: View?){
    this.apply {
        views.forEach { it?.setOnClickListener(this) }
    }
}

fun View.OnClickListener.clearClickListeners(vararg views: View?){
    this.apply {
        views.forEach { it?.setOnClickListener(null) }
    }
}

fun View.OnTouchListener.setTouchListener(vararg views: ViewGroup?){
    this.apply {
        views.forEach { it?.setOnTouchListener(this) }
    }
}

fun isNotNull(value : Any?): Boolean = value?.let { true }?: false

fun isNull(value : Any?): Boolean = value?.let { false }?: true

inline fun getColorValue(colorRes:Int) = VApp.instance.getColorCompat(colorRes)

fun View.setVisibleState(state : Boolean?, gone: Boolean = true){
    if( (state ?: true) ) hide(gone) else show()
}
inline fun View.setHiddenState(state : Boolean?, gone: Boolean = true){
    setVisibleState(state?.not(), gone)
}

/**
 * The sheet is dismissed before the callback runs.
 */
fun View.setDismissOnClick( bottomSheetDialog: BottomSheetDialog,function : () -> Unit){
    setOnClickListener {
        bottomSheetDialog.dismiss()
        function.invoke()
    }
}

/**
 * A null Context falls back to the application instance.
 */
inline fun Context?.getStringById(resId:Int) = (this ?: VApp.instance).getString(resId)
inline fun getDrawableById(id:Int) = VApp.instance.getDrawable(id)
inline fun getDimensionPixelSize(@DimenRes dimenRes:Int)= VApp.instance.resources.getDimensionPixelSize(dimenRes)
