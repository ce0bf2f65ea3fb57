package com.soldalia.simplecollage.ui

import android.view.View

// SKELETON: to be written (issue 4).
class PageView(private val activity: EditorActivity) : View(activity) {
    fun setPage(i: Int): Unit = TODO()
}
