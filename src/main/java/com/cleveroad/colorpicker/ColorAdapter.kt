/*
 * Each swatch is a plain View sized in dp, with an oval GradientDrawable background that gets a
 * ring stroke while checked. The checked state lives in the ColorItem objects. The click handler
 * rewrites those flags across the list and rebinds only the rows whose flag changed. The listener
 * is held weakly; if it is gone, a tap still checks the swatch but reports nothing.
 */
package com.cleveroad.colorpicker

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/**
 * Round colour swatches, one checked at a time. A tap checks the swatch and hands its colour to
 * the listener. With checkFirst the first swatch starts checked.
 */
class ColorAdapter(
    context: Context,
    val items: MutableList<ColorItem>,
    private val listener: WeakReference<ColorSelectedListener>,
    checkFirst: Boolean
) : RecyclerView.Adapter<ColorAdapter.ColorViewHolder>() {

    /**
     * Pixels per dp, used for the swatch size, the margins and the ring width.
     */
    private val density = context.resources.displayMetrics.density

    init {
        // A swatch that is already checked is kept as is; an empty list leaves nothing checked.
        if (checkFirst && items.none { it.isChecked }) items.firstOrNull()?.isChecked = true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        // At density 2, a 36 dp swatch becomes a 72 px square.
        val size = (SWATCH_DP * density).toInt()
        val view = View(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(size, size).apply {
                val margin = (MARGIN_DP * density).toInt()
                setMargins(margin, margin, margin, margin)
            }
        }
        return ColorViewHolder(view)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(item.color)
            if (item.isChecked) setStroke((RING_DP * density).toInt(), item.checkedColor)
        }
        holder.itemView.isSelected = item.isChecked
        holder.itemView.setOnClickListener {
            // The position is read at tap time rather than captured at bind, so the right item is
            // used after inserts or removals. NO_POSITION during a pending layout change makes the
            // tap do nothing.
            val index = holder.adapterPosition
            if (index == RecyclerView.NO_POSITION) return@setOnClickListener
            items.forEachIndexed { i, colorItem ->
                if (colorItem.isChecked != (i == index)) {
                    colorItem.isChecked = i == index
                    notifyItemChanged(i)
                }
            }
            listener.get()?.onColorSelected(items[index].color)
        }
    }

    override fun getItemCount(): Int = items.size

    class ColorViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private companion object {
        const val SWATCH_DP = 36
        const val MARGIN_DP = 4
        const val RING_DP = 4
    }
}
