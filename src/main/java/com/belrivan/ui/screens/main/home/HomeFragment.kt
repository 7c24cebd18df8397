/*
 * Drives the home screen's activation switch and mode radio group, turning the user's choices into
 * stored preferences and requests to set or clear the live wallpaper. Switch toggles go through
 * onActivateToggled. LOOP and FREEZE apply the state directly, while ALL first asks the view model
 * to load videos. That load's result reaches itemsObserver, which saves the names and continues
 * into applyVoomieState unless the load was flagged true. Turning on either sends the user to the
 * library or launches the wallpaper picker, and onActivityResult checks what the picker achieved.
 * The switch is resynced on every resume without firing its listener.
 */
package com.belrivan.ui.screens.main.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioGroup
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.belrivan.analytics.AnalyticsEvent
import com.belrivan.analytics.AnalyticsTracker
import com.belrivan.viewmodel.BasePermissionFragment
import com.belrivan.media.clearSelection
import com.belrivan.media.clearWallpaperAsync
import com.belrivan.media.isLiveWallpaperActive
import com.belrivan.media.isSelectionEmpty
import com.belrivan.media.observeSingle
import com.belrivan.media.requestLiveWallpaper
import com.belrivan.media.saveSelectedNames
import com.belrivan.model.VoomieModel
import com.belrivan.prefs.AppPrefs
import com.voomie.videolivewallpaper.R
import app.viewmodel.ImplementationException
import app.ext.hide
import app.ext.setClickListeners
import app.ext.show

class HomeFragment :
    BasePermissionFragment<HomeViewModel>(),
    View.OnClickListener,
    CompoundButton.OnCheckedChangeListener,
    RadioGroup.OnCheckedChangeListener {

    companion object {
        /**
         * Links the live-wallpaper picker launches in applyVoomieState and in the reminder
         * dialog's retry to their result in onActivityResult.
         */
        private const val REQUEST_CODE_WALLPAPER = 456

        fun newInstance(): HomeFragment {
            val fragment = HomeFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    /**
     * Set in onAttach and cleared in onDetach, so calls outside that window fall through the null
     * checks and do nothing.
     */
    private var callbacks: HomeCallbacks? = null

    /**
     * The Boolean is the flag given to loadItems. Switching on in ALL mode passes false, which
     * continues into the set-wallpaper flow. Picking ALL while the switch is already on passes
     * true, which only passes the list to saveSelectedNames.
     */
    private val itemsObserver: (Pair<List<VoomieModel>, Boolean>) -> Unit = {
        saveSelectedNames(it.first)
        if (!it.second)
            applyVoomieState(true)
    }

    override val layoutId: Int = R.layout.fragment_home
    override val viewModelClass: Class<HomeViewModel> = HomeViewModel::class.java

    override fun observeViewModel() {
        viewModel.wallpapers.observeSingle(this, itemsObserver)
    }

    // ── Wallpaper picker result ───────────────────────────────────────────────

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_WALLPAPER) {
            // The picker's resultCode is not read; success is judged only by whether the live
            // wallpaper is active afterwards.
            if (isLiveWallpaperActive(activity)) {
                AnalyticsTracker.logEvent(AnalyticsEvent.SET_WALLPAPER)
                AppPrefs.isOn = true
            } else {
                AnalyticsTracker.logEvent(AnalyticsEvent.SHOW_ALERT_FORGOT_SET_WALLPAPER_HOME)
                // The retry repeats the permission-then-picker chain from applyVoomieState, so a
                // second miss comes back here again.
                showRememberWallpaperDialog(
                    positive = {
                        AnalyticsTracker.logEvent(AnalyticsEvent.ALERT_FORGOT_SET_WALLPAPER_POSITIVE)
                        requestWriteSettings { requestLiveWallpaper(this, REQUEST_CODE_WALLPAPER) }
                    },
                    negative = {
                        AnalyticsTracker.logEvent(AnalyticsEvent.ALERT_FORGOT_SET_WALLPAPER_NEGATIVE)
                        activity?.let { currentActivity ->
                            if (AppPrefs.voomieOption == WallpaperMode.ALL && !isLiveWallpaperActive(activity)) {
                                // The selection is cleared only in ALL mode while the wallpaper is
                                // still inactive; in LOOP or FREEZE it is left as it was.
                                clearSelection(currentActivity)
                            }
                        }
                    }
                )
            }
        }
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement HomeCallbacks, otherwise attaching fails with
        // ImplementationException.
        callbacks = context as? HomeCallbacks
            ?: throw ImplementationException(HomeCallbacks::class.java)
    }

    override fun onDetach() {
        callbacks = null
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        // Ad visibility is re-evaluated on each resume, so a change to isPremiumVersion shows up
        // when the screen comes back.
        view?.findViewById<AdView>(R.id.adView)?.apply {
            if (AppPrefs.isPremiumVersion) {
                hide()
            } else {
                show()
                loadAd(AdRequest.Builder().build())
            }
        }
        // Sync the toggle with the live-wallpaper state every time the screen resumes.
        syncToggleSwitch()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only bCreate and tvLibrary route to onClick; the switch gets its listener later, in
        // syncToggleSwitch from onResume.
        setClickListeners(
            requireView().findViewById<View>(R.id.bCreate),
            requireView().findViewById<View>(R.id.tvLibrary),
        )
        requireView().findViewById<RadioGroup>(R.id.rgMode).setOnCheckedChangeListener(this)
        // Runs after the radio listener is set, so the check() inside it can call onCheckedChanged
        // and write the mode back into AppPrefs.
        syncModeRadio()
    }

    // ── Click handlers ────────────────────────────────────────────────────────

    override fun onClick(v: View) {
        // Clicks arriving after onDetach are ignored because callbacks is null then.
        val cb = callbacks ?: return
        when (v.id) {
            R.id.bCreate    -> cb.onCreateClicked()
            R.id.tvLibrary -> cb.onLibraryClicked()
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.swActivate -> onActivateToggled(isChecked)
        }
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        when (checkedId) {
            R.id.rbLoop   -> AppPrefs.voomieOption = WallpaperMode.LOOP
            R.id.rbFreeze -> AppPrefs.voomieOption = WallpaperMode.FREEZE
            R.id.rbAll    -> {
                AppPrefs.voomieOption = WallpaperMode.ALL
                // Reloads with true, so itemsObserver stores the fresh list without reopening the
                // set-wallpaper dialog.
                if (requireView().findViewById<SwitchMaterial>(R.id.swActivate).isChecked)
                    viewModel.loadItems(true)
            }
        }
    }

    // ── Toggle logic ──────────────────────────────────────────────────────────

    private fun onActivateToggled(on: Boolean) {
        // In ALL mode, switching on defers to the load result, which calls applyVoomieState(true)
        // after the names are saved. The off branch does the same work as applyVoomieState(false).
        when (AppPrefs.voomieOption) {
            WallpaperMode.LOOP, WallpaperMode.FREEZE -> applyVoomieState(on)
            WallpaperMode.ALL -> {
                if (on) {
                    viewModel.loadItems(false)
                } else {
                    AnalyticsTracker.logEvent(AnalyticsEvent.VOOMIE_TURNED_OFF)
                    AppPrefs.isOn = false
                    clearWallpaperAsync(activity)
                }
            }
        }
    }

    /**
     * Sets the activation switch to whether the live wallpaper is active and
     * turned on, without triggering its listener.
     */
    private fun syncToggleSwitch() {
        val swActivate = requireView().findViewById<SwitchMaterial>(R.id.swActivate)
        swActivate.setOnCheckedChangeListener(null)
        // Checked only when the system reports the live wallpaper active and the app's isOn flag
        // is true. For example, an active wallpaper with isOn false shows the switch unchecked.
        swActivate.isChecked = isLiveWallpaperActive(activity) && AppPrefs.isOn
        swActivate.setOnCheckedChangeListener(this)
    }

    /**
     * Checks the radio button matching the current [AppPrefs.voomieOption].
     */
    private fun syncModeRadio() {
        requireView().findViewById<RadioGroup>(R.id.rgMode).let { group ->
            val id = when (AppPrefs.voomieOption) {
                WallpaperMode.LOOP -> R.id.rbLoop
                WallpaperMode.FREEZE -> R.id.rbFreeze
                WallpaperMode.ALL -> R.id.rbAll
            }
            group.check(id)
        }
    }

    // ── Shared wallpaper apply logic ──────────────────────────────────────────

    private fun applyVoomieState(on: Boolean) {
        if (on) {
            AnalyticsTracker.logEvent(AnalyticsEvent.VOOMIE_TURNED_ON)
            if (isSelectionEmpty()) {
                // Nothing selected — send the user to Library to pick videos.
                callbacks?.onLibraryClicked()
            } else {
                // Ask the user to set the live wallpaper.
                AnalyticsTracker.logEvent(AnalyticsEvent.SHOW_ALERT_SET_WALLPAPER_HOME)
                // The confirm action asks for write-settings permission first, and the picker
                // launches inside that request's callback.
                showSetWallpaperDialog {
                    AnalyticsTracker.logEvent(AnalyticsEvent.ALERT_SET_WALLPAPER_OK)
                    requestWriteSettings { requestLiveWallpaper(this, REQUEST_CODE_WALLPAPER) }
                }
            }
        } else {
            AnalyticsTracker.logEvent(AnalyticsEvent.VOOMIE_TURNED_OFF)
            // isOn is cleared before the asynchronous clear, so a resume during it already shows
            // the switch unchecked.
            AppPrefs.isOn = false
            clearWallpaperAsync(activity)
        }
    }
}
