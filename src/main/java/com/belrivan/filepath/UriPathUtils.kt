/*
 * Turns content and document Uris into file system paths by querying content providers and,
 * failing that, building paths from document ids. Document ids are split on colons into a type or
 * volume and an id. getMediaFilePath looks the id up in the matching media table,
 * getPrimaryStoragePath joins it to a storage root, and getDownloadsPath tries the downloads
 * provider and then the Downloads directory. queryColumn underlies the provider lookups and turns
 * any error or empty result into null.
 */
package com.belrivan.filepath

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.belrivan.filepath.UriChecks.Companion.isContentUri
import java.io.File
import java.util.Locale

/**
 * Parts are returned only when there are at least two, so callers can destructure type and id;
 * "image:42" gives ["image", "42"], while "image:" gives null.
 */
fun getSplitDocumentId(uri: Uri): Array<String>? {
    val documentId = getNonEmptyDocumentId(uri) ?: return null
    return documentId.splitByColon().takeIf { it.size >= 2 }
}

/**
 * Reads one column from the first row only; any exception, such as a missing column or a denied
 * query, gives null, and so does an empty cursor.
 */
fun queryColumn(context: Context, uri: Uri, projection: String = MediaStore.MediaColumns.DATA, selection: String? = null, selectionArgs: Array<String>? = null): String? {
    return try {
        context.contentResolver.query(uri, arrayOf(projection), selection, selectionArgs, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(cursor.getColumnIndexOrThrow(projection))
            } else {
                null
            }
        }
    } catch (e: Throwable) {
        null
    }
}

fun getFilePath(context: Context, uri: Uri): String? {
    // An empty or null DATA value falls back to the display name or last path segment, which is a
    // bare name rather than a path.
    return queryColumn(context, uri).takeIf {
        !it.isNullOrEmpty()
    } ?: getFileName(context, uri)
}

fun getExternalFilePath(context: Context, uri: Uri, environment: String): String? {
    val fileName = queryColumn(context, uri, MediaStore.MediaColumns.DISPLAY_NAME)
    val path =
        when {
            // Before Android 10 the public directory of that type is used; from Q on, the app's
            // own external directory of that type is used instead.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ->
                Environment.getExternalStoragePublicDirectory(environment)
            else -> context.getExternalFilesDir(environment)
        }?.absolutePath?.plus("${File.separator}$fileName")
    // A path is returned only when a file exists there.
    return path?.takeIf { File(it).exists() }
}

fun getNonEmptyDocumentId(uri: Uri): String? {
    return DocumentsContract.getDocumentId(uri).takeIf { it.isNotEmpty() }
}

fun getDownloadsPath(context: Context, uri: Uri): String? {
    val documentId = getNonEmptyDocumentId(uri) ?: return null
    return when {
        // A "raw:" id carries the path itself: "raw:/storage/a.pdf" gives "/storage/a.pdf".
        documentId.startsWith("raw:") ->
            documentId.replaceFirst("""raw:""".toRegex(), "")
        else -> try {
            val downloadUri = Uri.parse("content://downloads/public_downloads")
            // toLong throws NumberFormatException for ids that are not numbers, which sends them
            // to the catch branch.
            val id = ContentUris.withAppendedId(downloadUri, documentId.toLong())

            val filePath = getFilePath(context, id)
            // A result equal to the id is dropped: for id 12 the name fallback in getFilePath is
            // the last segment "12", not a path.
            val finalFilePath = filePath.takeIf { it != documentId }

            val externalFilePath = getExternalFilePath(context, uri, Environment.DIRECTORY_DOWNLOADS)
            // The provider's path takes priority over the Downloads directory candidate, and each
            // must exist on disk.
            when {
                finalFilePath != null && File(finalFilePath).exists() -> finalFilePath
                externalFilePath != null && File(externalFilePath).exists() -> externalFilePath
                else -> null
            }
        } catch (e: NumberFormatException) {
            // Ids such as "msf:12" have no numeric lookup, so the content is copied to the cache.
            UriFileResolver.resolveFile(context, uri)?.absolutePath
        }
    }
}

fun getPrimaryStoragePath(context: Context, uri: Uri): String? {
    val documentId = DocumentsContract.getDocumentId(uri)
    val splitId = documentId.splitByColon()
    // Only ids on the primary volume are handled: "primary:DCIM/a.jpg" becomes the storage root
    // plus "/DCIM/a.jpg"; other volumes give null.
    return if ("primary".equals(splitId[0], ignoreCase = true)) {
        val storageDir =
            when {
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ->
                    Environment.getExternalStorageDirectory()
                else -> context.getExternalFilesDir(null)
            }
        "${storageDir.toString()}/${splitId[1]}"
    } else {
        null
    }
}

fun getFileName(context: Context, uri: Uri): String? {
    // The display name is queried only for content Uris; file and other Uris use their last path
    // segment.
    val displayName = if (uri.isContentUri) {
        queryColumn(context, uri, MediaStore.MediaColumns.DISPLAY_NAME)
    } else null
    return displayName ?: uri.lastPathSegment
}

fun getMediaFilePath(context: Context, uri: Uri): String? {
    val splitId = getSplitDocumentId(uri) ?: return null
    val (type, id) = splitId
    // Lowercasing lets "Image" and "image" match; unknown types search the general external files
    // table.
    val mediaType = MediaType.fromValue(type.lowercase(Locale.getDefault()))
    val contentUri =
        when (mediaType) {
            MediaType.IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            MediaType.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            MediaType.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Files.getContentUri("external")
        }
    return queryColumn(context, contentUri, MediaStore.MediaColumns.DATA, "_id=?", arrayOf(id))
}

fun String.splitByColon(): Array<String> {
    // Trailing empty parts are removed, so "a:b:" gives ["a", "b"]; leading or inner empty parts
    // remain.
    return split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
}
