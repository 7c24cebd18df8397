package paint.view

/**
 * Interface for the request drawing buttons to be enabled or disabled
 */
interface PaintViewCallback {
    /**
     * Called from onDraw when the redo history grows from empty to one entry.
     */
    fun onRedoEnabled()
    fun onUndoEnabled()
    fun onUndoDisabled()
    fun onRedoDisabled()
}
