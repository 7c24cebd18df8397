/*
 * Shows the device's movies in a three-column grid and forwards picks, plus camera and Google
 * Photos taps, to the host, which must implement MovieSelectListener. Every onResume calls
 * onRefreshData, which empties the adapter and asks the view model to reload. The reloaded list
 * comes back through moviesLiveData into onMoviesChanged. Scroll position is saved in onPause and
 * restored once after the next list is set, then cleared. The adapter is created on first use and
 * cached in movieAdapter.
 */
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
import app.ext.hide
import app.ext.show
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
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

    override val viewModelClass = MovieListViewModel::class.java

    /**
     * Built on first access once a context exists, then cached; while the fragment has no context
     * this yields null and nothing is cached.
     */
    override val adapter: MovieAdapter?
        get() = this.movieAdapter ?: context?.let { MovieAdapter(it, moveListener) }.also { this.movieAdapter = it }

    override val layoutId = R.layout.fragment_select_move

    override val recyclerViewId = R.id.rvRequest

    override val swipeRefreshId = R.id.srRequest

    override val emptyViewId = R.id.llContainer

    /**
     * Creates a new GridLayoutManager on every read; its span of 3 matches the column count passed
     * to GridDividerDecoration.
     */
    override val layoutManager: LinearLayoutManager
        get() = GridLayoutManager(context, 3)

    override fun onLoadMoreData() = Unit


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<AdView>(R.id.adView)?.also {
            if (AppPrefs.isPremiumVersion) {
                it.hide()
            } else {
                it.show()
                it.loadAd(AdRequest.Builder().build())
            }
        }

        // The indicator is shown before any data exists; the reload itself is started from
        // onResume, which runs after this.
        showRefreshing()
        addDividers()
        setClickListener(view.findViewById(R.id.vCamera), view.findViewById(R.id.vGooglePhoto))
    }

    private fun addDividers() {
        view!!.findViewById<RecyclerView>(R.id.rvRequest).addItemDecoration(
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
        // Restored only after setItems so the layout manager has rows to scroll to; clearing it
        // afterwards keeps later list updates from jumping back to the old position.
        savedLayoutState?.also { state ->
            view?.findViewById<RecyclerView>(R.id.rvRequest)?.apply {
                layoutManager?.onRestoreInstanceState(state)
            }
            savedLayoutState = null
        }
    }

    private var listener: MovieSelectListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails on attach with ImplementationException if the host does not implement
        // MovieSelectListener.
        this.listener = context as? MovieSelectListener
                ?: throw ImplementationException(MovieSelectListener::class.java)
    }

    override fun onRefreshData() {
        adapter?.apply {
            clear()
            notifyDataSetChanged()
        }
        viewModel.getMovies()
    }

    override fun onClick(v: View) {
        // Taps arriving after onDetach find listener null and are ignored.
        val l = listener ?: return
        when (v.id) {
            R.id.vGooglePhoto -> l.onGooglePhotoClicked()
            R.id.vCamera -> l.onCameraClicked()
        }
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    private var savedLayoutState: Parcelable? = null

    override fun onPause() {
        // Saved here and applied in onMoviesChanged after the reload that onResume starts.
        savedLayoutState = view?.findViewById<RecyclerView>(R.id.rvRequest)?.layoutManager?.onSaveInstanceState()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        onRefreshData()
    }

    private val moveListener = object : MovieClickListener {
        override fun onMoveClicked(item: MoveModel) {
            // Reads listener at click time, so a click delivered after detach does nothing.
            listener?.onMovieSelected(item)
        }
    }

    private var movieAdapter: MovieAdapter? = null
}
