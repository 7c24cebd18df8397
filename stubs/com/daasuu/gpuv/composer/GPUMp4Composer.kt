// Stand-in for GPUVideo-android's GPUMp4Composer (com.daasuu.gpuv.composer), which is not served and
// needs GL and MediaCodec: it hands the clip on to the destination unfiltered through Debian's ffmpeg
// (stream copy) and reports progress, completion and failure to its Listener; cancel() kills ffmpeg.
package com.daasuu.gpuv.composer

import com.daasuu.gpuv.egl.filter.GlFilter
import java.io.File

class GPUMp4Composer(private val srcPath: String, private val destPath: String) {

    interface Listener {
        fun onProgress(progress: Double)
        fun onCompleted()
        fun onFailed(exception: Exception)
    }

    private var filter: GlFilter? = null
    private var listener: Listener? = null
    @Volatile private var process: Process? = null
    @Volatile private var canceled = false

    fun filter(filter: GlFilter?): GPUMp4Composer {
        this.filter = filter
        return this
    }

    fun listener(listener: Listener): GPUMp4Composer {
        this.listener = listener
        return this
    }

    fun start(): GPUMp4Composer {
        Thread({ compose() }, "GPUMp4Composer").start()
        return this
    }

    fun cancel() {
        canceled = true
        process?.destroy()
    }

    private fun compose() {
        try {
            // The filter set through filter() is never applied here: ffmpeg copies the streams as
            // they are, unlike GPUVideo-android, which renders each frame through the GL filter
            // before encoding.
            val p = ProcessBuilder(
                "ffmpeg", "-hide_banner", "-nostdin", "-y", "-nostats", "-progress", "pipe:1",
                "-i", srcPath, "-c", "copy", destPath
            ).redirectErrorStream(true).start()
            process = p
            if (canceled) p.destroy()
            var durationUs = 0L
            val log = StringBuilder()
            p.inputStream.bufferedReader().forEachLine { line ->
                val d = Regex("Duration: (\\d+):(\\d+):(\\d+\\.\\d+)").find(line)?.groupValues
                when {
                    d != null && durationUs == 0L -> durationUs =
                        ((d[1].toLong() * 3600 + d[2].toLong() * 60 + d[3].toDouble()) * 1e6).toLong()
                    line.startsWith("out_time_us=") && durationUs > 0 -> line.substringAfter('=').toLongOrNull()
                        ?.let { listener?.onProgress((it.toDouble() / durationUs).coerceIn(0.0, 1.0)) }
                    !line.contains('=') -> log.appendLine(line)
                }
            }
            val rc = p.waitFor()
            when {
                canceled -> File(destPath).delete()
                rc == 0 -> listener?.onCompleted()
                else -> listener?.onFailed(RuntimeException("ffmpeg exited with $rc: ${log.takeLast(500)}"))
            }
        } catch (e: Exception) {
            if (!canceled) listener?.onFailed(e)
        }
    }
}
