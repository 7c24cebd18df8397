package cleveroad.croplayout.listener

/**
 * Change crop bounds callback
 */
fun interface CropChangeListener {
    /**
     * Called when crop bounds changed
     *
     * @param left   left x
     * @param top    top y
     * @param right  right x
     * @param bottom bottom y
     */
    fun onCropBoundsChanged(left: Int, top: Int, right: Int, bottom: Int)
}
