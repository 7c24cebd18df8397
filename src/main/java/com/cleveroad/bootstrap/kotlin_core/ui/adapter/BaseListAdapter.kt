package com.cleveroad.bootstrap.kotlin_core.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView

/**
 * Base class for list adapters
 * @see RecyclerView.Adapter
 * @param TData type of data being set in adapter
 * @param TViewHolder type of ViewHolder used in adapter
 * @param context context used for [layoutInflater] creation to inflate layouts
 * @param data data initializer
 */
abstract class BaseListAdapter<TData, TViewHolder : RecyclerView.ViewHolder>(
    context: Context,
    data: List<TData> = emptyList(),
) : RecyclerView.Adapter<TViewHolder>() {

    /**
     * Application context.
     */
    private val applicationContext: Context = context.applicationContext

    /**
     * [LayoutInflater] which could be used to inflate ViewHolders layouts in [onCreateViewHolder] method.
     */
    protected val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * [MutableList] list of data set inside specific adapter.
     * Could be initialized using [data] param in [constructor][BaseListAdapter.BaseListAdapter]
     */
    val items: MutableList<TData> = data.toMutableList()

    /**
     * Returns the backing list, not a copy, so later adapter changes show through.
     */
    val allItems: List<TData>
        get() = items

    /**
     * A new list on every access; changing it never touches the adapter.
     */
    val itemsCopy: MutableList<TData>
        get() = items.toMutableList()

    /**
     * Get item of [TData] type from list at specific position
     * @param position of the item you want to get
     */
    @Throws(ArrayIndexOutOfBoundsException::class)
    fun getItem(position: Int): TData {
        return items[position]
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * These mutators never notify; the caller must call a notify method afterwards.
     */
    fun add(item: TData): Boolean {
        return items.add(item)
    }

    /**
     * Position must be in 0..size, otherwise this throws IndexOutOfBoundsException.
     */
    fun addAt(item: TData, position: Int) {
        items.add(position, item)
    }

    fun addAll(collection: Collection<TData>): Boolean {
        return items.addAll(collection)
    }

    fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    fun clear() {
        items.clear()
    }

    fun removeAt(position: Int): TData {
        return items.removeAt(position)
    }

    /**
     * Replace current [items] with list [newItems]
     */
    fun replaceItems(newItems: List<TData>) {
        // Passing allItems here leaves the adapter empty, because clear() empties that same list
        // before it is copied.
        clear()
        addAll(newItems)
        // Rebinds every row without item animations.
        notifyDataSetChanged()
    }
}
