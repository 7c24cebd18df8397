/*
 * Base fragment that, on every resume, gives the view's toolbar a top margin equal to the status
 * bar height read from the platform dimension resource.
 */
package com.belrivan.ui.screens.translucant.toolbar

import androidx.appcompat.widget.Toolbar
import android.view.ViewGroup
import com.belrivan.viewmodel.BasePermissionFragment
import com.belrivan.viewmodel.BaseViewModel
import com.voomie.videolivewallpaper.R

abstract class ToolbarInsetFragment<VM : BaseViewModel> : BasePermissionFragment<VM>() {

    protected val statusBarHeight: Int
        get() {
            var height = 0
            // getIdentifier returns 0 when the resource is missing, and then the height stays 0.
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                height = resources.getDimensionPixelSize(resourceId)
            }
            return height
        }

    protected fun applyToolbarInset() {
        val toolbar: Toolbar? = view?.findViewById(R.id.toolbar)
        val layoutParams = toolbar?.layoutParams
        val params = layoutParams as? ViewGroup.MarginLayoutParams
        // Nothing happens without a view, a toolbar or margin params; left, right and bottom
        // margins are set to 0.
        params?.setMargins(0, statusBarHeight, 0, 0)
    }

    override fun onResume() {
        super.onResume()
        applyToolbarInset()
    }
}
