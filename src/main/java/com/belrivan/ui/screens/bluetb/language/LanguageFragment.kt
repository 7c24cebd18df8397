/*
 * Shows a fixed list of two languages with the language saved in AppPrefs marked. A tap travels
 * from view holder to adapter to this fragment, which moves the mark in the adapter and then tells
 * the host context through LanguageChangeListener. Items are set directly here, without
 * LanguageViewModel supplying them. The host context must implement LanguageChangeListener, or
 * attaching throws.
 */
package com.belrivan.ui.screens.bluetb.language

import android.content.Context
import android.os.Bundle
import android.view.View
import app.viewmodel.ImplementationException
import com.cleveroad.bootstrap.kotlin_core.ui.adapter.BaseListAdapter
import com.belrivan.viewmodel.BaseListFragment
import com.belrivan.filter.LanguageType
import com.belrivan.prefs.AppPrefs
import com.voomie.videolivewallpaper.R

class LanguageFragment : BaseListFragment<LanguageViewModel, LanguageType>(), LanguageCallback {

    companion object {

        fun newInstance(): LanguageFragment {
            val fragment = LanguageFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    /**
     * Cached instance behind the adapter getter; null until a context is available.
     */
    private var languageAdapter: LanguageAdapter? = null

    private var listener: LanguageChangeListener? = null

    override val layoutId = R.layout.fragment_language

    override val titleRes = R.string.language

    override val viewModelClass = LanguageViewModel::class.java

    override val emptyViewId = R.id.llContainer

    override val swipeRefreshId = R.id.srLanguage

    /**
     * The initial mark is AppPrefs.language read when the adapter is built; later changes reach it
     * only through setSelectedLanguage.
     */
    override val adapter: BaseListAdapter<LanguageType, *>?
        get() {
            if (languageAdapter == null) {
                languageAdapter = context?.let { LanguageAdapter(it, AppPrefs.language, this) }
            }
            return languageAdapter
        }

    override val recyclerViewId = R.id.rvLanguage

    /**
     * Language was selected by user.
     *
     * @param language user's selected language.
     */
    override fun onLanguageSelected(language: LanguageType) {
        languageAdapter?.setSelectedLanguage(language)
        // The row is remarked before the host is told; this fragment itself does not write
        // AppPrefs.
        listener?.onLanguageChanged(language)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast yields null for a context lacking the listener, and the elvis then throws
        // ImplementationException.
        listener = context as? LanguageChangeListener ?: throw ImplementationException(LanguageChangeListener::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fills the list as soon as the view exists.
        onRefreshData()
    }

    override fun onRefreshData() {
        // A refresh only resets the same two entries, in this order.
        setItems(listOf(LanguageType.ENGLISH, LanguageType.HINDI))
    }

    /**
     * No paging: the list is complete after one refresh.
     */
    override fun onLoadMoreData() = Unit
}
