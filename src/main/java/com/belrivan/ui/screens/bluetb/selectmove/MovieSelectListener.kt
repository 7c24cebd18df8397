/*
 * Callbacks a hosting Context must implement to receive movie picks and source-button taps.
 */
package com.belrivan.ui.screens.bluetb.selectmove

import com.belrivan.model.MoveModel

interface MovieSelectListener {
    fun onMovieSelected(item: MoveModel)
    fun onGooglePhotoClicked()
    fun onCameraClicked()
}
