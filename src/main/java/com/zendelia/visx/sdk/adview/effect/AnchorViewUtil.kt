/*
 * Walks up from the view's parent, never the view itself, and returns the first ScrollView,
 * NestedScrollView, RecyclerView, ListView or GridView it meets, or null when the view has no
 * parent or no such ancestor exists.
 */
package com.zendelia.visx.sdk.adview.effect

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

object AnchorViewUtil {
    @JvmStatic
    fun findScrollAncestor(view: View?): ViewGroup? {
        if (view == null || view.parent == null) {
            Log.w("VISX_SDK --->", "Initial ViewGroup for auto-detect anchorView is null")
            return null
        }
        var current: ViewGroup? = view.parent as ViewGroup

        while (current != null) {
            when (current) {
                is ScrollView, is NestedScrollView, is RecyclerView, is ListView, is GridView -> return current
            }
            // The walk ends once a parent is not a ViewGroup, which happens at the top of the
            // hierarchy.
            current = if (current.parent is ViewGroup) current.parent as ViewGroup? else null
        }
        return null
    }
}
