/*
 * Shows voomie rows in a RecyclerView and routes each row's remove, share, play and checkbox
 * events to a VoomieSelectionCallback. Each view holder reports to the adapter as a
 * VoomieActionListener, and the adapter forwards the event. On check changes, it also tells the
 * callback when every item has become selected. Selection lives in each VoomieModel's isSelected
 * flag, which bind reads and the checkbox writes.
 */
package com.belrivan.ui.screens.bluetb.voomies.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cleveroad.bootstrap.kotlin_core.ui.adapter.BaseListAdapter
import com.belrivan.model.VoomieModel
import com.belrivan.media.setClickListener
import com.belrivan.util.loadImage
import com.voomie.videolivewallpaper.R
import java.lang.ref.WeakReference

class VoomieAdapter(
    context: Context,
    callback: VoomieSelectionCallback
) : BaseListAdapter<VoomieModel, VoomieAdapter.VoomieViewHolder>(context), VoomieActionListener {

    /**
     * Held weakly: once the callback has been collected, every forward below silently does
     * nothing.
     */
    private val callbackRef = WeakReference(callback)

    fun removeVoomie(voomie: VoomieModel): Int {
        // Lookup uses equality; the returned index is where the item sat before removal.
        val position = items.indexOf(voomie)
        removeAt(position)
        notifyItemRemoved(position)
        return position
    }

    fun selectAll(selected: Boolean) {
        // Flags change on the models and a full rebind syncs every checkbox; bind detaches the
        // listener first, so this fires no onCheckedChange.
        items.forEach { it.isSelected = selected }
        notifyDataSetChanged()
    }

    override fun onRemove(voomie: VoomieModel) {
        callbackRef.get()?.onRemove(voomie)
    }

    override fun onShare(voomie: VoomieModel) {
        callbackRef.get()?.onShare(voomie)
    }

    override fun onPlay(voomie: VoomieModel) {
        callbackRef.get()?.onPlay(voomie)
    }

    override fun onCheckedChange(voomie: VoomieModel, checked: Boolean) {
        // Selection is evaluated before forwarding, so onSelectionChanged reaches the callback
        // ahead of onCheckedChange.
        updateSelection()
        callbackRef.get()?.onCheckedChange(voomie, checked)
    }

    /**
     * Only the all-selected state is signalled; unchecking a row sends no onSelectionChanged.
     */
    private fun updateSelection() {
        if(this.allSelected())
            callbackRef.get()?.onSelectionChanged()
    }

    /**
     * Counts over allItems rather than items; with no items it returns false, otherwise it is true
     * only when the selected count reaches the total.
     */
    private fun allSelected() : Boolean = allItems.isNotEmpty() && allItems.filter { it.isSelected }.size >= allItems.size

    override fun onBindViewHolder(holder: VoomieViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoomieViewHolder {
        return VoomieViewHolder.create(layoutInflater, parent, this)
    }

    class VoomieViewHolder(
        itemView: View,
        private val callback: VoomieActionListener
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * Each view is nullable, so a layout without one of these ids still binds, and the safe
         * calls below skip the missing view.
         */
        private val checkBox: CheckBox? = itemView.findViewById(R.id.cbSelectVoomie)
        private val previewView: ImageView? = itemView.findViewById(R.id.ivPreview)
        private val removeView: ImageView? = itemView.findViewById(R.id.ivRemove)
        private val shareView: ImageView? = itemView.findViewById(R.id.ivShare)
        private val playView: ImageView? = itemView.findViewById(R.id.ivPlay)

        fun bind(voomie: VoomieModel) {
            voomie.path?.let { previewPath ->
                previewView?.loadImage(previewPath)
            }

            // The old listener is removed before setting isChecked; otherwise a recycled holder's
            // listener would fire with the previous voomie's model.
            checkBox?.setOnCheckedChangeListener(null)
            checkBox?.isChecked = voomie.isSelected

            // The flag is written to the model before reporting, so a later rebind shows the
            // user's choice.
            checkBox?.setOnCheckedChangeListener { _, isChecked ->
                voomie.isSelected = isChecked
                callback.onCheckedChange(voomie, isChecked)
            }

            // One listener serves all four views and dispatches by id; the preview and play views
            // both start playback.
            View.OnClickListener { v ->
                    when (v.id) {
                        R.id.ivRemove -> callback.onRemove(voomie)
                        R.id.ivShare -> callback.onShare(voomie)
                        R.id.ivPlay, R.id.ivPreview -> callback.onPlay(voomie)
                    }
                }.setClickListener(
                removeView, shareView, playView, previewView
            )
        }

        companion object {
            fun create(
                inflater: LayoutInflater,
                parent: ViewGroup?,
                callback: VoomieActionListener
            ): VoomieViewHolder {
                // attachToRoot is false because RecyclerView attaches the row view itself.
                return VoomieViewHolder(
                    inflater.inflate(R.layout.item_voomie, parent, false),
                    callback
                )
            }
        }
    }
}
