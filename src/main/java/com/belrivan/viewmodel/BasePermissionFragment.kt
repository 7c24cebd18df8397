/*
 * Supplies fixed view ids and labels to BaseVmFragment and gives subclasses permission requests,
 * result dispatch and wallpaper dialogs. Permission requests go through PermissionRequester on the
 * host activity's fragment manager. Each request keeps its subscription in disposable, which
 * onDestroyView disposes. Activity results are split by result code into the onActivityResultOk
 * and onActivityCancelled hooks.
 */
package com.belrivan.viewmodel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import androidx.annotation.CallSuper
import com.voomie.videolivewallpaper.R
import app.viewmodel.BaseViewModel
import app.viewmodel.BaseVmFragment
import app.permissions.PermissionRequester
import io.reactivex.disposables.Disposable

/** Base fragment that requests permissions and dispatches activity results. */
abstract class BasePermissionFragment<VM : BaseViewModel> : BaseVmFragment<VM>() {

    private var title: String = ""
    private var versionName: String = "2.1.9"
    /**
     * Holds only the latest permission subscription, and each request replaces it.
     */
    private var disposable: Disposable? = null

    /**
     * Overrides must call super. The base bodies of both hooks are empty.
     */
    @CallSuper
    protected open fun onActivityResultOk(requestCode: Int, data: Intent?) {}

    @CallSuper
    protected open fun onActivityCancelled(requestCode: Int, data: Intent?) {}

    /** Title shown in the endpoint view. */
    override fun getEndpointTitle(): String {
        return title
    }

    /**Override the versionLabel. */
    override fun getVersionLabel(): String {
        return versionName
    }

    /**This Fragment does not use the default back handling. */
    override fun isBackEnabled(): Boolean {
        return false
    }

    override fun onRetryScreen() {
        // Not implemented
    }

    override fun onCreateViews() {
    }

    /** Dispatches the result to onActivityResultOk or onActivityCancelled by its result code. */
    @CallSuper
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result codes other than OK and CANCELED reach neither hook.
        when (resultCode) {
            Activity.RESULT_OK -> onActivityResultOk(requestCode, data)
            Activity.RESULT_CANCELED -> onActivityCancelled(requestCode, data)
        }
    }

    override fun getVersionViewId(): Int {
        return R.id.tvVersion
    }

    override fun getEndpointViewId(): Int {
        return R.id.tvEndpoint
    }

    override fun getVersionsContainerId(): Int {
        return R.id.versionsContainer
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
    }

    /**
     * Requests the external storage permissions.
     */
    protected fun requestStoragePermissions(allowCallback: (Boolean) -> Unit) {
        // With no attached activity the request is skipped and allowCallback never runs. Inside
        // run, this is the activity's fragment manager.
        activity?.supportFragmentManager?.run {
            val permissions = arrayListOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            // WRITE_EXTERNAL_STORAGE is added only below Android 10 (Q). From Q on, only read
            // access is requested.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            disposable = PermissionRequester(this).request(*permissions.toTypedArray())
                    .subscribe(allowCallback)
        }
    }

    /** Requests the WRITE_SETTINGS permission. */
    protected fun requestWriteSettings(allowCallback: (Boolean) -> Unit) {
        activity?.supportFragmentManager?.run {
            val permissions = arrayListOf(Manifest.permission.WRITE_SETTINGS)
            // Follows the same flow as requestStoragePermissions with a single permission, and it
            // also replaces disposable.
            disposable = PermissionRequester(this).request(*permissions.toTypedArray())
                    .subscribe(allowCallback)
        }
    }

    protected fun showRememberWallpaperDialog(positive: () -> Unit, negative: () -> Unit) {
        val message = getString(R.string.remember_set_wallpaper_alert)
        // cancelable is false and both buttons are given: positive is tied to yes and negative to
        // no.
        showMessageDialog(message, cancelable = false, positiveRes = R.string.yes, positiveFun = positive, negativeRes = R.string.no, negativeFun = negative)
    }

    /**Shows the set wallpaper alert.*/
    protected fun showSetWallpaperDialog(positive: () -> Unit) {
        val message = getString(R.string.alert_set_wallpaper)
        // Only a positive action is passed, negativeRes is null and cancelable is false.
        showMessageDialog(message, cancelable = false, positiveFun = positive, negativeRes = null)
    }
}
