package com.velvilin.sync

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** Lays a screen out behind the system bars and pads its views so nothing sits under them. */
object SystemBars {
    fun apply(activity: Activity, root: View, content: View) {
        applySplit(activity, root, emptyArray(), arrayOf(content))
    }

    /** The [tops] (a toolbar) clear the status bar; the [contents] clear the system bars. */
    fun applySplit(activity: Activity, root: View, tops: Array<View>, contents: Array<View>) {
        // Without this the window fits the system bars itself and the views below would never draw
        // behind them.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        // Padding is captured once, before any insets arrive, so every pass adds insets to the
        // layout's own padding instead of stacking on the last pass.
        val topPads = tops.map { intArrayOf(it.paddingLeft, it.paddingTop, it.paddingRight, it.paddingBottom) }
        val contentPads = contents.map { intArrayOf(it.paddingLeft, it.paddingTop, it.paddingRight, it.paddingBottom) }
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val status = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            tops.forEachIndexed { i, v ->
                val p = topPads[i]
                // A toolbar keeps its own bottom padding; only the status bar's height is added
                // above it.
                v.setPadding(p[0] + bars.left, p[1] + status.top, p[2] + bars.right, p[3])
            }
            // Below a toolbar the status bar is already cleared.
            val top = if (tops.isEmpty()) bars.top else 0
            contents.forEachIndexed { i, v ->
                val p = contentPads[i]
                v.setPadding(p[0] + bars.left, p[1] + top, p[2] + bars.right, p[3] + bars.bottom)
            }
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
    }
}
