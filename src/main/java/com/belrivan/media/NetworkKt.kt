/*
 * Reports whether any network connection is up, using the per-type Wi-Fi and mobile checks before
 * Lollipop and the list of all networks from Lollipop on.
 */
package com.belrivan.media

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build

fun Context.isOnline(): Boolean {
    val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        val wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        val mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        wifiInfo?.isConnected == true || mobileInfo?.isConnected == true
    } else {
        // Any connected network makes the result true. The fold still visits every network, and a
        // null NetworkInfo counts as not connected.
        connectivityManager.allNetworks.asSequence()
            .map { connectivityManager.getNetworkInfo(it) }
            .fold(false) { accumulator, networkInfo ->
                accumulator or (networkInfo?.isConnected ?: false)
            }
    }
}
