/*
 * View contract that adds delivery of loaded data, possibly null, to progress display.
 */
package app.viewmodel

interface DataView : BaseView {
    fun showData(data: Any?)
}
