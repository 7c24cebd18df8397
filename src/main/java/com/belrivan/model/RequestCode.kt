/*
 * Request codes, each carrying a fixed integer value from 0 to 2.
 */
package com.belrivan.model

enum class RequestCode(val value: Int){


    REQUEST_PLAIN_NOTIFICATION(0),
    REQUEST_BROWSER(1),
    REQUEST_DOWNLOAD_VIDEO(2);


}
