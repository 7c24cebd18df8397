/*
 * Shows filter choices in a RecyclerView, one row per flagged filter, with its name, preview
 * bitmap and selection marks set from the enabled flag. The adapter passes itself as the callback
 * to every view holder it creates. A tap on a row therefore goes from the holder to the adapter,
 * then to the outer callback, which is held only weakly.
 */
package com.belrivan.ui.screens.translucant.filter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cleveroad.bootstrap.kotlin_core.ui.adapter.BaseListAdapter
import com.google.android.material.card.MaterialCardView
import com.belrivan.media.setHiddenState
import com.belrivan.media.setVisibleState
import com.belrivan.model.Flagged
import com.belrivan.editor.model.Filter
import com.voomie.videolivewallpaper.R
import java.lang.ref.WeakReference

class FilterAdapter(context: Context, callback: FilterCallback,) :
        BaseListAdapter<Flagged<Filter>, FilterAdapter.FilterViewHolder>(context, ArrayList()),
        FilterCallback {
    /**
     * Held weakly so the list does not keep its listener alive; once that listener is collected,
     * clicks are dropped without notice.
     */
    private val callbackRef: WeakReference<FilterCallback>

    init {
        this.callbackRef = WeakReference(callback)
    }

    override fun onItemClick(item: Flagged<Filter>) {
        callbackRef.get()?.onItemClick(item)
    }

    override fun onBindViewHolder(filterViewHolder: FilterViewHolder, position: Int) {
        filterViewHolder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        // Passes this adapter rather than the outer callback, so every row click goes through
        // onItemClick above and its weak reference.
        return FilterViewHolder.Factory.create(layoutInflater, parent, this)
    }

    class FilterViewHolder private constructor(
            itemView: View,
            val callback: FilterCallback?,
    ) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: Flagged<Filter>) {
            // Captures the item bound right now, so after a rebind the listener set below reports
            // the new item, not one shown earlier in this row.
            val filterClicked = {
                callback?.onItemClick(item)
            }

            itemView
                    .findViewById<TextView>(R.id.tvFilterName)
                    .setText(item.value.filterType.nameStringRes)

            itemView.setOnClickListener { filterClicked() }

            itemView
                    .findViewById<ImageView>(R.id.ivFilterPreview)
                    .setImageBitmap(item.value.bitmap)

            // The check icon and the card outline are both switched by the enabled flag of the
            // item, so they change together when the selection changes.
            itemView
                    .findViewById<ImageView>(R.id.ivSelectedCheck)
                    .setHiddenState(item.enabled, false)

            itemView
                    .findViewById<MaterialCardView>(R.id.cardViewFilterRect)
                    .setVisibleState(item.enabled)
        }

        companion object Factory {
            fun create(
                    layoutInflater: LayoutInflater,
                    parent: ViewGroup,
                    callback: FilterCallback?,
            ): FilterViewHolder {
                // With attachToRoot false, the RecyclerView adds the row itself, while parent
                // still supplies the layout params.
                val itemView = layoutInflater.inflate(R.layout.item_filters, parent, false)
                return FilterViewHolder(itemView, callback)
            }
        }
    }
}
