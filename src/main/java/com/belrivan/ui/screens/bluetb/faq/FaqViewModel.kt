/*
 * Builds the FAQ list from two parallel string arrays in the resources for the language stored in
 * AppPrefs and publishes it through faqItems with the first entry opened.
 */
package com.belrivan.ui.screens.bluetb.faq

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.belrivan.viewmodel.BaseViewModel
import com.belrivan.media.wrapWithLanguage
import com.belrivan.model.ClarificationModel
import com.belrivan.prefs.AppPrefs
import com.voomie.videolivewallpaper.R

class FaqViewModel(application: Application) : BaseViewModel(application) {

    val faqItems = MutableLiveData<List<ClarificationModel>>()

    /**
     * Reads and loads FAQs from resources.
     */
    fun loadFaqs() {
        // Nothing is published when the wrapped context or its resources is null.
        getApplication<Application>().wrapWithLanguage(AppPrefs.language)?.resources?.let {
            val titles = it.getStringArray(R.array.faq_titles)
            val texts = it.getStringArray(R.array.faq_texts)
            // i walks texts in step with titles, so texts must hold at least as many entries as
            // titles; titles [A, B] and texts [x, y] give (A, x) opened and (B, y) closed.
            var i = 0
            // first() requires a non-empty titles array.
            faqItems.value = titles.map { title -> ClarificationModel(title, texts[i++]) }.apply { first().opened = true }
        }
    }
}
