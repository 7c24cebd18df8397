/*
 * Ties the activity lifecycle to app-wide ad counting, language handling and permission flows.
 * attachBaseContext wraps the context for a language and records the stored language. onResume
 * then recreates the activity when the stored language has changed since. Overlay permission
 * results come back through the single allowCallback field. checkOverlayPermission sets it, and it
 * is invoked from the dialog's cancel path, from the settings result in onActivityResult or when
 * no settings screen exists. Storage permission requests keep their subscription in disposable
 * until onDestroy.
 */
package com.belrivan.viewmodel

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.AppBarLayout
import com.belrivan.VApp
import com.belrivan.filter.LanguageType
import com.belrivan.prefs.AppPrefs
import com.belrivan.media.LogUtil
import com.belrivan.media.getDrawableById
import com.belrivan.media.wrapWithLanguage
import com.belrivan.media.observeSingle
import com.voomie.videolivewallpaper.R
import app.viewmodel.BaseViewModel
import app.viewmodel.BaseVmActivity
import app.viewmodel.Refreshable
import app.permissions.PermissionRequester
import io.reactivex.disposables.Disposable

abstract class BaseActivity<T : BaseViewModel> :
    BaseVmActivity<T>(), Refreshable {

    /**
     * Holds the callback of the latest checkOverlayPermission call, and each new check replaces
     * it. Until a check stores one, it only logs.
     */
    private var allowCallback: (Boolean) -> Unit = { LogUtil.logInfo { "By some reason allowDrawOnAppsCallback has not been initialized!" } }
    private var language: LanguageType? = null
    private var disposable: Disposable? = null
    private var toolbar: Toolbar? = null

    @RequiresApi(Build.VERSION_CODES.M)
    private fun startOverlaySettings(requestCode: Int) {
        try {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName"))
            startActivityForResult(intent, requestCode)
        } catch (ignore: ActivityNotFoundException) { // Settings Activity not found for some reason
            // With no settings screen to open, the caller still gets an answer based on the
            // current overlay permission.
            allowCallback(Settings.canDrawOverlays(this))
        }

    }

    private fun disableToolbarOutline() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<AppBarLayout>(R.id.appBar)?.outlineProvider = null
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun showOverlayPermissionDialog() {
        showAlertDialog(
                messageRes = R.string.drawing_over_other_apps,
                titleRes = R.string.permission_title,
                cancelable = true,
                positiveRes = R.string.settings,
                positiveFun = { startOverlaySettings(REQUEST_CODE_DRAW_ON_APPS) },
                negativeRes = null,
                negativeFun = { allowCallback(Settings.canDrawOverlays(this)) })
    }

    /**
     * Called from onPause. It must stay paired with resumeAds, which onResume calls, so that
     * VApp's activity count goes up and down once per visible period.
     */
    protected open fun suspendAds() {
        VApp.instance.decrementActivities()
    }

    protected open fun resumeAds() {
        VApp.instance.incrementActivities()
    }

    /** Recreates the activity if the stored language differs from the one it was created with. */
    protected fun recreateIfLanguageChanged() {
        if (language != AppPrefs.language) {
            recreate()
        }
    }

    protected fun checkOverlayPermission(allowCallback: (Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                this.allowCallback = allowCallback
                showOverlayPermissionDialog()
            } else {
                allowCallback(true)
            }
        } else {
            // Below Android M there is no runtime overlay check here, so the callback gets true
            // directly.
            allowCallback(true)
        }
    }

    /** Requests the external storage permissions and passes the result to allowCallback.
    */
    protected fun requestStoragePermissions(allowCallback: (Boolean) -> Unit) {
        val permissions = arrayListOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        //Writing is only requested below 29 : Android 10.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // The subscription is kept so onDestroy can dispose it. The Boolean result goes straight
        // to allowCallback.
        disposable = PermissionRequester(supportFragmentManager)
                .request(*permissions.toTypedArray())
                .subscribe(allowCallback)
    }

    protected fun setFragmentToolbar(fragment: Fragment, resTitle: Int?, resIcon: Int, addToBackStack: Boolean) {
        showFragment(fragment, addToBackStack)

        // A null title resource clears both the action bar title and the tvToolbarTitle text. The
        // icon is applied only if setupToolbar has stored a toolbar.
        supportActionBar?.title = if (resTitle != null) getString(resTitle) else ""
        findViewById<TextView>(R.id.tvToolbarTitle)?.text = if (resTitle != null) getString(resTitle) else ""
        toolbar?.navigationIcon = getDrawableById(resIcon)
    }

    protected fun setLanguage(languageType: LanguageType?) {
        this.language = languageType
    }

    protected fun enableTranslucentStatusBar() {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    protected fun setupToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        this.toolbar = toolbar
    }

    override fun observeTimeUp() {
        // With no ad manager, nothing is observed. Inside run, this is the ad manager, so its
        // loadAd is called with this activity when timeUpLiveData emits.
        VApp.instance.adManager?.run {
            timeUpLiveData.observeSingle(this@BaseActivity) {
                this.loadAd(this@BaseActivity)
            }
        }
    }

    override fun onRetry() {
        // Not implemented
    }

    open override fun getProgressViewId(): Int {
        return R.id.flProgressView
    }

    open override fun getFooterId(): Int {
        return -1
    }

    /*************************************************************************
     *****************************    Dialog
     ************************************************************************/
    /** Extension of the superMethod; adds a negative button and a cancel handler. */
    override fun showAlertDialog(
            @StringRes messageRes: Int,
            @StringRes titleRes: Int?,
            cancelable: Boolean,
            @StringRes positiveRes: Int,
            positiveFun: () -> Unit,
            @StringRes negativeRes: Int?,
            negativeFun: () -> Unit
    ) {
        // On a finishing activity no dialog is built, so neither callback runs.
        if (!isFinishing) { // Check if activity is running.
            val builder = AlertDialog.Builder(this)
            builder.setMessage(messageRes)
            builder.setCancelable(cancelable)
            // Cancelling the dialog runs the negative action.
            builder.setOnCancelListener { negativeFun() }
            if (titleRes != null) builder.setTitle(titleRes)
            builder.setPositiveButton(positiveRes) { dialogInterface, i -> positiveFun() }
            // Without a negative resource, negativeFun is still reached through the cancel
            // listener when cancelable is true.
            if (negativeRes != null) {
                builder.setNegativeButton(negativeRes) { dialogInterface, i -> negativeFun() }
            }
            builder.show()
        }
    }

    @CallSuper
    override fun onResume() {
        super.onResume()
        resumeAds()
        // Compares against the language recorded in attachBaseContext, so a change made on another
        // screen is applied when the user returns here.
        recreateIfLanguageChanged()
    }

    @CallSuper
    override fun onPause() {
        // Ads are suspended before the superclass pause, mirroring onResume, which resumes them
        // after super.
        suspendAds()
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not read. The callback gets the overlay permission as it stands on
        // return from settings.
        if (requestCode == REQUEST_CODE_DRAW_ON_APPS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                allowCallback(Settings.canDrawOverlays(this))
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        //Attach the base context - with the active language.
        super.attachBaseContext(newBase.wrapWithLanguage(language))
        // The stored language is recorded after wrapping, so recreateIfLanguageChanged later
        // compares it with AppPrefs.language.
        setLanguage(AppPrefs.language)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the activity is created in light (non-night) mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        // When the layout has no appBar view, findViewById returns null and the outline stays.
        disableToolbarOutline()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    companion object {
        private const val REQUEST_CODE_DRAW_ON_APPS = 0
    }
}
