package com.alrevex.enter.util

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/** One-column grid whose vertical scrolling can be switched off. */
class CustomGridLayoutManager(context: Context) : GridLayoutManager(context, 1) {
    private var isScrollEnabled = true

    fun setScrollEnabled(flag: Boolean) {
        isScrollEnabled = flag
    }

    override fun canScrollVertically(): Boolean = isScrollEnabled && super.canScrollVertically()
}
