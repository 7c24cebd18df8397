/*
 * Reacts to a download completion broadcast by checking its id against the one stored in
 * preferences. On a match it reads the finished file's local Uri from the download manager, clears
 * the stored id, and opens BlueToolbarActivity with that Uri through a pending intent. Broadcasts
 * for other downloads, or broadcasts with no id, are ignored, so the id has to be saved before the
 * download completes.
 */
package com.belrivan.receivers

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.belrivan.VApp
import com.belrivan.model.RequestCode
import com.belrivan.ui.screens.bluetb.BlueToolbarActivity

class VoomieDownloadReceiver : BroadcastReceiver() {

    private fun clearSavedDownloadId(): Boolean {
        // commit writes synchronously and returns whether the write succeeded.
        return VApp.preferences.edit().remove("Video_DownloadID").commit()
    }

    private fun getSavedDownloadId(): Long {
        // -1 stands for none, and onReceive rejects an id of -1, so a missing stored id never
        // matches.
        return VApp.preferences.getLong("Video_DownloadID", -1L)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L

        val savedId = getSavedDownloadId()
        // Only handle the download whose id was saved when it was queued
        val path = if (id != -1L && id == savedId) {
            val query = DownloadManager.Query().setFilterById(id)
            val downloadManager = context?.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            val cursor = downloadManager?.query(query)
            cursor?.use {
                var path: String? = null
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                }
                // The stored id is cleared once the query has run, even if no row was found, so a
                // repeated broadcast for it is ignored.
                clearSavedDownloadId()
                path
            }
        } else null

        path?.let {
            val newIntent = Intent(
                context,
                BlueToolbarActivity::class.java
            )
            newIntent.data = Uri.parse(it)
            // SINGLE_TOP lets an instance already on top receive the Uri as a new intent instead
            // of stacking a copy.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // The fixed request code with UPDATE_CURRENT makes a later download replace this
            // intent's data.
            PendingIntent.getActivity(
                context,
                RequestCode.REQUEST_DOWNLOAD_VIDEO.value,
                newIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            ).send()
        }
    }
}
