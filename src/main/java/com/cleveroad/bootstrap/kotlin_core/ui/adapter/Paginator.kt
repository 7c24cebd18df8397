/*
 * Works as a RecyclerView scroll listener. On each scroll it compares the visible edge position
 * with the item count and fires at most one load request per item count. The create factory builds
 * it and attaches it to the list. setLoadMoreListener must be called before any request can fire,
 * and reset allows a request again at a count already asked for.
 */
package com.cleveroad.bootstrap.kotlin_core.ui.adapter

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls [OnLoadMoreListener.onLoadMore] once the list is scrolled to within [pageSize] items of its end
 * (its start for [ScrollDirection.SCROLL_DIRECTION_UP]); waits for new items before asking again.
 */
class Paginator private constructor(
    private val pageSize: Int,
    private val direction: ScrollDirection
) : RecyclerView.OnScrollListener() {

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    enum class ScrollDirection { SCROLL_DIRECTION_UP, SCROLL_DIRECTION_DOWN }

    private var listener: OnLoadMoreListener? = null
    /**
     * Item count at the last request, or -1 for none yet. While the count stays equal, nothing
     * more is asked, so a page that adds no items stops requests until reset.
     */
    private var requestedAtCount = -1

    fun setLoadMoreListener(listener: OnLoadMoreListener?) {
        this.listener = listener
    }

    fun reset() {
        requestedAtCount = -1
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val count = layoutManager.itemCount
        if (count == 0 || count == requestedAtCount) return
        val nearEdge = when (direction) {
            // Example: pageSize 10 and count 50. A last visible position of 40 gives 50 >= 50, so
            // it fires; at 39 it does not.
            ScrollDirection.SCROLL_DIRECTION_DOWN -> layoutManager.findLastVisibleItemPosition() + pageSize >= count
            // With pageSize 10, a first visible position of 10 or lower fires.
            ScrollDirection.SCROLL_DIRECTION_UP -> layoutManager.findFirstVisibleItemPosition() <= pageSize
        }
        if (nearEdge) {
            listener?.let {
                // The count is recorded only when a listener is present, so scrolling without one
                // does not block a later request.
                requestedAtCount = count
                it.onLoadMore()
            }
        }
    }

    companion object {
        fun create(recyclerView: RecyclerView, pageSize: Int, direction: ScrollDirection): Paginator =
            Paginator(pageSize, direction).also { recyclerView.addOnScrollListener(it) }
    }
}
