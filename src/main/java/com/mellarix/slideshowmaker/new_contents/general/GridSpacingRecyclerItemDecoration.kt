/*
 * Adds spacing around RecyclerView grid cells so that each column ends up the same width. The
 * caller sets spanCount, both spacings and the two edge flags before layout. getItemOffsets splits
 * the horizontal spacing between neighbouring cells according to the cell's column. It adds
 * vertical spacing above or below each cell depending on whether it is in the first row and
 * whether outer edges are included.
 */
package com.mellarix.slideshowmaker.new_contents.general

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class GridSpacingRecyclerItemDecoration : RecyclerView.ItemDecoration() {

    /**
     * Number of columns; while it is 0, no offsets are set, which avoids dividing by zero.
     */
    var spanCount = 0
    var horizontalSpacing = 0
    var verticalSpacing = 0
    var isIncludeHorizontalEdge = false
    var isIncludeVerticalEdge = false

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        if(spanCount == 0)
            return
        val position = parent.getChildAdapterPosition(view);
        // Column comes from adapter position, so this assumes every item takes one span.
        val column = position % spanCount;

        // With edges included, spanCount 3 and spacing 30 give left/right of 30/10, 20/20 and
        // 10/30 per column, so every gap and both outer edges are 30. Multiplication happens
        // before the integer division.
        if (isIncludeHorizontalEdge) {
            outRect.left =
                horizontalSpacing - column * horizontalSpacing / spanCount;
            outRect.right = (column + 1) * horizontalSpacing / spanCount;


        } else {
            // Without edges, the same numbers give 0/20, 10/10 and 20/0, so inner gaps stay 30 and
            // the outer edges are 0.
            outRect.left = column * horizontalSpacing / spanCount;
            outRect.right =
                horizontalSpacing - (column + 1) * horizontalSpacing / spanCount;
        }


        if (isIncludeVerticalEdge) {
            // Positions below spanCount form the first row.
            if (position < spanCount) { // top edge
                outRect.top = verticalSpacing;
            }
            outRect.bottom = verticalSpacing; // item bottom
        } else {
            if (position >= spanCount) {
                outRect.top = verticalSpacing; // item top
            }
        }


    }
}
