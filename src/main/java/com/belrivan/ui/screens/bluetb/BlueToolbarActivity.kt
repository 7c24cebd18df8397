/*
 * Hosts one of several pages under a shared toolbar, choosing the page when created from a URI in
 * the launch intent or else from a ScreenType extra. The page fragments call back into the
 * activity through the listener interfaces it implements. A library video opens full screen. A
 * stored movie, a Google Photos pick or a camera recording goes to TranslucentActivity only after
 * a duration check. Picked and recorded videos return through onActivityResult and are resolved to
 * a local path by a callback, whose handling is posted to the UI thread before checks and dialogs.
 */
package com.belrivan.ui.screens.bluetb

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.belrivan.analytics.AnalyticsEvent
import com.belrivan.analytics.AnalyticsTracker
import com.belrivan.viewmodel.BaseActivity
import com.belrivan.filter.LanguageType
import com.belrivan.media.getDurationAndHasAudio
import com.belrivan.media.maxDurationMs
import com.belrivan.media.getVideoPathFromUri
import com.belrivan.media.isOnline
import com.belrivan.media.notifyMediaScanner
import com.belrivan.media.pickVideoFromGooglePhotos
import com.belrivan.media.setVisibleState
import com.belrivan.model.MoveModel
import com.belrivan.prefs.AppPrefs
import com.belrivan.ui.screens.bluetb.faq.FaqCallback
import com.belrivan.ui.screens.bluetb.faq.FaqFragment
import com.belrivan.ui.screens.bluetb.language.LanguageChangeListener
import com.belrivan.ui.screens.bluetb.language.LanguageFragment
import com.belrivan.ui.screens.bluetb.library.LibraryFragment
import com.belrivan.ui.screens.bluetb.library.VideoOpenListener
import com.belrivan.ui.screens.bluetb.selectmove.MovieSelectListener
import com.belrivan.ui.screens.bluetb.selectmove.SelectMoveFragment
import com.belrivan.ui.screens.bluetb.terms.TermsFragment
import com.belrivan.ui.screens.fullscreen.FullScreenActivity
import com.belrivan.ui.screens.translucant.TranslucentActivity
import com.belrivan.util.millisToSeconds
import com.voomie.videolivewallpaper.R
import app.util.ExtraKeys
import app.ext.show

class BlueToolbarActivity : BaseActivity<BlueToolbarViewModel>(), VideoOpenListener, MovieSelectListener,
    FaqCallback, LanguageChangeListener {

    /**
     * Used for creating [Intent] for starting [BlueToolbarActivity] with set [typeExtraKey]
     */
    companion object {
        /**
         * Custom key used for start [BlueToolbarActivity] and retrieve [ScreenType]
         */
        private val typeExtraKey: String = ExtraKeys.buildKey("TYPE", BlueToolbarActivity::class.java)

        /**
         * Create [Intent] for [BlueToolbarActivity] with the given [ScreenType]
         */
        private fun createIntent(context: Context, screenType: ScreenType) =
            Intent(context, BlueToolbarActivity::class.java).apply {
                // The enum goes in as a Serializable extra and is read back by readScreenType.
                putExtra(typeExtraKey, screenType)
                // Set flags for proper start activity. Do not duplicate already opened activity
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

        /**
         * Create [Intent] for [BlueToolbarActivity] with the given [ScreenType] and starts it
         */
        fun start(context: Context?, type: ScreenType) {
            // A null context starts nothing and raises no error.
            context?.apply {
                startActivity(createIntent(this, type))
            }
        }
    }

    override val containerId = R.id.flContainer
    override val layoutId = R.layout.activity_blue_toolbar
    override val viewModelClass = BlueToolbarViewModel::class.java

    /**
     * Holds the SelectMoveFragment last shown by showSelectMovieScreen and stays null for the
     * other screens.
     */
    private var currentFragment: SelectMoveFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        val deeplinkVideoUri = intent.data

        // A URI in the launch intent takes precedence over the ScreenType extra and opens the
        // library with that URI.
        deeplinkVideoUri?.let { showLibraryScreen(it) } ?: showInitialScreen()

    }

    /**
     * Runs f only when the duration lies within 3000 and maxDurationMs, both ends
     * included. A null duration or one out of range shows an error dialog instead.
     */
    private fun checkDuration(videoTrim: Long?, f: () -> Unit) =
        videoTrim?.takeIf {
            // The range is inclusive at both ends, so 2999 ms fails while 3000 ms passes.
            it in 3000L..maxDurationMs
        }?.run {
            f()
            // Returning the non-null duration keeps the elvis branch from running after f
            // succeeds.
            this
        } ?: apply {
            // The limit shown is the converted maximum minus one. This is the same value given to
            // the camera in onCameraClicked.
            val errorMessage = getString(R.string.video_duration_with_max_template, maxDurationMs.millisToSeconds().toInt() - 1)
            // apply here runs on the activity, so a null or out-of-range duration shows this
            // dialog and f is skipped.
            showMessageDialog(errorMessage)
        }

    private fun handleSelectedUri(uri: Uri, requestCode: Int) {
        // Dialogs and activity starts from the callback are posted to the UI thread.
        uri.getVideoPathFromUri(this@BlueToolbarActivity) { localPath ->
            runOnUiThread {
                // An empty path means the URI could not be resolved, and the message then depends
                // on connectivity.
                if (localPath.length > 0) {
                    // first is the duration used for the check and passed on, and second is the
                    // audio flag passed on to openTranslucent.
                    getDurationAndHasAudio(localPath).let {
                        checkDuration(it.first) {
                            when (requestCode) {
                                // 234 matches the request code used in onCameraClicked.
                                234 -> {
                                    AnalyticsTracker.logEvent(AnalyticsEvent.CAMERA_USED)
                                }
                            }
                            // Request codes other than 123 and 234 pass the duration check but
                            // open nothing.
                            when (requestCode) {
                                // 123 and 234 match the request codes used in onGooglePhotoClicked
                                // and onCameraClicked.
                                123, 234 -> openTranslucent(localPath, it.first, it.second)
                            }
                        }
                    }
                } else {
                    if (!isOnline()) {
                        val errorMessage = getString(R.string.no_connection_error)
                        showMessageDialog(errorMessage)
                    } else {
                        val errorMessage = getString(R.string.cannot_upload_error)
                        showMessageDialog(errorMessage)
                    }
                }
            }
        }
    }

    /**
     * Gives null when the extra is missing or not a ScreenType, and showInitialScreen then sets no
     * fragment.
     */
    private fun readScreenType(): ScreenType? = intent?.extras?.get(typeExtraKey) as? ScreenType

    private fun setupQuestionIcon() {
        findViewById<ImageView>(R.id.ivQuestion).show()

        findViewById<ImageView>(R.id.ivQuestion).setOnClickListener {
            findViewById<TextView>(R.id.tvLibraryQuestion).setVisibleState(
                findViewById<TextView>(R.id.tvLibraryQuestion).isShown
            )

            // isShown is read again after setVisibleState, so the event is logged only when the
            // text ends up shown.
            if (findViewById<TextView>(R.id.tvLibraryQuestion).isShown) {
                AnalyticsTracker.logEvent(AnalyticsEvent.LIBRARY_QUESTION_MARK)
            }
        }
    }

    private fun openTranslucent(
        path: String,
        videoTrim: Long?,
        hasAudio: Boolean?
    ) =
        TranslucentActivity.start(this, path, videoTrim, hasAudio)

    private fun showFaqScreen() {
        setFragmentToolbar(FaqFragment.newInstance(), R.string.faq_title, R.drawable.ic_arrow_back, false)
    }

    private fun showLanguageScreen() {
        setFragmentToolbar(
            LanguageFragment.newInstance(),
            R.string.language_title,
            R.drawable.ic_arrow_back,
            false
        )
    }

    private fun showSelectMovieScreen() {
        AnalyticsTracker.logEvent(AnalyticsEvent.SELECT_MOVIE_OPEN)
        // also calls setFragmentToolbar with the new fragment before it is stored in
        // currentFragment.
        currentFragment = SelectMoveFragment.newInstance().also {
            setFragmentToolbar(it, R.string.select_movie, R.drawable.ic_clear, false)
        }
    }

    private fun showTermsScreen() {
        setFragmentToolbar(TermsFragment.newInstance(), R.string.terms_title, R.drawable.ic_arrow_back, false)
    }

    private fun showLibraryScreen(deeplinkVideoUri: Uri?) {
        AnalyticsTracker.logEvent(AnalyticsEvent.LIBRARY_OPEN)
        setFragmentToolbar(LibraryFragment.newInstance(deeplinkVideoUri), R.string.select_wallpapper, R.drawable.ic_arrow_back, false)
        // The question icon is set up only for the library screen.
        setupQuestionIcon()
    }

    private fun showInitialScreen() {
        val initialScreenType = readScreenType() ?: return

        when (initialScreenType) {
            ScreenType.VOOMIE_LIBRARY_SCREEN -> showLibraryScreen(null)
            ScreenType.SELECT_MOVIE_SCREEN -> showSelectMovieScreen()
            ScreenType.TERMS_SCREEN -> showTermsScreen()
            ScreenType.FAQ_SCREEN -> showFaqScreen()
            ScreenType.LANGUAGE_SCREEN -> showLanguageScreen()
        }
    }

    /**
     * onMovieSelected passes move.isDone here, so a movie with isDone true gets the destroyed
     * alert and f is skipped.
     */
    private fun ifVideoNotDestroyed(isDefaultVideo: Boolean, f: () -> Unit) =
        isDefaultVideo.takeIf { it.not() }?.run {
            f()
            // Returning the activity keeps the elvis branch from showing the alert after f runs.
            this@BlueToolbarActivity
        } ?: apply {
            showAlertDialog(R.string.video_is_destroyed_message, R.string.video_is_destroyed_title)
        }

    override fun onGooglePhotoClicked() {
        AnalyticsTracker.logEvent(AnalyticsEvent.SELECT_GOOGLE_OPEN)
        // 123 returns as the requestCode in onActivityResult and opens TranslucentActivity from
        // handleSelectedUri.
        pickVideoFromGooglePhotos(123)
    }

    override fun onCameraClicked() {
        val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
            // Uses the same maximum minus one as the checkDuration message, so if maxDurationMs
            // converts to 30 seconds the camera limit is 29.
            putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDurationMs.millisToSeconds().toInt() - 1)
            putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)// 0 is low, and 1 is high quality
        }

        // If no app can handle video capture, the click does nothing.
        if (takeVideoIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(takeVideoIntent, 234)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intentData: Intent?) {
        super.onActivityResult(requestCode, resultCode, intentData)
        // Cancelled results and results without data or a URI are dropped, and the media scanner
        // is notified before the URI is handled.
        if (resultCode == RESULT_OK && intentData != null) {
            intentData.data?.let { mediaUri ->
                notifyMediaScanner(mediaUri)

                handleSelectedUri(mediaUri, requestCode)
            }
        }
    }

    override fun onVideoPathChosen(path: String?) {
        path?.let {
            // A null path is ignored and no screen opens.
            FullScreenActivity.startPath(this, it)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    override fun onMovieSelected(move: MoveModel) {
        ifVideoNotDestroyed(move.isDone) {
            // The duration must lie within 3000 ms and maxDurationMs, and a movie with a null path
            // passes the checks but opens nothing.
            checkDuration(move.duration) {
                move.path?.let {
                    openTranslucent(it, move.duration, move.hasAudio)
                }
            }
        }
    }

    override val useBackNavigation = true

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A new intent with a URI switches to the library screen, and one without data keeps the
        // current screen. The activity's own intent is not replaced here, so readScreenType still
        // reads the original extra.
        intent?.data?.let { deeplinkVideoUri ->
            showLibraryScreen(deeplinkVideoUri)
        }
    }

    override fun onLanguageChanged(language: LanguageType) {
        // The choice is stored before recreateIfLanguageChanged runs, so the saved value is
        // already updated when that call is made.
        AppPrefs.language = language
        recreateIfLanguageChanged()
    }

    /**
     * Sent as the intent extra by start and mapped to a show method in showInitialScreen.
     */
    enum class ScreenType {
        VOOMIE_LIBRARY_SCREEN, // Internal library screen
        SELECT_MOVIE_SCREEN, // Select from Google photos or Camera
        TERMS_SCREEN, // Screen with Terms of use
        FAQ_SCREEN, // Faq screen
        LANGUAGE_SCREEN // Language screen
    }
}
