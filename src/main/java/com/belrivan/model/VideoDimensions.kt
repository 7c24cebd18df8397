package com.belrivan.model

/** Width, height and rotation (degrees) of a video as its metadata gives them. */
data class VideoDimensions(val width: Int, val height: Int, val rotation: Int)
