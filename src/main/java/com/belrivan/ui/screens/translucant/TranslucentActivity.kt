/*
 * Hosts the video editing flow for one video, opened through start with a path, duration and audio
 * flag. On create it shows EditVideoFragment for the path from the intent extras. The activity
 * then serves as the callback for every editor fragment. Sub-editors such as doodles, filters,
 * preview and gifs are added over the calling fragment. A model change replaces the current
 * fragment with GeneralEditorFragment without a back-stack entry. Path and video requests open
 * FullScreenActivity with a fade. openLibrary and onCancelled finish this activity.
 */
package com.belrivan.ui.screens.translucant

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.belrivan.viewmodel.BaseActivity
import com.belrivan.model.VoomieMakeModel
import com.belrivan.editor.model.VoomieEditorModel
import com.belrivan.filter.FilterType
import com.belrivan.media.isNotNull
import com.belrivan.ui.screens.bluetb.BlueToolbarActivity
import com.belrivan.ui.screens.fullscreen.FullScreenActivity
import com.belrivan.ui.screens.translucant.doodles.DoodlesEditorFragment
import com.belrivan.ui.screens.translucant.doodles.PathCallback
import com.belrivan.ui.screens.translucant.editor.PathListener
import com.belrivan.ui.screens.translucant.editor.TranslucentPreviewFragment
import com.belrivan.ui.screens.translucant.filter.FiltersFragment
import com.belrivan.ui.screens.translucant.filter2.GeneralEditorFragment
import com.belrivan.ui.screens.translucant.filter2.TranslucentEditorListener
import com.belrivan.ui.screens.translucant.gifs.GifsEditorFragment
import com.belrivan.ui.screens.translucant.gifs.TranslucentNavListener
import com.belrivan.ui.screens.translucant.process.EditVideoFragment
import com.belrivan.ui.screens.translucant.process.ProcessCallback
import com.voomie.videolivewallpaper.R
import app.util.ExtraKeys

class TranslucentActivity :
    BaseActivity<TranslucentViewModel>(),
    ProcessCallback,
    TranslucentEditorListener,
    PathListener,
    TranslucentNavListener,
    PathCallback {
    override val containerId: Int
        get() = R.id.flContainer
    override val layoutId: Int
        get() = R.layout.activity_translucent
    override val useBackNavigation: Boolean
        get() = true
    override val viewModelClass: Class<TranslucentViewModel>
        get() = TranslucentViewModel::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableTranslucentStatusBar()

        // The bundle goes to openFromBundle only when isNotNull accepts its PATH string. Otherwise
        // no fragment is shown from the intent.
        intent?.extras?.takeIf { bundle ->
            isNotNull(bundle.getString(PATH_KEY))
        }?.let(::openFromBundle)
    }

    override fun openDoodlesEditor(
        targetFragment: Fragment,
        voomieEditorModel: VoomieEditorModel
    ) {
        // Sub-editors go on the back stack over the calling fragment, which gets its view back
        // when they close, while a model change replaces the fragment.
        val fragment = DoodlesEditorFragment.newInstance(targetFragment, voomieEditorModel)
        // Sub-editors go on the back stack over the calling fragment, which gets its view back
        // when they close, while a model change replaces the fragment.
        addFragment(fragment)
    }

    override fun openFiltersEditor(
        targetFragment: Fragment,
        voomiePath: String,
        currentTime: Long,
        currentFilterType: FilterType
    ) {
        val fragment = FiltersFragment.newInstance(targetFragment, voomiePath, currentTime, currentFilterType)
        addFragment(fragment)
    }

    override fun openLibrary() {
        BlueToolbarActivity.start(this, BlueToolbarActivity.ScreenType.VOOMIE_LIBRARY_SCREEN)
        // Finishing here means back navigation from the library does not return to this editor.
        finish()
    }

    override fun onPathChosen(path: String?) {
        // A null path does nothing: no activity is started and no transition is applied.
        path?.let {
            FullScreenActivity.startPath(this, it)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    override fun onCancelled() {
        finish()
    }

    override fun onModelChanged(model: VoomieMakeModel) {
        val fragment = GeneralEditorFragment.newInstance(model)
        // With addToBackStack set to false, back navigation does not return to the previous editor
        // fragment.
        showFragment(fragment, addToBackStack = false)
    }

    override fun openPreviewEditor(
        targetFragment: Fragment,
        voomieEditorModel: VoomieEditorModel
    ) {
        val fragment = TranslucentPreviewFragment.newInstance(targetFragment, voomieEditorModel)
        addFragment(fragment)
    }

    override fun openGifsEditor(targetFragment: Fragment, voomieEditorModel: VoomieEditorModel) {
        val fragment = GifsEditorFragment.newInstance(targetFragment, voomieEditorModel)
        addFragment(fragment)
    }

    private fun openFromBundle(bundle: Bundle) {
        // getLong and getBoolean fall back to 0 and false, so a duration or hasAudio passed to
        // start as null reads back as 0 and false.
        val fragment = EditVideoFragment.newInstance(
            bundle.getString(PATH_KEY),
            bundle.getLong(DURATION_KEY),
            bundle.getBoolean(HAS_AUDIO_KEY)
        )

        // Shows the edit fragment with a back-arrow icon.
        setFragmentToolbar(fragment, null, R.drawable.ic_arrow_back , false)
    }

    override fun openFullScreenVideo(path: String?, startTime: Long?) {
        // A null path returns before anything starts, so no transition is applied either.
        FullScreenActivity.startPathAt(this, path ?: return, startTime)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    companion object {

        /**
         * The keys are built from this class, so createIntent and openFromBundle write and read
         * the same names.
         */
        private val PATH_KEY = ExtraKeys.buildKey("PATH", TranslucentActivity::class.java)
        private val DURATION_KEY = ExtraKeys.buildKey("DURATION", TranslucentActivity::class.java)
        private val HAS_AUDIO_KEY = ExtraKeys.buildKey("HAS_AUDIO", TranslucentActivity::class.java)

        private fun createIntent(context: Context, path: String, duration: Long?, hasAudio: Boolean?): Intent {
            return Intent(context, TranslucentActivity::class.java).apply {
                putExtra(PATH_KEY, path)
                putExtra(DURATION_KEY, duration)
                putExtra(HAS_AUDIO_KEY, hasAudio)
            }
        }

        fun start(context: Context?, path: String, duration: Long?, hasAudio: Boolean?) {
            // With a null context, nothing is started.
            context?.startActivity(createIntent(context, path, duration, hasAudio))
        }
    }
}
