/*
 * Import check outcomes; every value except SUCCESS shows an error dialog.
 */
package com.belrivan.ui.screens.bluetb.library

enum class VideoCheckResult {
    SUCCESS, INVALID_FORMAT, INVALID_DURATION, PROCESSING_FAILED;
}
