/*
 * Opens BlueToolbarActivity on its FAQ, terms and language screens and checks the toolbar titles
 * and list rows each one shows. Every test goes through the activity's start helper and builds the
 * activity from the intent that helper recorded, then waits for the list to reach a known size.
 * The language test picks Hindi and checks that the choice is saved and that the activity is
 * recreated with a Hindi title. Because the language preference survives between tests, @After
 * sets it back to English.
 */
package com.belrivan.ui.screens.bluetb

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrivan.filter.LanguageType
import com.belrivan.prefs.AppPrefs
import com.belrivan.ui.screens.bluetb.BlueToolbarActivity.ScreenType
import com.voomie.videolivewallpaper.R
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToolbarScreensTest {

    // AppPrefs keeps the first test's preferences, so the language is put back for the others
    @After
    fun english() { AppPrefs.language = LanguageType.ENGLISH }

    /**
     * start() only records the intent; setup() drives the activity built from it up to the resumed
     * state.
     */
    private fun controller(type: ScreenType): ActivityController<BlueToolbarActivity> {
        val app = RuntimeEnvironment.getApplication()
        BlueToolbarActivity.start(app, type)
        return Robolectric.buildActivity(BlueToolbarActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    private fun open(type: ScreenType) = controller(type).get()

    /**
     * Each round idles the main looper and checks the item count. At the expected count it lays
     * the list out at 1080x1920 so view holders exist, then returns it; otherwise it sleeps 10 ms.
     * After 300 misses it throws an AssertionError.
     */
    private fun BlueToolbarActivity.rows(id: Int, count: Int): RecyclerView {
        val rv = findViewById<RecyclerView>(id)
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (rv.adapter?.itemCount == count) { rv.measure(0, 0); rv.layout(0, 0, 1080, 1920); return rv }
            Thread.sleep(10)
        }
        throw AssertionError("rows never reached $count")
    }

    private fun RecyclerView.text(position: Int, id: Int) =
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id)

    @Test
    fun faqPairsTitlesWithTextsFirstOpen() {
        val activity = open(ScreenType.FAQ_SCREEN)
        assertEquals("FAQ", activity.supportActionBar!!.title)
        val rv = activity.rows(R.id.rvRequest, 3)
        assertEquals("What is Voomie?", rv.text(0, R.id.tvTitle).text)
        // The first FAQ entry starts out expanded and the third starts out collapsed.
        assertEquals(View.VISIBLE, rv.text(0, R.id.tvText).visibility)
        assertEquals(View.GONE, rv.text(2, R.id.tvText).visibility)
        // Clicking a collapsed title reveals its text.
        rv.text(2, R.id.tvTitle).performClick()
        assertEquals(View.VISIBLE, rv.text(2, R.id.tvText).visibility)
    }

    @Test
    fun termsReadsBothRawTexts() {
        val rv = open(ScreenType.TERMS_SCREEN).rows(R.id.rvRequest, 2)
        assertEquals("Terms of use", rv.text(0, R.id.tvTitle).text)
        assertEquals("Privacy policy", rv.text(1, R.id.tvTitle).text)
        // Finding this phrase in the second entry shows that the privacy text was read, not just
        // its title.
        assert(rv.text(1, R.id.tvText).text.contains("does not upload them"))
    }

    @Test
    fun pickingHindiRecreatesTheScreenInHindi() {
        val controller = controller(ScreenType.LANGUAGE_SCREEN)
        val activity = controller.get()
        assertEquals("Language", activity.supportActionBar!!.title)
        val rv = activity.rows(R.id.rvLanguage, 2)
        val mark = { i: Int -> rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.ivLanguage).visibility }
        // Position 0 is English, the language reset by @After, so only its check mark is shown;
        // Hindi sits at position 1.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(mark(0), mark(1)))
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LanguageType.HINDI, AppPrefs.language)
        // A different instance from the controller means that picking the language recreated the
        // activity.
        assert(controller.get() !== activity)
        assertEquals("भाषा", controller.get().supportActionBar!!.title)
    }
}
