/*
 * Full-screen activity that shows one PreviewFragment, for either a TutorialVideo or a file path
 * with a start time. The Launcher functions build an Intent with three extras, and onCreate calls
 * handleIntent to read them. handleIntent uses the video extra first and falls back to the path
 * only when no TutorialVideo is found. If neither is present, no fragment is set. Both branches
 * place the fragment through setFragmentToolbar with a back-arrow icon and no title, and a back
 * press closes the activity with a fade.
 */
package com.belrivan.ui.screens.fullscreen

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.belrivan.viewmodel.BaseActivity
import com.belrivan.filter.TutorialVideo
import com.belrivan.ui.screens.fullscreen.callback.FullScreenCallback
import com.belrivan.ui.screens.fullscreen.callback.PreviewFragment
import com.belrivan.ui.screens.translucant.TranslucentActivity
import com.voomie.videolivewallpaper.R
import app.util.ExtraKeys

class FullScreenActivity : BaseActivity<FullScreenViewModel>(), FullScreenCallback {

    companion object Launcher {
        /**
         * All three extras are always written, even when null, so readers must treat each one as
         * optional.
         */
        private fun createIntent(
            context: Context,
            path: String?,
            startTime: Long?,
            videoLink: TutorialVideo? = null
        ): Intent {
            val intent = Intent(
                context,
                FullScreenActivity::class.java
            )

            intent.putExtra(startTimeKey, startTime)
            intent.putExtra(pathKey, path)
            intent.putExtra(videoLinkKey, videoLink)

            return intent
        }

        /**
         * Path and start time are left null, so handleIntent takes the video branch.
         */
        fun startVideo(context: Context?, videoLink: TutorialVideo) {
            context?.startActivity(
                createIntent(
                    context,
                    null,
                    null,
                    videoLink
                )
            )
        }

        fun startPath(context: Context?, path: String?) {
            // A start time of 0 plays from the beginning.
            context?.let { startPathAt(it, path, 0) }
        }

        fun startPathAt(context: Context?, path: String?, startTime: Long?) {
            context?.startActivity(
                createIntent(
                    context,
                    path,
                    startTime
                )
            )
        }

        /**
         * The keys are built with TranslucentActivity's class, but createIntent and handleIntent
         * share these same values, so writing and reading stay consistent.
         */
        private val pathKey = ExtraKeys.Keys.buildKey(
            "PATH",
            TranslucentActivity::class.java
        )

        private val startTimeKey = ExtraKeys.Keys.buildKey(
            "START_TIME",
            TranslucentActivity::class.java
        )

        private val videoLinkKey = ExtraKeys.Keys.buildKey(
            "VIDEO_LINK",
            TranslucentActivity::class.java
        )
    }

    override val viewModelClass = FullScreenViewModel::class.java

    override val layoutId: Int
        get() = R.layout.activity_full_screen

    override val containerId: Int
        get() = R.id.flContainer

    override val isFullScreen: Boolean get() {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handleIntent()
    }

    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

        super.onBackPressed()
    }

    private fun handleIntent() {
        val extras = intent?.extras

        if (extras != null) {
            // The safe cast treats a missing or wrongly typed extra as absent, and the elvis turns
            // that into false.
            val openedVideoLink = ((extras.getSerializable(
                videoLinkKey
            ) as? TutorialVideo)?.let {
                openVideoLink(it)
                true
            }) ?: false

            if (!openedVideoLink) {
                val path = extras.getString(pathKey)

                if (path != null) {
                    // getLong gives 0 when the start-time extra is null or missing, so a path with
                    // no time starts at 0.
                    openPath(path, extras.getLong(startTimeKey))
                }
            }
        }
    }

    //Utilities
    private fun openVideoLink(videoLink: TutorialVideo) {
        setFragmentToolbar(
            PreviewFragment.newInstance(videoLink),
            null,
            R.drawable.ic_arrow_back,
            false
        )
    }

    private fun openPath(path: String, startTime: Long?) {
        setFragmentToolbar(
            PreviewFragment.newInstance(path, startTime),
            null,
            R.drawable.ic_arrow_back,
            false
        )
    }
}
