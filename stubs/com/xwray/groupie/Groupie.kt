// Stand-in for Groupie (com.xwray.groupie), whose library no registry here serves: written from the
// app's callers only. A GroupAdapter is a RecyclerView adapter over a list of groups; an Item is a
// group of one row whose view type is its layout, inflated and bound by the adapter.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

interface Group {
    val itemCount: Int
    fun getItem(position: Int): Item<*>
}

open class GroupieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

abstract class Item<VH : GroupieViewHolder> : Group {
    private var adapter: GroupAdapter<*>? = null

    abstract fun getLayout(): Int
    abstract fun bind(viewHolder: VH, position: Int)

    override val itemCount get() = 1
    override fun getItem(position: Int): Item<*> = this

    internal fun attach(to: GroupAdapter<*>?) { adapter = to }

    /** Re-binds this row through the adapter that shows it. */
    fun notifyChanged() {
        val a = adapter ?: return
        val pos = a.adapterPositionOf(this)
        if (pos >= 0) a.notifyItemChanged(pos)
    }
}

open class GroupAdapter<VH : GroupieViewHolder> : RecyclerView.Adapter<VH>() {
    private val groups = mutableListOf<Group>()

    val groupCount get() = groups.size

    fun add(group: Group) = add(groups.size, group)

    fun add(index: Int, group: Group) {
        val start = startOf(index)
        groups.add(index, group)
        attach(group, this)
        notifyItemRangeInserted(start, group.itemCount)
    }

    /** The group holding the row at this adapter position. */
    fun getGroupAtAdapterPosition(position: Int): Group = groups[groupIndexOf(position)]

    fun removeGroupAtAdapterPosition(position: Int) {
        val index = groupIndexOf(position)
        val start = startOf(index)
        val group = groups.removeAt(index)
        attach(group, null)
        notifyItemRangeRemoved(start, group.itemCount)
    }

    fun getItem(position: Int): Item<*> {
        val index = groupIndexOf(position)
        return groups[index].getItem(position - startOf(index))
    }

    internal fun adapterPositionOf(item: Item<*>): Int {
        var start = 0
        for (g in groups) {
            for (i in 0 until g.itemCount) if (g.getItem(i) === item) return start + i
            start += g.itemCount
        }
        return -1
    }

    private fun attach(group: Group, to: GroupAdapter<*>?) {
        for (i in 0 until group.itemCount) group.getItem(i).attach(to)
    }

    private fun startOf(index: Int) = groups.take(index).sumOf { it.itemCount }

    private fun groupIndexOf(position: Int): Int {
        var start = 0
        groups.forEachIndexed { i, g ->
            if (position < start + g.itemCount) return i
            start += g.itemCount
        }
        throw IndexOutOfBoundsException("No row at adapter position $position (item count $itemCount)")
    }

    override fun getItemCount() = groups.sumOf { it.itemCount }

    override fun getItemViewType(position: Int) = getItem(position).getLayout()

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        GroupieViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) as VH

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: VH, position: Int) =
        (getItem(position) as Item<VH>).bind(holder, position)
}
