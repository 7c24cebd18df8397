/*
 * Lists device videos as sets of models, split by whether the file path contains "Voomie".
 * getMediaVideos queries all external MediaStore videos and keeps the rest through
 * parseMediaItems. getVoomieVideos chooses by API level. Below Android 10 it queries MediaStore
 * with a path filter and parses the rows with parseVoomieItems. Otherwise it lists mp4 files in
 * the app's own Movies/Voomie folder. Each result is a set built fresh per call, and entries whose
 * file is missing on disk are dropped.
 */
package com.belrivan.media

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.belrivan.model.MoveModel
import com.belrivan.model.VoomieModel
import java.io.File

fun getMediaVideos(context: Context): Set<MoveModel> {

    val videos = mutableSetOf<MoveModel>()

    val projection = arrayOf(
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DISPLAY_NAME,
        MediaStore.Video.Media.SIZE,
        MediaStore.Video.Media.DURATION,
        MediaStore.Video.Media.DATE_ADDED,
    )

    val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    context.contentResolver.query(
        /* uri = */ uri,
        /* projection = */ projection,
        /* selection = */ null,
        /* selectionArgs = */ null,
        /* sortOrder = */ null
    )?.use {
        // use closes the cursor after parsing; a null cursor from the resolver leaves the set
        // empty.
        videos.addAll(it.parseMediaItems())
    }

    return videos
}


private fun Cursor.parseMediaItems(): Set<MoveModel> {
    val videos = mutableSetOf<MoveModel>()


    while (this.moveToNext()) {

        val columnIndex = getColumnIndex(MediaStore.MediaColumns.DATA)
        // A cursor without the DATA column yields no items, since every row is skipped here.
        if (columnIndex == -1) continue

        val filePath = getString(columnIndex) ?: continue
        val file = File(filePath)
        // The name check is case-sensitive, so a path containing "voomie" in lowercase counts as a
        // plain video.
        if (!filePath.contains("Voomie") && file.exists()) {
            videos.add(
                MoveModel(
                    /* path = */ file.path,
                    /* duration = */ getLong(getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)),
                    /* dateAdded = */ getLong(getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED))
                )
            )
        }
    }

    return videos
}

private fun Cursor.parseVoomieItems(): Set<VoomieModel> {
    val videos = mutableSetOf<VoomieModel>()


    while (this.moveToNext()) {

        val columnIndex = getColumnIndex(MediaStore.MediaColumns.DATA)
        if (columnIndex == -1) continue

        val filePath = getString(columnIndex) ?: continue
        val file = File(filePath)
        // This mirrors parseMediaItems with the path test inverted, so the two parsers split the
        // same rows without overlap.
        if (filePath.contains("Voomie") && file.exists()) {
            videos.add(
                VoomieModel(
                    /* path = */ file.path,
                    /* duration = */ getLong(getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)),
                    /* dateAdded = */ getLong(getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED))
                )
            )
        }
    }

    return videos
}

fun getVoomieVideos(context: Context): Set<VoomieModel> {
    // Below Android 10 (Q) the MediaStore DATA column is queried; from Q on, the app-specific
    // folder is listed instead.
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) queryVoomieVideos(context)
    else scanVoomieFolder(context)
}

@SuppressLint("Recycle")
fun queryVoomieVideos(context: Context): Set<VoomieModel> {
    val videos = mutableSetOf<VoomieModel>()

    val projection = arrayOf(
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DISPLAY_NAME,
        MediaStore.Video.Media.SIZE,
        MediaStore.Video.Media.DURATION,
        MediaStore.Video.Media.DATE_ADDED,
    )

    val selection = "${MediaStore.Video.Media.DATA} LIKE ?"
    // The % wildcards match "Voomie" anywhere in the stored path. SQLite's LIKE ignores ASCII
    // case, so the case-sensitive recheck in parseVoomieItems is what drops a path like
    // "/voomie/".
    val selectionArgs = arrayOf("%Voomie%")

    val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    context.contentResolver.query(
        /* uri = */ uri,
        /* projection = */ projection,
        /* selection = */ selection,
        /* selectionArgs = */ selectionArgs,
        /* sortOrder = */ null
    )?.use {
        videos.addAll(it.parseVoomieItems())
    }

    return videos
}

fun scanVoomieFolder(context: Context): Set<VoomieModel> {
    val videos = mutableSetOf<VoomieModel>()
    // Only the Voomie subfolder of the app's external Movies directory is listed; when it does not
    // exist, file is null and an empty set is returned.
    val file = File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)?.path + "/Voomie").takeIf { it.exists() }
    file?.listFiles()?.forEach {
        // The extension test is exact, so "clip.MP4" and "clip.mov" are skipped. lastModified
        // gives the date in milliseconds, while MediaStore DATE_ADDED values are in seconds.
        if (it.exists() && it.isFile && it.extension.equals("mp4")){
            videos.add(VoomieModel(it.path,it.path.getVideoDuration(),it.lastModified()))
        }
    }
    return videos
}
