package com.belrivan.viewmodel

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cleveroad.bootstrap.kotlin_core.ui.adapter.BaseListAdapter
import com.cleveroad.bootstrap.kotlin_core.ui.adapter.Paginator
import com.belrivan.media.setHiddenState
import app.viewmodel.BaseViewModel

/**
 * A template for a list Fragment with RecyclerView and a paginator.
 * A SwipeRefreshLayout can also be added, for reloading.
*/

abstract class BaseListFragment<ViewModel : BaseViewModel, M> : BasePermissionFragment<ViewModel>(),
        SwipeRefreshLayout.OnRefreshListener, Paginator.OnLoadMoreListener {

    private var emptyView: View? = null
    private var paginator: Paginator? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private lateinit var rvList: RecyclerView


    protected open val scrollDirection: Paginator.ScrollDirection
        get() = Paginator.ScrollDirection.SCROLL_DIRECTION_DOWN

    /**
     * The first load expects 20 items, and each later page expects 10.
     */
    protected open val initialPageSize: Int = 20
    protected open val pageSize: Int = 10

    protected abstract val adapter: BaseListAdapter<M, *>?
    protected abstract val recyclerViewId: Int
    protected abstract val swipeRefreshId: Int
    protected abstract val emptyViewId: Int

    /**
     * Each read builds a new LayoutManager. It is read once, in setupRecyclerView.
     */
    protected open val layoutManager: LinearLayoutManager
        get() = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

    override fun onLoadMore() {
        onLoadMoreData()
    }

    protected abstract fun onRefreshData()

    protected abstract fun onLoadMoreData()

    protected open fun hideRefreshing() {
        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the refresh spinner when the view is destroyed.
        hideRefreshing()
    }

    override fun onRefresh() {
        onRefreshData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An id of -1 means the layout has no such view.
        emptyView = if (emptyViewId != -1) view.findViewById(emptyViewId) else null
        swipeRefreshLayout = if (swipeRefreshId != -1) view.findViewById(swipeRefreshId) else null
        swipeRefreshLayout?.setOnRefreshListener(this)
        setupRecyclerView(view)
    }

    /**
     * Updates swipe refresh layout state.
     */
    protected open fun showRefreshing() {
        swipeRefreshLayout?.isRefreshing = true
    }

    /**
     * Sets new paginator OnLoadMoreListener state
     */
    private fun updateLoadMoreState(newData: List<M>) {
        // The listener is attached only when a full page of initialPageSize items arrives. For
        // example, 20 items attach it, and 15 items (below 20) clear it.
        paginator?.setLoadMoreListener(if (newData.size >= initialPageSize) this else null)
    }

    /** Sets items to adapter
     * updates paginator OnLoadMoreListener state
     * and updates Empty View state
     */
    protected open fun setItems(newData: List<M>) {
        hideRefreshing()

        // The paginator is reset before the listener is chosen for the new data.
        paginator?.reset()
        updateLoadMoreState(newData)

        // This reads the abstract property once for the whole update.
        val adapter = adapter
        adapter?.apply {
            clear()
            addAll(newData)
            notifyDataSetChanged()
        }

        updateEmptyView()
    }

    /**
     * Shows or hides the empty view depending on the adapter state.
     */
    private fun updateEmptyView() {
        // The empty view shows while the adapter is empty. A null adapter passes null.
        emptyView?.run { setHiddenState(adapter?.isEmpty()) }
    }

    /**
     * Sets up the RecyclerView and creates the paginator.
     */
    private fun setupRecyclerView(view: View) {
        // There is no -1 check here, so the layout must contain recyclerViewId.
        rvList = view.findViewById(recyclerViewId)
        rvList.adapter = adapter
        // Item changes may alter the list size, so fixed size is turned off.
        rvList.setHasFixedSize(false)
        rvList.layoutManager = layoutManager

        // The paginator is created only after the adapter and layout manager are attached to
        // rvList.
        paginator = Paginator.create(rvList, pageSize, scrollDirection)
    }
}
