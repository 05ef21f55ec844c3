/*
 * Reports taps and long presses on a RecyclerView's children, with their adapter positions, by
 * passing the list's intercepted touches to a GestureDetector. A tap shows up as the detector
 * returning true on the up event. A long press comes through the detector's callback instead, so
 * each path finds the child under the finger on its own.
 */
package com.mivovia.proeditor.utility

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Turns a tap on a child of the RecyclerView into onItemClick and a long press into
 * onItemLongClick, each with the child's adapter position.
 */
class RecyclerItemClickListener(context: Context, private val recyclerView: RecyclerView, private val listener: OnRecyclerClickListener) : RecyclerView.SimpleOnItemTouchListener() {

    interface OnRecyclerClickListener {
        fun onItemClick(view: View, position: Int)
        fun onItemLongClick(view: View, position: Int)
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent) = true

        override fun onLongPress(e: MotionEvent) {
            val child = recyclerView.findChildViewUnder(e.x, e.y) ?: return
            listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child))
        }
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(e.x, e.y)
        if (child != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, rv.getChildAdapterPosition(child))
        }
        // Returning false never claims the gesture, so the list still scrolls and the child views
        // still get their touches.
        return false
    }
}
