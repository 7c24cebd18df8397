/*
 * Shared activity setup. onCreate optionally goes full screen, sets the layout, shows or hides the
 * progress view from the view model's loading LiveData, and then calls observeTimeUp for
 * subclasses. Fragment screens replace each other in containerId. Back presses go first to the
 * BaseVmFragment shown there. Every dialog helper ends in one builder that does nothing once the
 * activity is finishing.
 */
package app.viewmodel

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.voomie.videolivewallpaper.R

/**
 * Base activity: inflates [layoutId], creates [viewModel] from [viewModelClass] and shows fragments in [containerId].
 */
abstract class BaseVmActivity<T : BaseViewModel> : AppCompatActivity() {

    abstract val layoutId: Int
    abstract val containerId: Int
    abstract val viewModelClass: Class<T>
    open val useBackNavigation: Boolean = false
    open val isFullScreen: Boolean = false

    /**
     * Lazy, so the abstract viewModelClass is read only after the subclass is built; the model is
     * scoped to this activity.
     */
    val viewModel: T by lazy { ViewModelProvider(this).get(viewModelClass) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFullScreen) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        setContentView(layoutId)
        // With the default NO_ID, findViewById gives null and nothing changes; a null loading
        // value hides the view.
        viewModel.loading.observe(this) { loading ->
            findViewById<View>(getProgressViewId())?.visibility = if (loading == true) View.VISIBLE else View.GONE
        }
        observeTimeUp()
    }

    open fun observeTimeUp() {}

    open fun getProgressViewId(): Int = View.NO_ID

    open fun getFooterId(): Int = View.NO_ID

    fun showFragment(fragment: Fragment, addToBackStack: Boolean = true) {
        // replace drops the previous fragment in the container; with addToBackStack, back undoes
        // the transaction.
        supportFragmentManager.beginTransaction().replace(containerId, fragment).apply {
            if (addToBackStack) addToBackStack(null)
        }.commit()
    }

    fun addFragment(fragment: Fragment) = showFragment(fragment)

    open fun showAlertDialog(
        @StringRes messageRes: Int,
        @StringRes titleRes: Int? = null,
        cancelable: Boolean = true,
        @StringRes positiveRes: Int = R.string.ok,
        positiveFun: () -> Unit = {},
        @StringRes negativeRes: Int? = null,
        negativeFun: () -> Unit = {}
    ) {
        showDialog(getString(messageRes), titleRes, cancelable, positiveRes, positiveFun, negativeRes, negativeFun)
    }

    fun showMessageDialog(
        message: String,
        cancelable: Boolean = true,
        @StringRes positiveRes: Int = R.string.ok,
        positiveFun: () -> Unit = {},
        @StringRes negativeRes: Int? = null,
        negativeFun: () -> Unit = {}
    ) {
        showDialog(message, null, cancelable, positiveRes, positiveFun, negativeRes, negativeFun)
    }

    private fun showDialog(message: String, titleRes: Int?, cancelable: Boolean, positiveRes: Int,
                           positiveFun: () -> Unit, negativeRes: Int?, negativeFun: () -> Unit) {
        // No dialog is built once the activity is finishing.
        if (isFinishing) return
        AlertDialog.Builder(this).apply {
            setMessage(message)
            setCancelable(cancelable)
            titleRes?.let { setTitle(it) }
            setPositiveButton(positiveRes) { _, _ -> positiveFun() }
            // The negative button exists only when a label is given, and the title likewise.
            negativeRes?.let { setNegativeButton(it) { _, _ -> negativeFun() } }
        }.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button acts as back only in subclasses that turn on useBackNavigation.
        if (useBackNavigation && item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(containerId)
        // A BaseVmFragment in the container that returns true consumes the press; otherwise the
        // activity pops its back stack or finishes.
        if (fragment is BaseVmFragment<*> && fragment.onBackPressed()) return
        super.onBackPressed()
    }
}
