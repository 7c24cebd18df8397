/*
 * Shared fragment setup. The layout is inflated in onCreateView. onViewCreated then sets up the
 * toolbar, fills the version and endpoint labels from the subclass getters, and calls
 * onCreateViews before observeViewModel. Back presses arrive from BaseVmActivity through
 * onBackPressed, and toolbar clicks go through onHomePressed to the activity's back handling.
 * Dialogs are forwarded to the host, so they show only when it is a BaseVmActivity.
 */
package app.viewmodel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.voomie.videolivewallpaper.R

/**
 * Base fragment: inflates [layoutId], creates [viewModel] from [viewModelClass], sets up the toolbar and
 * calls [observeViewModel]. Dialogs go through the host [BaseVmActivity].
 */
abstract class BaseVmFragment<VM : BaseViewModel> : Fragment() {

    abstract val layoutId: Int
    abstract val viewModelClass: Class<VM>
    open val hasToolbar: Boolean = false
    open val toolbarId: Int = R.id.toolbar
    /**
     * -1 means no toolbar title.
     */
    open val titleRes: Int = -1
    open val navigationIcon: Int? = null

    /**
     * Scoped to this fragment, so it is not shared with the activity or with other fragments;
     * lazy, so viewModelClass is read after construction.
     */
    val viewModel: VM by lazy { ViewModelProvider(this).get(viewModelClass) }

    abstract fun getEndpointTitle(): String
    abstract fun getVersionLabel(): String
    abstract fun isBackEnabled(): Boolean
    abstract fun onRetryScreen()
    abstract fun getVersionViewId(): Int
    abstract fun getEndpointViewId(): Int
    abstract fun getVersionsContainerId(): Int

    open fun onCreateViews() {}

    open fun observeViewModel() {}

    /** Back press from the host activity; true when handled here. */
    open fun onBackPressed(): Boolean = false

    /** Toolbar navigation click. */
    open fun onHomePressed() {
        // Goes to the activity, which first offers the back press to the fragment in its
        // container.
        @Suppress("DEPRECATION")
        activity?.onBackPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layoutId, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (hasToolbar) setupToolbar()
        // A missing view for either id is skipped.
        view.findViewById<TextView>(getVersionViewId())?.text = getVersionLabel()
        view.findViewById<TextView>(getEndpointViewId())?.text = getEndpointTitle()
        onCreateViews()
        observeViewModel()
    }

    open fun setupToolbar() {
        // Needs the view from onCreateView; without a toolbar under toolbarId, nothing is set up.
        val toolbar = view?.findViewById<Toolbar>(toolbarId) ?: return
        if (titleRes != -1) toolbar.setTitle(titleRes)
        // An explicit navigationIcon wins; otherwise the back arrow appears only when
        // isBackEnabled. The click listener is set even when there is no icon.
        val icon = navigationIcon ?: if (isBackEnabled()) androidx.appcompat.R.drawable.abc_ic_ab_back_material else null
        icon?.let { toolbar.navigationIcon = ContextCompat.getDrawable(requireContext(), it) }
        toolbar.setNavigationOnClickListener { onHomePressed() }
    }

    /** Pops this screen off the back stack, or finishes the activity when nothing is stacked. */
    fun closeScreen() {
        // isAdded is checked first, because parentFragmentManager throws for a fragment that is
        // not attached; a detached fragment or an empty stack finishes the host instead.
        if (isAdded && parentFragmentManager.backStackEntryCount > 0) {
            parentFragmentManager.popBackStack()
        } else {
            activity?.finish()
        }
    }

    protected fun setupRecyclerView(recyclerView: RecyclerView, adapter: RecyclerView.Adapter<*>) {
        // LinearLayoutManager defaults to a vertical list.
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
    }

    /**
     * titleRes here is the parameter, not the toolbar property. Nothing is shown when the host is
     * not a BaseVmActivity.
     */
    fun showAlertDialog(
        @StringRes messageRes: Int,
        @StringRes titleRes: Int? = null,
        cancelable: Boolean = true,
        @StringRes positiveRes: Int = R.string.ok,
        positiveFun: () -> Unit = {},
        @StringRes negativeRes: Int? = null,
        negativeFun: () -> Unit = {}
    ) {
        (activity as? BaseVmActivity<*>)?.showAlertDialog(messageRes, titleRes, cancelable, positiveRes, positiveFun, negativeRes, negativeFun)
    }

    fun showMessageDialog(
        message: String,
        cancelable: Boolean = true,
        @StringRes positiveRes: Int = R.string.ok,
        positiveFun: () -> Unit = {},
        @StringRes negativeRes: Int? = null,
        negativeFun: () -> Unit = {}
    ) {
        (activity as? BaseVmActivity<*>)?.showMessageDialog(message, cancelable, positiveRes, positiveFun, negativeRes, negativeFun)
    }
}
