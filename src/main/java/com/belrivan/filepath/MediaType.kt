/*
 * Maps a media type word to its constant; any unmatched word gives UNKNOWN.
 */
package com.belrivan.filepath

enum class MediaType(val value: String) {
    IMAGE("image"),
    VIDEO("video"),
    AUDIO("audio"),
    UNKNOWN("UNKNOWN");

    companion object {
        fun fromValue(value: String): MediaType {
            return enumValues<MediaType>().firstOrNull { value == it.value } ?: UNKNOWN
        }
    }
}
