/*
 * Binds ClarificationModel entries to expandable rows. Each view holder flips its model's opened
 * flag on click, redraws arrow and text, and reports the toggle to the adapter. When the last item
 * has just been opened, the adapter asks the weakly held scroll callback to refresh that position
 * and scroll to it.
 */
package com.belrivan.ui.screens.bluetb.faq.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cleveroad.bootstrap.kotlin_core.ui.adapter.BaseListAdapter
import com.belrivan.media.setClickListener
import com.belrivan.media.setHiddenState
import com.belrivan.model.ClarificationModel
import com.voomie.videolivewallpaper.R
import java.lang.ref.WeakReference

class FaqAdapter(context: Context, fragment: FaqScrollCallback? = null) :
    BaseListAdapter<ClarificationModel, FaqAdapter.FaqViewHolder>(context), FaqItemClickListener {

    /**
     * Weak reference, so the adapter does not keep the fragment reachable; once it is gone the
     * scroll call is skipped.
     */
    private val fragmentRef = WeakReference(fragment)

    /**
     * Every holder reports its clicks back to this adapter.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FaqViewHolder.create(layoutInflater, parent, this)

    override fun onBindViewHolder(holder: FaqViewHolder, position: Int) = holder.bind(getItem(position))

    // Scrolls to the last item once it has been expanded.
    override fun onItemToggled(item: ClarificationModel) {
        // With five items, opening the fifth calls notifyItemAndScroll(4); closing it or toggling
        // any other item does nothing.
        if (item == items.last() && item.opened) {
            fragmentRef.get()?.notifyItemAndScroll(items.size - 1)
        }
    }

    class FaqViewHolder(
        itemView: View,
        private val clickCallback: FaqItemClickListener
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        companion object {

            fun create(
                inflater: LayoutInflater,
                parent: ViewGroup?,
                clickCallback: FaqItemClickListener
            ): FaqViewHolder {
                return FaqViewHolder(
                    inflater.inflate(R.layout.item_expandable, parent, false),
                    clickCallback
                )
            }
        }

        /**
         * Assigned in bind; onClick depends on bind having run first.
         */
        private lateinit var item: ClarificationModel

        /**
         * Nullable lookups, and every use goes through ?., so a layout lacking any of these views
         * is skipped over.
         */
        private val ivArrow: ImageView? = itemView.findViewById(R.id.ivArrow)

        private val tvTitle: TextView? = itemView.findViewById(R.id.tvTitle)

        private val tvText: TextView? = itemView.findViewById(R.id.tvText)

        // Shows or hides the text and flips the arrow according to the item's state.
        private fun updateExpandedState() {
            tvText?.setHiddenState(item.opened)
            ivArrow?.setImageResource(if (item.opened) R.drawable.arrow_up else R.drawable.arrow_down)
        }

        fun bind(model: ClarificationModel) {
            item = model
            setClickListener(ivArrow, tvTitle, tvText)
            tvTitle?.text = model.title
            tvText?.text = model.text
            // Applies the model's own flag, so a recycled holder shows each item's state, not the
            // previous one's.
            updateExpandedState()
        }

        override fun onClick(v: View) {
            // The model itself is changed, so the state survives when the row is rebound later.
            item.opened = !item.opened
            updateExpandedState()
            clickCallback.onItemToggled(item)
        }
    }
}
