package com.belrivan.media

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver

private fun dispatchScreenSize(context: Context,height:Int , function: (Int,Int) -> Unit){
    context.resources.displayMetrics.run {
        function.invoke(widthPixels,height)
    }
}

/**
 * Fires once after the first layout pass, passing the display width (not the view's width) and the
 * view's height. A view taken off the screen before that pass gets no call.
 */
fun onLayoutReady(view: View, function: (Int,Int) -> Unit){
    view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
        override fun onGlobalLayout() {
            if (view.isAttachedToWindow) dispatchScreenSize(view.context,view.height,function)
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    })
}
