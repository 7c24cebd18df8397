/*
 * Inflates one language row, shows the language's text resource and sets the icon's hidden state
 * from whether the row is selected. The whole row is the click target, and a click passes the
 * bound language, if any, to the callback.
 */
package com.belrivan.ui.screens.bluetb.language

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrivan.filter.LanguageType
import com.belrivan.media.setHiddenState
import com.voomie.videolivewallpaper.R

class LanguageViewHolder(
    view: View,
    private val callback: LanguageCallback
) : RecyclerView.ViewHolder(view), View.OnClickListener {

    companion object {

        fun create(
            inflater: LayoutInflater,
            parent: ViewGroup?,
            clickCallback: LanguageCallback
        ): LanguageViewHolder {
            return LanguageViewHolder(
                inflater.inflate(
                    R.layout.item_language,
                    parent,
                    false
                ), clickCallback
            )
        }
    }

    /**
     * Null until bind runs, so a click before binding is ignored.
     */
    private var language: LanguageType? = null

    private val languageText = view.findViewById<TextView>(R.id.tvLanguage)

    private val languageIcon = view.findViewById<ImageView>(R.id.ivLanguage)

    /**
     * Binds a language to current ui views.
     */
    fun bind(language: LanguageType, selected: Boolean) {
        itemView.setOnClickListener(this)
        this.language = language
        // language.value is a string resource id, resolved with the row's own context.
        languageText.setText(itemView.context.getText(language.value))
        languageIcon.setHiddenState(selected)
    }

    override fun onClick(v: View) {
        language?.let { callback.onLanguageSelected(it) }
    }
}
