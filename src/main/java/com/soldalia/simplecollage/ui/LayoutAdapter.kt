package com.soldalia.simplecollage.ui

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

// SKELETON: to be written (issue 4).
class LayoutAdapter(private val activity: EditorActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    fun rebuild(): Unit = TODO()
    fun selectedIndex(): Int = TODO()
    override fun getItemCount(): Int = TODO()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = TODO()
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int): Unit = TODO()
}
