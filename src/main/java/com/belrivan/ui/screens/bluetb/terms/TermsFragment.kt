/*
 * Shows the terms and privacy texts as a refreshable list through FaqAdapter, fed by
 * TermsViewModel's LiveData. When the view is created, onRefreshData calls fetchTerms, and the
 * observer passes each list it receives to setItems. The host activity must implement FaqCallback,
 * which onAttach checks.
 */
package com.belrivan.ui.screens.bluetb.terms

import android.content.Context
import android.os.Bundle
import android.view.View
import com.belrivan.viewmodel.BaseListFragment
import com.belrivan.model.ClarificationModel
import com.belrivan.ui.screens.bluetb.faq.FaqCallback
import com.belrivan.ui.screens.bluetb.faq.adapter.FaqAdapter
import com.voomie.videolivewallpaper.R
import app.viewmodel.ImplementationException

class TermsFragment : BaseListFragment<TermsViewModel, ClarificationModel>() {

    companion object {
        /**
         * Takes no parameters; the arguments Bundle stays empty because the content comes only
         * from resources.
         */
        fun newInstance(): TermsFragment {
            val args = Bundle()
            val fragment = TermsFragment()
            fragment.arguments = args

            return fragment
        }
    }

    override val layoutId: Int
        get() = R.layout.fragment_terms

    override val swipeRefreshId: Int
        get() = R.id.srRequest

    override val emptyViewId: Int
        get() = R.id.llContainer

    override val recyclerViewId: Int
        get() = R.id.rvRequest

    private var faqAdapter: FaqAdapter? = null

    // Created lazily; stays null while the fragment has no context
    override val adapter: FaqAdapter?
        get() {
            if (faqAdapter == null) {
                faqAdapter = context?.let { FaqAdapter(it) }
            }

            return faqAdapter
        }

    override val viewModelClass = TermsViewModel::class.java

    private var host: FaqCallback? = null

    override fun observeViewModel() {
        // The observer is tied to this fragment's lifecycle, so it receives only while the
        // fragment is active.
        viewModel.getClarifications().observe(this) { items ->
            setItems(items)
        }
    }

    /**
     * Left empty because the list is always two fixed entries, so there is nothing more to page
     * in.
     */
    override fun onLoadMoreData() {
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails at once with ImplementationException when the host context does not implement
        // FaqCallback.
        host = context as? FaqCallback ?: throw ImplementationException(FaqCallback::class.java)
    }

    override fun onDetach() {
        host = null

        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on every view creation, including after recreation, so the texts are reloaded each
        // time.
        onRefreshData()
    }

    override fun onRefreshData() {
        viewModel.fetchTerms()
    }
}
