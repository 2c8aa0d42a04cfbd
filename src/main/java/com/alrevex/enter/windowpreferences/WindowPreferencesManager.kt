/*
 * Makes a window draw edge to edge and leaves the decor view's insets for content views to handle.
 */
package com.alrevex.enter.windowpreferences

import android.content.Context
import android.view.View
import android.view.Window
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.internal.EdgeToEdgeUtils

class WindowPreferencesManager(private val context: Context) {

    fun applyEdgeToEdgePreference(window: Window) {
        EdgeToEdgeUtils.applyEdgeToEdge(window, true)

        ViewCompat.setOnApplyWindowInsetsListener(window.decorView, listener)
    }

    /**
     * Returns insets unchanged instead of running the decor view's own inset handling, so it adds
     * no padding.
     */
    private val listener = OnApplyWindowInsetsListener { v: View, insets: WindowInsetsCompat
        -> insets }
}
