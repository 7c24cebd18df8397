/*
 * Resolves the file for a voomie's cached path through getVoomieFile and passes the result to
 * scanFile. It then reports that file's path to an optional callback, or null when no file
 * resolves.
 */
package com.belrivan.media

import android.app.Application
import com.belrivan.model.VoomieMakeModel
import java.io.File

fun getVoomieCacheFile(
    application: Application,
    voomie: VoomieMakeModel,
    onPath: ((String?) -> Unit)? = null
): File? = prepareCacheFile(application, voomie.voomiePath, onPath)

fun prepareCacheFile(application: Application, cacheVoomiePath: String, onPath: ((String?) -> Unit)?): File? {
    return getVoomieFile(application, cacheVoomiePath)
        .also { application.scanFile(it) }
        .also { onPath?.invoke(it?.path) }
}
