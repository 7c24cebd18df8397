/*
 * Turns a content, document or file Uri into a local path, copying the Uri's bytes into a file
 * when no path can be read directly. getPathFromUri picks a strategy by Uri kind and authority,
 * and for some content Uris it falls back to resolveFile. resolveFile takes its directory from a
 * TempDirLocation, which is the cache by default, and hands off to copyUriToFile. copyUriToFile
 * names the target through getFileName and createFile, then streams the bytes across. Everything
 * lives in the companion object, so callers need no instance and no state is kept between calls.
 */
package com.belrivan.filepath

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import com.belrivan.filepath.UriChecks.Companion.isContentUri
import com.belrivan.filepath.UriChecks.Companion.isFileUri
import com.belrivan.filepath.UriChecks.Companion.isGooglePhotosUri
import com.belrivan.filepath.UriChecks.Companion.isLegacyDriveUri
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

class UriFileResolver {
    companion object {

        fun resolveFile(
            context: Context,
            fileFrom: Uri,
            dirType: TempDirLocation = TempDirLocation.CACHE,
            overwrite: Boolean = true
        ): File? {
            return copyUriToFile(context, fileFrom, dirType.getPath(context), overwrite)
        }

        fun copyUriToFile(context: Context, fileFrom: Uri, destDirPath: String?, overwrite: Boolean): File? {
            // A provider that yields no stream makes the whole call return null before any file is
            // created.
            val stream = context.contentResolver.openInputStream(fileFrom) ?: return null
            return BufferedInputStream(stream).use { fis ->
                val count = fis.available()
                val fileName = getFileName(context, fileFrom)
                // createFile returns null only when destDirPath is null; the let below then skips
                // the copy and null is returned, while use still closes the input.
                val fileDest = createFile(destDirPath, fileName, overwrite)
                fileDest?.let { file ->
                    BufferedOutputStream(FileOutputStream(file, false)).use { output ->
                        // available() may report 0 or the whole remaining size, so the buffer is
                        // at most the default size
                        val buf = ByteArray(if (count in 1..DEFAULT_BUFFER_SIZE) count else DEFAULT_BUFFER_SIZE)
                        var length = fis.read(buf)
                        while (length != -1) {
                            output.write(buf, 0, length)
                            length = fis.read(buf)
                        }
                        output.flush()
                    }
                }
                fileDest
            }
        }

        fun createFile(destDirPath: String?, fileName: String?, overwrite: Boolean): File? {
            return destDirPath?.let { path ->
                val name = fileName?.let { File(it).name }
                    ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
                    ?: UUID.randomUUID().toString()
                File(path, name).apply {
                    // With overwrite set, an existing file is replaced by a fresh empty one;
                    // without it, the existing File is returned as it is.
                    if (overwrite && exists()) {
                        delete()
                        createNewFile()
                    }
                }
            }
        }

        /**
         * Suppresses lint's API-level check for the framework calls in this method.
         */
        @SuppressLint("NewApi")
        fun getPathFromUri(context: Context, uri: Uri?): String? {
            if (uri == null) {
                return null
            }
            if (DocumentsContract.isDocumentUri(context, uri)) {
                // Only these three document authorities get dedicated handlers; any other document
                // Uri falls through to getFileName.
                when (uri.authority) {
                    "com.android.externalstorage.documents" -> return getPrimaryStoragePath(context, uri)
                    "com.android.providers.downloads.documents" -> return getDownloadsPath(context, uri)
                    "com.android.providers.media.documents" -> return getMediaFilePath(context, uri)
                }
                return getFileName(context, uri)
            } else if (uri.isContentUri) {
                if (uri.isGooglePhotosUri) {
                    return uri.lastPathSegment
                } else if (uri.isLegacyDriveUri) {
                    return resolveFile(context, uri, TempDirLocation.CACHE)?.absolutePath
                }
                // Plain content Uris try queryColumn first and copy into the cache only when it
                // yields null, so the result may point at a copied file rather than the original.
                return queryColumn(context, uri) ?: resolveFile(context, uri, TempDirLocation.CACHE)?.absolutePath
            } else if (uri.isFileUri) {
                return uri.path
            }
            // Uris that match none of the cases above go to getFilePath.
            return getFilePath(context, uri)
        }
    }
}
