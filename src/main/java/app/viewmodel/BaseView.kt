package app.viewmodel

/**
 * Base view contract for showing and hiding progress.
 */
interface BaseView {
    fun showProgress()
    fun hideProgress()
}
