/*
 * Manages video files in a Voomie folder. Below Android Q the folder is under the external storage
 * root, and from Q on it is under the app's external Movies directory. Bundled mp4 assets are
 * copied there once on a background thread and announced to the media scanner. getVoomieFile
 * copies other videos in under timestamped names. The remaining helpers read duration and
 * rotation-aware size from metadata, guess video types from names, and delete files.
 */
package com.belrivan.media

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URLConnection
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Extraction runs on a new thread with no completion callback. Failures while copying, and
 * missing storage, are only logged.
 */
fun Context.extractAssetVideosAsync() =
    Thread {
        // Only IOException is caught here, which covers the missing-storage case thrown from
        // extractAssetVideos.
        try {
            extractAssetVideos()
        } catch (e: IOException) {
            Log.e("ERROR", e.message.orEmpty())
        }
    }.start()

private fun Context.extractAssetVideos() {
    val folder = "voomies"
    val extension = ".mp4"
    var target: File
    // The storage directory is resolved for each mp4 entry, so missing storage aborts the whole
    // loop at the first mp4.
    assets.list(folder)?.forEach { fileName ->
        var input: InputStream? = null
        if (fileName.endsWith(extension)) {
            val storageDir: File = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Environment.getExternalStorageDirectory()
            } else {
                getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                    ?: throw IOException("Storage is not currently available")
            }
            val path = getVoomieDirectory(storageDir)
            target = File("$path/$fileName")
            // An existing target is never overwritten, so assets copied by an earlier run are
            // skipped.
            if (!target.exists()) {
                var output: FileOutputStream? = null
                try {
                    input = assets.open("$folder/$fileName")
                    output = FileOutputStream(target)
                    copyStream(input, output)
                    scanFile(target)
                } catch (e: Exception) {
                    // A partial copy is removed, so a later run copies the asset again.
                    target.delete()
                    Log.e("ERROR", e.message.orEmpty())
                }finally {
                    input?.close()
                    output?.flush()
                    output?.close()
                }
            }
        }
    }
}

@Throws(IOException::class)
fun copyStream(inStr: InputStream, outStr: OutputStream) {
    // Each pass reads up to 1024 bytes and writes only the count actually read, so a short final
    // read writes no stale buffer bytes. Neither stream is closed here.
    val b = ByteArray(1024)
    var noOfBytes: Int
    while (inStr.read(b).also { noOfBytes = it } != -1) {
        outStr.write(b, 0, noOfBytes)
    }
}

fun String.getVideoDuration() =
    MediaMetadataRetriever().run {
        setDataSource(this@getVideoDuration)
        // Duration is in milliseconds, and a missing value gives 0.
        val duration = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
        release()
        duration
    }

fun String.getDisplayWidth(): Long =
    MediaMetadataRetriever().apply {
        setDataSource(this@getDisplayWidth)
    }.run {
        val width: Long = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toLong() ?: 0L
        val height: Long = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toLong() ?: 0L
        val rotation = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toLong() ?: 0L
        release()
        // Rotations other than 0 and 180 swap the axes. For example, a 1920x1080 stream with
        // rotation 90 reports width 1080.
        return if (rotation == 0L || rotation == 180L) width else height
    }

fun String.getDisplayHeight(): Long =
    MediaMetadataRetriever().apply {
        setDataSource(this@getDisplayHeight)
    }.run {
        val width: Long = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toLong() ?: 0L
        val height: Long = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toLong() ?: 0L
        val rotation = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toLong() ?: 0L
        release()
        // This mirrors getDisplayWidth, so the same 1920x1080 stream at rotation 90 reports height
        // 1920.
        return if (rotation == 0L || rotation == 180L) height else width
    }

/**
 * The type is guessed from the name's extension only. Any type containing video, such as
 * video/mp4, yields true, and an unrecognised extension yields false.
 */
@Suppress("HardCodedStringLiteral")
fun isVideoFile(fileName: String?): Boolean =
    URLConnection.guessContentTypeFromName(fileName)?.contains("video") ?: false

fun String.deleteFileThen(block: () -> Unit): Unit? =
    File(this).run {
        // A missing file returns null without running block. Otherwise block runs after delete,
        // whose result is not checked.
        if (!exists()) return null
        delete()
        return block()
    }

@Suppress("HardCodedStringLiteral")
private const val VOOMIE_DIR = "Voomie"
/**
 * Locale.US keeps the digits and the AM/PM marker in ASCII even after wrapWithLanguage changes the
 * default locale. Names have one-second resolution, so two calls in the same second return the
 * same name.
 */
@Suppress("HardCodedStringLiteral")
fun createVoomieFileName() = "Voomie-${SimpleDateFormat("MM-dd-yyyy_HH_mm_ss-a", Locale.US).format(Date())}.mp4"

@Suppress("HardCodedStringLiteral")
fun getVoomieDirectory(filesDir: File): String =
    File("$filesDir/$VOOMIE_DIR").apply {
        // mkdirs also creates missing parents, and the path is returned whether or not creation
        // succeeded.
        if (!exists()) mkdirs()
    }.path

/**
 * Copies the file at path into the Voomie folder under a fresh timestamped name and returns the
 * copy. It returns null when storage is unavailable or any IOException occurs, including a missing
 * source.
 */
fun getVoomieFile(context: Context, path: String): File? {
    return try {
        val sourceFile = File(path)
        val storageDir: File = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Environment.getExternalStorageDirectory()
        } else {
            context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                ?: throw IOException("Storage is not currently available")
        }
        val directory = getVoomieDirectory(storageDir)
        val name = createVoomieFileName()
        val newFile = File(directory, name)
        copyFile(sourceFile, newFile)
        newFile
    } catch (e: IOException) {
        e.logError()
        null
    }
}

@Throws(IOException::class)
private fun copyFile(sourceFile: File, destFile: File) {
    destFile.parentFile?.also {
        if (!it.exists()) {
            it.mkdirs()
        }
    }
    if (!destFile.exists()) destFile.createNewFile()
    var source: FileChannel? = null
    var destination: FileChannel? = null
    try {
        source = FileInputStream(sourceFile).channel
        // FileOutputStream truncates an existing destination, so a name collision overwrites that
        // file.
        destination = FileOutputStream(destFile).channel
        destination.transferFrom(source, 0, source.size())
    } finally {
        source?.close()
        destination?.close()
    }
}

fun Context.notifyMediaScanner(uri: Uri?) {
    uri?.run {
        // Below Q the scan-file broadcast is sent. From Q the scanner connection is asked to scan
        // the Uri's path, with no callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
        } else {
            MediaScannerConnection.scanFile(
                this@notifyMediaScanner,
                arrayOf(uri.path),
                null,
                null
            )
        }
    }
}

fun Context.scanFile(file: File?) =
    notifyMediaScanner(Uri.fromFile(file))
