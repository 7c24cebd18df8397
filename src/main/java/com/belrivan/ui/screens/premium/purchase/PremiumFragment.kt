/*
 * Shows the premium screen in a BasePermissionFragment host. Overridden properties supply its
 * layout, toolbar, title, back icon and PremiumViewModel. The host activity must implement
 * PremiumFragmentListener, and the fragment holds that reference only between onAttach and
 * onDetach. Each resume logs an analytics event, and a tap on the premium button is passed to the
 * listener as a back request.
 */
package com.belrivan.ui.screens.premium.purchase

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.android.material.button.MaterialButton
import com.belrivan.analytics.AnalyticsEvent
import com.belrivan.analytics.AnalyticsTracker
import com.belrivan.viewmodel.BasePermissionFragment
import com.voomie.videolivewallpaper.R
import app.viewmodel.ImplementationException

class PremiumFragment : BasePermissionFragment<PremiumViewModel>() {

    companion object Factory {
        fun create() = PremiumFragment().apply {
            arguments = Bundle()
        }
    }

    private var listener: PremiumFragmentListener? = null
    override val viewModelClass: Class<PremiumViewModel>
        get() = PremiumViewModel::class.java

    override val toolbarId: Int
        get() = R.id.toolbar
    override val hasToolbar: Boolean
        get() = true
    override val titleRes: Int
        get() = R.string.voomie_premium
    override val navigationIcon: Int?
        get() = R.drawable.ic_back_arrow_dark_24dp
    override val layoutId: Int
        get() = R.layout.fragment_premium

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a context that does not implement the listener throws
        // ImplementationException at once, so a missing implementation shows up on attach and not
        // as an ignored click later.
        listener = when (context) {
            is PremiumFragmentListener -> context
            else -> throw ImplementationException(PremiumFragmentListener::class.java)
        }
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsTracker.logEvent(AnalyticsEvent.PREMIUM_SCREEN_OPENED)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<MaterialButton>(R.id.premiumButton).apply {
            // Because onDetach clears listener, a click that arrives after detach does nothing.
            setOnClickListener { listener?.onBackRequested() }
        }
    }
}
