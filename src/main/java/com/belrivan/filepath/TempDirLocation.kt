/*
 * Resolves a temp directory choice to an absolute path; the external option gives null when that
 * storage is unavailable.
 */
package com.belrivan.filepath

import android.content.Context

enum class TempDirLocation {
    CACHE,
    EXTERNAL_TEMP;

    fun getPath(context: Context): String? {
        return when (this) {
            CACHE -> context.cacheDir.absolutePath
            EXTERNAL_TEMP -> {
                context.getExternalFilesDir("temp_files")?.absolutePath
            }
        }
    }
}
