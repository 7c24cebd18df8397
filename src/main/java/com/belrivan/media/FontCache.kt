package com.belrivan.media

import android.content.Context
import java.io.File
import java.io.FileOutputStream

class FontCache {
    companion object {
        /**
         * Copies an asset font into the cache on first call; later calls reuse the existing file
         * even if the asset changed.
         */
        fun getCachedFontPath(context: Context, assetsPath: String): String {
            // Only cacheDir/fonts is created, so assetsPath's folder must be that one for the
            // write to succeed.
            val folderFonts = File(context.cacheDir.toString() + File.separator + "fonts")
            if (!folderFonts.exists()) {
                folderFonts.mkdirs()
            }

            val fontFile = File(context.cacheDir.toString() + File.separator + assetsPath)
            try {
                try {
                    if (!fontFile.exists()) {
                        val byteArray = context.assets.open(assetsPath).use { it.readBytes() }
                        FileOutputStream(fontFile).use { it.write(byteArray) }
                    }
                } catch (e: Exception) {
                    // A partial file is removed, so a later call copies the font again.
                    fontFile.delete()
                    e.logInfo()
                }
            } catch (e: Throwable) {
                // Any other failure is ignored; the path is returned regardless
            }

            return fontFile.absolutePath
        }
    }
}
