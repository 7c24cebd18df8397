package com.belrivan.util

import java.io.File

interface ImageDownloadCallback {
    /**
     * Called when the image download fails or its target is cleared.
     */
    fun onFailed()
    /**
     * Receives the file Glide fetched; not called when the download fails.
     */
    fun onDownloaded(it: File)
}
