/*
 * Creates uniquely named image files and writes bitmaps into them. createImageFile places the file
 * either in an app-named folder from getAppDirectory or in the app's external Pictures directory,
 * and saveBitmap then compresses a bitmap into that file.
 */
package com.belrivan.media

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import com.voomie.videolivewallpaper.R
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object ImageSaver {

    fun createImageFile(
        context: Context,
        isPublic: Boolean = false,
        imageFormat: ImageFormat = ImageFormat.PNG,
        datePattern: String = "yyyyMMdd_HHmmss",
    ): File = with(context) {
        // getExternalFilesDir can return null when storage is unavailable, and a null parent makes
        // createTempFile use the system temporary directory.
        val dir: File? = if (isPublic) getAppDirectory(this) else getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val parent = dir?.apply { if (!exists()) mkdirs() }
        val name = SimpleDateFormat(datePattern, Locale.getDefault()).format(Date())
        // createTempFile inserts a generated number between the timestamp prefix and the
        // extension, so two calls in the same second still create different files.
        File.createTempFile(name, imageFormat.extension, parent)
    }

    private fun getAppDirectory(context: Context): File {
        val storageDir: File? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Environment.getExternalStorageDirectory()
        } else {
            context.getExternalFilesDir(null)
        }
        val folder = File(storageDir, context.getString(R.string.app_name))
        // mkdir creates only this last level, so the storage directory above it must already
        // exist.
        if (!folder.exists()) folder.mkdir()
        return folder
    }

    @Suppress("UNUSED")
    enum class ImageFormat(@get:JvmName("getExtension") val extension: String) {
        PNG(".png"), JPG(".jpg"), GIF(".gif")
    }

    fun saveBitmap(
        file: File?,
        bitmap: Bitmap?,
        bitmapCompressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
        quality: Int = 100,
    ): Boolean = try {
        // The bitmap is recycled in finally whether the write succeeds or fails, so callers cannot
        // reuse it afterwards. Any exception, including one from a null file, is logged and
        // returns false.
        FileOutputStream(file).use {
            bitmap?.compress(bitmapCompressFormat, quality, it)
        }
        true
    } catch (e: Exception) {
        e.logError()
        false
    } finally {
        bitmap?.recycle()
    }
}
