/*
 * Gives a RecyclerView one full-size PageView per page, the count coming from the activity's plan.
 * A bound view gets its page index and is redrawn, and attach and detach callbacks add it to or
 * drop it from `attached`.
 */
package com.soldalia.simplecollage.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** One PageView per page; keeps track of the page views currently attached to the window. */
class PagesAdapter(private val activity: EditorActivity) : RecyclerView.Adapter<PagesAdapter.VH>() {
    class VH(val view: PageView) : RecyclerView.ViewHolder(view)
    val attached = HashSet<PageView>()

    /**
     * No photos means no pages, whatever the plan says: 3 planned pages with an empty photos list
     * gives 0 items.
     */
    override fun getItemCount() = if (activity.photos.isEmpty()) 0 else activity.plan.pages

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val pv = PageView(activity)
        pv.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return VH(pv)
    }

    override fun onBindViewHolder(h: VH, position: Int) {
        h.view.setPage(position)
        h.view.invalidate()
    }

    override fun onViewAttachedToWindow(h: VH) { attached.add(h.view) }
    override fun onViewDetachedFromWindow(h: VH) { attached.remove(h.view) }
}
