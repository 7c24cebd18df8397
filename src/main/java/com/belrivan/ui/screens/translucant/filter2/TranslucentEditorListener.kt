package com.belrivan.ui.screens.translucant.filter2

import androidx.fragment.app.Fragment
import com.belrivan.editor.model.VoomieEditorModel
import com.belrivan.filter.FilterType

/**
 * What the editor hub asks of its host (TranslucentActivity): open a sub-editor with the hub as
 * target, play a processed clip, or leave the editor.
 */
interface TranslucentEditorListener {
    fun openDoodlesEditor(targetFragment: Fragment, voomieEditorModel: VoomieEditorModel)
    fun openGifsEditor(targetFragment: Fragment, voomieEditorModel: VoomieEditorModel)
    fun openPreviewEditor(targetFragment: Fragment, voomieEditorModel: VoomieEditorModel)
    fun openFiltersEditor(targetFragment: Fragment, voomiePath: String, currentTime: Long, currentFilterType: FilterType)
    fun openFullScreenVideo(path: String?, startTime: Long?)
    fun openLibrary()
    fun onCancelled()
}
