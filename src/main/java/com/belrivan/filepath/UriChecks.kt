/*
 * Extension properties classify a Uri by case-insensitive comparison: two compare the scheme with
 * the content and file schemes, two compare the authority with fixed provider names. A null scheme
 * or authority gives false.
 */
package com.belrivan.filepath

import android.content.ContentResolver
import android.net.Uri

internal class UriChecks {
    companion object {
        val Uri.isContentUri: Boolean
            get() = ContentResolver.SCHEME_CONTENT.equals(scheme, ignoreCase = true)

        val Uri.isFileUri: Boolean
            get() = ContentResolver.SCHEME_FILE.equals(scheme, ignoreCase = true)

        val Uri.isLegacyDriveUri: Boolean
            get() = "com.google.android.apps.docs.storage.legacy".equals(authority, ignoreCase = true)

        val Uri.isGooglePhotosUri: Boolean
            get() = "com.google.android.apps.photos.content".equals(authority, ignoreCase = true)
    }
}
