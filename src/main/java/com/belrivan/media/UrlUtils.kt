package com.belrivan.media

fun isHttpUrl(addr: String): Boolean =
    addr.startsWith("http://", ignoreCase = true) || addr.startsWith("https://", ignoreCase = true)
