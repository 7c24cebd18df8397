/*
 * Builds two titled entries, terms and privacy policy, from string and raw resources in the
 * language stored in AppPrefs, and publishes them as LiveData. fetchTerms wraps the application
 * context with that language, takes its Resources and maps them to the list inside a Single.
 * runSingleLiveData then delivers the result into clarifications. A failed raw read is posted to
 * errorMessage and becomes empty text, so the chain still emits both entries.
 */
package com.belrivan.ui.screens.bluetb.terms

import android.app.Application
import android.content.Context
import android.content.res.Resources
import androidx.annotation.RawRes
import androidx.lifecycle.MutableLiveData
import com.belrivan.viewmodel.BaseViewModel
import com.belrivan.prefs.AppPrefs
import com.belrivan.model.ClarificationModel
import com.belrivan.media.wrapWithLanguage
import com.voomie.videolivewallpaper.R
import io.reactivex.Single
import java.io.InputStream

class TermsViewModel(
    application: Application
) : BaseViewModel(application) {

    private val clarifications = MutableLiveData<List<ClarificationModel>>()

    /**
     * The !! throws if wrapWithLanguage returns null, which happens before the Single exists.
     */
    fun fetchTerms() {
        runSingleLiveData(
            Single.just(getApplication<Application>().wrapWithLanguage(AppPrefs.language)!!)
                .map { getResourcesOf(it) }
                .map { buildClarifications(it) },
            clarifications
        )
    }

    fun getClarifications(): MutableLiveData<List<ClarificationModel>> {
        return clarifications
    }

    //Utilities
    private fun getResourcesOf(it: Context): Resources {
        return it.resources
    }

    /**
     * Terms always come first and the privacy policy second, so the list always holds exactly two
     * items.
     */
    private fun buildClarifications(res: Resources): List<ClarificationModel> {
        val clarifications = mutableListOf<ClarificationModel>()

        val termsTitle = res.getString(R.string.terms_privacy_terms_title)
        val terms = loadRawText(R.raw.terms, res)
        clarifications.add(
            ClarificationModel(
                termsTitle, terms
            )
        )

        val privacyPolicyTitle = res.getString(R.string.terms_privacy_privacy_title)
        val privacyPolicy = loadRawText(R.raw.policy, res)
        clarifications.add(
            ClarificationModel(
                privacyPolicyTitle, privacyPolicy
            )
        )

        // Returns a read-only copy instead of the mutable builder list.
        return clarifications.toList()
    }

    private fun loadRawText(@RawRes rawId: Int, resources: Resources): String {
        return try {
            resources.openRawResource(rawId).use { inputStream: InputStream ->
                val buffer = ByteArray(inputStream.available())
                inputStream.read(buffer)
                String(buffer, Charsets.UTF_8)
            }
        } catch (exception: Exception) {
            // postValue is allowed from any thread, unlike setValue.
            errorMessage.postValue(exception)
            ""
        }
    }
}
