package com.belrivan.ui.screens.bluetb.selectmove

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.viewmodel.ImplementationException
import app.kit.core.ext.hide
import app.kit.core.ext.show
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.belrivan.ViewIds
import com.belrivan.viewmodel.BaseListFragment
import com.belrivan.media.getDrawableById
import com.belrivan.media.setClickListener
import com.belrivan.model.MoveModel
import com.belrivan.prefs.AppPrefs
import com.belrivan.ui.screens.bluetb.selectmove.adapter.MovieAdapter
import com.belrivan.ui.screens.bluetb.selectmove.adapter.MovieClickListener
import com.belrivan.ui.view.GridDividerDecoration
import com.voomie.videolivewallpaper.R

class SelectMoveFragment : BaseListFragment<MovieListViewModel, MoveModel>(), View.OnClickListener {

    companion object {
        fun newInstance() = SelectMoveFragment().apply {
            arguments = Bundle()
        }
    }

    override fun getViewModelClass(): Class<MovieListViewModel> {
        return MovieListViewModel::class.java
    }

    override fun getAdapter(): MovieAdapter? {
        // Built once a context exists and cached; stays null before attach.
        return this.adapter ?: context?.let { MovieAdapter(it, moveListener) }.also { this.adapter = it }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_select_move
    }

    override fun usesToolbar(): Boolean {
        return false
    }

    override fun getRecyclerViewId(): Int {
        return R.id.rvRequest
    }

    override fun getSwipeRefreshId(): Int {
        return R.id.srRequest
    }

    override fun getEmptyViewId(): Int {
        return R.id.llContainer
    }

    override fun onEmptyStateShown() {}

    override fun initViews() {}

    override fun getEmptyTextId(): Int {
        return -1
    }

    override fun getErrorTextId(): Int {
        return -1
    }

    override fun getLayoutManager(): LinearLayoutManager {
        // Three columns, matching the span count given to the divider decoration.
        return GridLayoutManager(context, 3)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Premium users get the banner hidden, and no ad request is made.
        view.findViewById<AdView>(ViewIds.adView)?.also {
            if (AppPrefs.AdsPolicy.isPremiumVersion()) {
                it.hide()
            } else {
                it.show()
                it.loadAd(AdRequest.Builder().build())
            }
        }

        // Shows the spinner up front; the actual fetch runs from onResume.
        showRefreshing()
        addDividers()
        setClickListener(this, view.findViewById(ViewIds.cameraView), view.findViewById(ViewIds.googlePhotoView))
    }

    private fun addDividers() {
        // Needs the view to exist, so this only runs from onViewCreated.
        view!!.findViewById<RecyclerView>(ViewIds.recyclerView).addItemDecoration(
                GridDividerDecoration(
                        getDrawableById(R.drawable.shape_divider_movie_horisontal),
                        getDrawableById(R.drawable.shape_divider_movie_vertical),
                        3
                )
        )
    }

    override fun observeViewModel() {
        viewModel.moviesLiveData.observe(this, Observer(::onMoviesChanged))
    }

    private fun onMoviesChanged(moves: List<MoveModel>) {
        setItems(moves)
        // Scroll position saved in onPause is applied once, after the items arrive, so it lands on
        // a filled list. It is cleared so later updates don't jump back.
        savedLayoutState?.also { state ->
            view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.apply {
                layoutManager?.onRestoreInstanceState(state)
            }
            savedLayoutState = null
        }
    }

    private var listener: MovieSelectListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that doesn't implement MovieSelectListener fails at attach rather than on the
        // first click.
        this.listener = context as? MovieSelectListener
                ?: throw ImplementationException(MovieSelectListener::class.java)
    }

    /**
     * Runs on every resume, so the list reloads each time the screen returns.
     */
    override fun onRefreshData() {
        adapter?.apply {
            m()
            notifyDataSetChanged()
        }
        viewModel.getMovies()
    }

    override fun onClick(v: View) {
        // Clicks arriving after detach are ignored because the listener is cleared there.
        val l = listener ?: return
        when (v.id) {
            R.id.vGooglePhoto -> l.onGooglePhotoClicked()
            R.id.vCamera -> l.onCameraClicked()
        }
    }

    override fun onDetach() {
        // Dropped so the fragment doesn't keep the activity after detach.
        listener = null
        super.onDetach()
    }

    private var savedLayoutState: Parcelable? = null

    override fun onPause() {
        // Captured here because onResume reloads the list, which would otherwise reset the scroll.
        savedLayoutState = view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.layoutManager?.onSaveInstanceState()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        onRefreshData()
    }

    /**
     * The adapter holds this only weakly, so this field keeps it alive as long as the fragment.
     */
    private val moveListener = object : MovieClickListener {
        override fun onMoveClicked(item: MoveModel) {
            listener?.onMovieSelected(item)
        }
    }

    private var adapter: MovieAdapter? = null
}
