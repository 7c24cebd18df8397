/*
 * Turns a picked video Uri into a filesystem path handed to a callback, and launches the Google
 * Photos picker. A path that exists on disk is used directly. Otherwise the MediaStore DATA column
 * is queried, and if that is empty the content is copied on a new thread into a fixed temp file in
 * the app's files directory.
 */
package com.belrivan.media

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import com.belrivan.VApp
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Every copy uses the same name, so each resolution overwrites the previous temp video.
 */
private fun getTempVideoFile() = File(VApp.instance.filesDir, "tempVideo.mp4")
/**
 * The stream is copied in 8 KB chunks. A null stream gives null, and the input stream is left for
 * the caller to close.
 */
@Throws(IOException::class)
private fun saveStreamToTempFile(videoStream: InputStream?): File? {
    if (videoStream == null) return null
    val buffer = ByteArray(8 * 1024)
    var n: Int
    val videoFile = getTempVideoFile()
    val output = FileOutputStream(videoFile)
    while (videoStream.read(buffer).also { n = it } != -1) {
        output.write(buffer, 0, n)
    }
    output.flush()
    try {
        output.close()
    }catch (e: IOException){
        Log.e("ERROR", e.message.orEmpty())
    }

    return videoFile
}

fun Uri.resolveVideoPathAsync(activity: Activity, then: (String) -> Unit) =
    Thread { resolveVideoPath(activity, then) }.start()

private fun Uri.resolveVideoPath(activity: Activity, then: (String) -> Unit) {
    var videoStream: InputStream? = null
    var videoPath: String? = null
     // Only Uris with an authority are copied, and for others, or on any read failure, then is
     // never called. When it is called, then runs on the worker thread started by
     // resolveVideoPathAsync.
     if (authority != null) {
        try {
            videoStream = activity.contentResolver.openInputStream(this)
            videoPath = saveStreamToTempFile(videoStream)?.path
        } catch (e: FileNotFoundException) {
            e.logError()
        } catch (e: IOException) {
            e.logError()
        }finally {
            videoStream?.close()
        }
    }
    videoPath?.run {
        then(this)
    }
}


fun Uri.getVideoPathFromUri(activity: Activity, then: (String) -> Unit) {
    // then may run synchronously here, or later on a worker thread when the fallback copy is used.
    if (isLocalFile()) {
        path?.takeIf { it.isNotEmpty() }?.run {
            then(this)
        }
    } else {
        var cursor: Cursor? = null
        try {
            cursor = activity.contentResolver.query(
                this,
                arrayOf(MediaStore.Video.Media.DATA),
                null,
                null,
                null
            )
        // A null or empty cursor ends without calling then. Errors such as a missing DATA column
        // are only logged.
        if (cursor != null && cursor.moveToFirst()) {
                    val videoPath =
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA))
                    when {
                        videoPath.isNullOrEmpty() -> resolveVideoPathAsync(activity, then)
                        else -> then(videoPath)
                    }
                }
        } catch (e: Exception) {
            Log.e("ERROR", e.message.orEmpty())
        }finally {
            cursor?.close()
        }
    }
}

private fun Uri.isLocalFile() = File(path).exists()

private fun Activity.isPackageInstalled(packagename: String): Boolean {
    return try {
        packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

fun Activity.pickVideoFromGooglePhotos(requestCode: Int) {
    // Nothing happens when the package is absent or none of its activities handle the pick intent.
    // The result arrives with requestCode in onActivityResult.
    if (isPackageInstalled("com.google.android.apps.photos")) {
        val intent = Intent()
        intent.action = Intent.ACTION_PICK
        intent.type = "video/*"

        val resolveInfo = packageManager.queryIntentActivities(intent, 0)

        resolveInfo.forEach {
            if (it.activityInfo.packageName.equals(
                    "com.google.android.apps.photos"
                )
            ) {
                intent.component = ComponentName(
                    it.activityInfo.packageName,
                    it.activityInfo.name
                )
                // Returning here stops at the first matching activity, so only one picker is
                // started.
                startActivityForResult(intent, requestCode)
                return
            }
        }
    }
}
