/*
 * Saves a download ID under the "Video_DownloadID" key in VApp.preferences with a synchronous
 * commit, returning whether the write succeeded.
 */
package com.belrivan.ui.screens.main

import android.app.Application
import com.belrivan.VApp
import com.belrivan.viewmodel.BaseViewModel

class MainViewModel(application: Application) :
		BaseViewModel(application) {
	
	fun saveDownloadId(downloadId: Long): Boolean {
		return VApp.preferences
				.edit()
				.putLong("Video_DownloadID", downloadId)
				.commit()
	}
}
