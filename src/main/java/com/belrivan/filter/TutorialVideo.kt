/*
 * Holds one English and one Hindi link for each tutorial video and chooses between them from the
 * language saved in AppPrefs, each time localizedUri is read.
 */
package com.belrivan.filter

import android.net.Uri

import com.belrivan.prefs.AppPrefs

enum class TutorialVideo(private val linkEn: String, private val linkHi: String) {
    HOW_TO("https://firebasestorage.googleapis.com/v0/b/PROJECT_ID.appspot.com/o/Videos%2FEnglish%2Ftutorial_en.mp4?alt=media&token=ACCESS_TOKEN",
        "https://firebasestorage.googleapis.com/v0/b/PROJECT_ID.appspot.com/o/Videos%2FHindi%2Ftutorial_hi.mp4?alt=media&token=ACCESS_TOKEN"),
    EXPLAINED("https://firebasestorage.googleapis.com/v0/b/PROJECT_ID.appspot.com/o/Videos%2FEnglish%2Fexplained_en.mov?alt=media&token=ACCESS_TOKEN",
        "https://firebasestorage.googleapis.com/v0/b/PROJECT_ID.appspot.com/o/Videos%2FHindi%2Fexplained_hi.mov?alt=media&token=ACCESS_TOKEN");

    /* link for the language selected in the preferences */
    val localizedUri: Uri get() {
        // The when must cover every LanguageType, so adding a language needs a new branch and a
        // new link parameter. Uri.parse does not check the link.
        val localizedString = when(AppPrefs.language) {
            LanguageType.ENGLISH -> linkEn
            LanguageType.HINDI -> linkHi
        }
        return Uri.parse(localizedString)
    }
}
