// Stand-in for the Giphy SDK's media model: a GIF of the local catalogue, whose original rendition
// URL points at the asset file.
package com.giphy.sdk.core.models

data class Media(val id: String, val images: Images)

data class Images(val original: Image?)

data class Image(val gifUrl: String?)
