/*
 * Sizes grids by turning the display's pixel width into dp and dividing it by a fixed column
 * width.
 */
package com.mivovia.proeditor.utility

import android.content.Context

class Utility {
    companion object {
        private const val COLUMN_WIDTH_DP = 100

        /**
         * As many 100dp columns as the screen's width holds.
         */
        fun calculateNoOfColumns(context: Context): Int {
            val displayMetrics = context.resources.displayMetrics
            val dpWidth = displayMetrics.widthPixels / displayMetrics.density
            // The result is truncated: 1080 px at density 3 is 360 dp, which gives 3 columns.
            return (dpWidth / COLUMN_WIDTH_DP).toInt()
        }
    }
}
