/*
 * Binds movie thumbnails into grid rows and makes a row clickable only once its model reports a
 * duration. The adapter acts as its own MovieClickListener: holders call it, and it forwards to
 * the fragment's listener. That listener is held through a WeakReference, so clicks stop reaching
 * it once it has been collected. The range check in updateVisibility drives the blur and play icon
 * of each row.
 */
package com.belrivan.ui.screens.bluetb.selectmove.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ext.show
import com.belrivan.media.getDurationAndHasAudio
import com.belrivan.media.maxDurationMs
import com.belrivan.media.isNull
import com.belrivan.media.setHiddenState
import com.belrivan.media.setVisibleState
import com.belrivan.model.MoveModel
import com.belrivan.util.loadImageWithCallback
import com.voomie.videolivewallpaper.R
import java.lang.ref.WeakReference

class MovieAdapter(ctx: Context, cb: MovieClickListener) : com.cleveroad.bootstrap.kotlin_core.ui.adapter.BaseListAdapter<MoveModel, MovieAdapter.MovieViewHolder>(ctx), MovieClickListener {

    private val callbackRef: WeakReference<MovieClickListener> = WeakReference(cb)

    override fun onMoveClicked(model: MoveModel) {
        callbackRef.get()?.onMoveClicked(model)
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        return MovieViewHolder.createHolder(layoutInflater, parent, this)
    }

    class MovieViewHolder(view: View, private val callback: MovieClickListener) : RecyclerView.ViewHolder(view) {

        private val playIcon = view.findViewById<ImageView?>(R.id.ivPlay)
        private val previewView = view.findViewById<ImageView?>(R.id.ivPreview)
        private val blurView = view.findViewById<View?>(R.id.vBlur)
        private var boundItem: MoveModel? = null

        // Toggles blur and play icon depending on whether the duration lies in the allowed range
        private fun updateVisibility(duration: Long) {
            // The range is inclusive: 3000 ms is inside, 2999 ms is outside, and so is anything
            // above maxDurationMs.
            val visible = duration in 3000..maxDurationMs
            blurView?.setHiddenState(!visible)
            playIcon?.setVisibleState(!visible)
        }

        fun bind(item: MoveModel) {
            boundItem = item
            blurView?.show()
            // Clears the handler a recycled row may still carry from its previous item; the row
            // stays unclickable until this item's duration arrives.
            previewView?.setOnClickListener(null)
            // If the background probe has already filled duration, the range check is applied now;
            // otherwise it waits for the callback below.
            item.duration?.also(::updateVisibility)

            if (previewView != null && item.path != null) {
                previewView.loadImageWithCallback(item.path!!) {
                    // Marks the item once its thumbnail has loaded and shows the blur again.
                    item.isDone = true
                    blurView?.show()
                }
                item.setDurationCallback(object : MoveModel.DurationCallback {
                    override fun onDuration(duration: Long) {
                        // A row rebound to another item since then keeps that item's click and state.
                        if (boundItem !== item) return
                        previewView.setOnClickListener {
                            // Probes the audio flag on demand if the background pass hasn't set it
                            // yet.
                            if (isNull(item.hasAudio)) {
                                // Only the audio flag is kept from this probe; the duration it
                                // returns is discarded.
                                item.hasAudio = getDurationAndHasAudio(item.path).second
                            }
                            callback.onMoveClicked(item)
                        }
                        updateVisibility(duration)
                    }
                })
            }
        }

        companion object Factory {
            fun createHolder(inflater: LayoutInflater, parent: ViewGroup?, callback: MovieClickListener): MovieViewHolder {
                return MovieViewHolder(inflater.inflate(R.layout.item_move, parent, false), callback)
            }
        }
    }
}
