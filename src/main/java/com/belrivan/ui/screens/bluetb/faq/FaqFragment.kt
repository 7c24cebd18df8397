/*
 * Shows the FAQ list in a base list fragment: once the view is created it asks FaqViewModel to
 * load entries, observes the resulting LiveData and passes each list to setItems. The adapter is
 * built lazily once a context exists and receives this fragment as its scroll callback, so opening
 * the last entry calls back into notifyItemAndScroll. The host context must implement FaqCallback,
 * or attaching throws.
 */
package com.belrivan.ui.screens.bluetb.faq

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.viewmodel.ImplementationException
import com.belrivan.viewmodel.BaseListFragment
import com.belrivan.model.ClarificationModel
import com.belrivan.ui.screens.bluetb.faq.adapter.FaqAdapter
import com.belrivan.ui.screens.bluetb.faq.adapter.FaqScrollCallback
import com.voomie.videolivewallpaper.R

class FaqFragment : BaseListFragment<FaqViewModel, ClarificationModel>(), FaqScrollCallback {

    companion object {

        fun newInstance(): FaqFragment {
            val fragment = FaqFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    /**
     * Cached instance behind the adapter getter; stays null while no context is available.
     */
    private var faqAdapter: FaqAdapter? = null

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private var listener: FaqCallback? = null

    override val layoutId = R.layout.fragment_faq

    override val titleRes = -1

    override val viewModelClass = FaqViewModel::class.java

    override val recyclerViewId = R.id.rvRequest

    override val emptyViewId = R.id.llContainer

    override val swipeRefreshId = R.id.srRequest

    /**
     * Built on first access and reused afterwards; returns null if the fragment has no context
     * yet, and the next access tries again.
     */
    override val adapter: FaqAdapter?
        get() {
            if (faqAdapter == null) {
                faqAdapter = context?.let { FaqAdapter(it, this) }
            }
            return faqAdapter
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast yields null for a context lacking FaqCallback, and the elvis then throws
        // ImplementationException, so attaching stops there.
        listener = context as? FaqCallback ?: throw ImplementationException(FaqCallback::class.java)
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun observeViewModel() {
        // Each list the view model emits replaces the adapter's items.
        viewModel.faqItems.observe(this, Observer {
            setItems(it)
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loads the FAQ data right after the base class has set up the view.
        onRefreshData()
    }

    /**
     * No paging: every entry comes at once from resources.
     */
    override fun onLoadMoreData() = Unit

    override fun onRefreshData() = viewModel.loadFaqs()

    /**
     * Rebinds the row so its new expanded state is drawn, then scrolls to it; the !! requires the
     * fragment's view to exist and contain rvRequest.
     */
    override fun notifyItemAndScroll(position: Int) {
        faqAdapter?.notifyItemChanged(position)
        (view?.findViewById<RecyclerView>(R.id.rvRequest))!!.smoothScrollToPosition(position)
    }
}
