/*
 * Lists LanguageType values and marks the one equal to selectedLanguage. Holders report taps to
 * this adapter, which forwards them to a weakly held listener; the marked row changes only when
 * setSelectedLanguage is called.
 */
package com.belrivan.ui.screens.bluetb.language

import android.content.Context
import android.view.ViewGroup
import com.cleveroad.bootstrap.kotlin_core.ui.adapter.BaseListAdapter
import com.belrivan.filter.LanguageType
import java.lang.ref.WeakReference

class LanguageAdapter(
    context: Context,
    private var selectedLanguage: LanguageType?,
    listener: LanguageCallback?
) : BaseListAdapter<LanguageType, LanguageViewHolder>(context), LanguageCallback {

    /**
     * Weakly held, so a collected listener just drops the tap.
     */
    private val listenerRef = WeakReference(listener)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        return LanguageViewHolder.create(layoutInflater, parent, this)
    }

    override fun onLanguageSelected(language: LanguageType) {
        listenerRef.get()?.onLanguageSelected(language)
    }

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        val language = items[position]
        // Equality check, so a null selectedLanguage marks no row.
        holder.bind(language, language == selectedLanguage)
    }

    /**
     * Sets selected language and updates ui.
     */
    fun setSelectedLanguage(language: LanguageType) {
        selectedLanguage = language
        // Rebinds every row, since both the previously and newly marked rows must redraw.
        notifyDataSetChanged()
    }
}
