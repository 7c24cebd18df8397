/*
 * Leaves only onProgressChanged to implement, since both touch-tracking callbacks default to empty
 * bodies.
 */
package com.belrivan.media

import android.widget.SeekBar

interface SeekBarChangeListener : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
