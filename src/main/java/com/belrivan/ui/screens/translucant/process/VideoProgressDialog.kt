/*
 * Wraps a non-cancelable AlertDialog that holds a progress bar and a percent label. show must run
 * first, because it builds the dialog and caches its views. The other methods act on those cached
 * views and do nothing while they are null. The cancel button starts blank and disabled until
 * setCancelText labels and enables it.
 */
package com.belrivan.ui.screens.translucant.process

import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.belrivan.media.getStringById
import com.voomie.videolivewallpaper.R

class VideoProgressDialog {
    private var dialog: AlertDialog? = null
    private var progressBar: ProgressBar? = null
    private var percentText: TextView? = null
    private var cancelButton: Button? = null

    /**
     * Replaces every {} marker in the template with the number, so a template "Done {}" with 42
     * becomes "Done 42". Returns null when no dialog exists.
     */
    private fun formatProgressText(progress: Int): String? {
        return dialog
                ?.context
                ?.getStringById(R.string.progress_template)
                ?.replace("{}", "$progress")
    }

    fun dismiss() {
        dialog?.dismiss()
        // Clearing the reference makes isShowing false and formatProgressText return null; the
        // cached views stay set.
        dialog = null
    }

    val isShowing: Boolean
        get() = dialog?.isShowing ?: false

    /**
     * Returns null with nothing changed when progress is null, and Unit after an update, so
     * callers can tell whether it ran.
     */
    fun updateProgress(progress: Int?): Unit? {
        val progressNotNull = progress ?: return null

        percentText?.text = formatProgressText(progressNotNull)
        progressBar?.progress = progressNotNull
        return Unit
    }

    fun setTitle(@StringRes title: Int) {
        dialog?.setTitle(title)
    }

    fun setCancelText(text: String) {
        cancelButton?.text = text
        cancelButton?.isEnabled = true
    }

    fun show(
            context: Context,
            layoutInflater: LayoutInflater,
            progress: Int,
            @StringRes titleRes: Int?,
            @StringRes messageRes: Int?,
            cancelClick: () -> Unit
    ) {
        // Not cancelable, so back presses and outside taps leave it open.
        val builder = AlertDialog.Builder(context)
                .setCancelable(false)

        titleRes?.let { builder.setTitle(it) }
        messageRes?.let { builder.setMessage(it) }
        builder.setNegativeButton(".") { _, _ ->
            cancelClick()
        }
        val dialogView = layoutInflater.inflate(R.layout.dialog_process_video, null)

        percentText = dialogView.findViewById(R.id.tvPercent)
        progressBar = dialogView.findViewById(R.id.progressBar)

        builder.setView(dialogView)
        // The negative button only exists once the dialog is shown, so getButton below must come
        // after this.
        val shownDialog = builder.show()
        dialog = shownDialog

        // Runs after dialog is set, because formatProgressText reads its context from dialog.
        progressBar?.progress = progress
        percentText?.text = formatProgressText(progress)

        cancelButton = shownDialog
                .getButton(AlertDialog.BUTTON_NEGATIVE)
                .apply {
                    text = ""
                    isEnabled = false
                }
    }
}
