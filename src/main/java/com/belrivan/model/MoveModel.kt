/*
 * A media item whose duration may be filled in later. A registered DurationCallback gets the
 * duration at registration if it is already known, and again on each notifyDuration call once both
 * are set.
 */
package com.belrivan.model

class MoveModel(
    val path: String? = null,
    var duration: Long? = null,
    var dateAdded: Long? = null
) {
    private var durationCallback: DurationCallback? = null
    var isDone = false
    var hasAudio: Boolean? = null

    fun interface DurationCallback {
        fun onDuration(duration: Long)
    }

    fun setDurationCallback(durFunction: DurationCallback) {
        durationCallback = durFunction
        notifyDuration()
    }

    fun notifyDuration() {
        if (duration != null && durationCallback != null)
            durationCallback!!.onDuration(duration!!)
    }

    override fun toString() = "MoveModel(path=$path, duration=$duration)"
}
