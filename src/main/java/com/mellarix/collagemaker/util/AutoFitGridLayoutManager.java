/*
 * A grid layout manager that chooses its column count from a fixed column width and a minimum gap.
 * It pushes the resulting span count and gap into a spacing decoration, which the caller fetches
 * and attaches. The setters only flag a change; onLayoutChildren recalculates only while that flag
 * is set.
 */
package com.mellarix.collagemaker.util;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarix.slideshowmaker.new_contents.general.GridSpacingRecyclerItemDecoration;

public class AutoFitGridLayoutManager extends GridLayoutManager {
    private int columnWidth;
    /**
     * Set by the width and spacing setters and cleared after recalculation; a change in view size
     * alone does not set it.
     */
    private boolean valueChanged;
    private int verticalSpacing;
    private int minHorizontalSpacing;
    private GridSpacingRecyclerItemDecoration gridSpacingRecyclerItemDecoration;

    public AutoFitGridLayoutManager(Context context, int columnWidth, int minHorizontalSpacing) {
        // Starts with one span until the first layout computes the real count.
        super(context,1);
        gridSpacingRecyclerItemDecoration = new GridSpacingRecyclerItemDecoration();
        setColumnWidth(columnWidth);
        setMinHorizontalSpacing(minHorizontalSpacing);
    }

    public void setColumnWidth(int newColumnWidth) {
        if (newColumnWidth > 0 && newColumnWidth != columnWidth) {
            columnWidth = newColumnWidth;
            valueChanged = true;
        }
    }

    public void setMinHorizontalSpacing(int minHorizontalSpacing) {
        if (this.minHorizontalSpacing != minHorizontalSpacing) {
            this.minHorizontalSpacing = minHorizontalSpacing;
            valueChanged = true;
        }
    }

    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
        gridSpacingRecyclerItemDecoration.setVerticalSpacing(verticalSpacing);
        gridSpacingRecyclerItemDecoration.setIncludeVerticalEdge(true);
    }

    public GridSpacingRecyclerItemDecoration getGridSpacingRecyclerItemDecoration() {
        return gridSpacingRecyclerItemDecoration;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (valueChanged && columnWidth > 0) {
            int totalSpace;
            int totalUsedSpace ;
            // Vertical grids fit columns across the width minus the left and right padding;
            // horizontal grids use the height minus the top and bottom padding.
            if (getOrientation() == RecyclerView.VERTICAL) {
                totalSpace = getWidth() - getPaddingRight();
                totalUsedSpace = getPaddingLeft();
            } else {
                totalSpace = getHeight() - getPaddingTop();
                totalUsedSpace = getPaddingBottom();
            }
            totalSpace -= totalUsedSpace;
            // n columns fit when n*width + (n-1)*gap <= space. For example, 1080 px with a width
            // of 300 and a gap of 20 gives 1100/320 = 3.
            int spanCount = Math.max(1, (totalSpace + minHorizontalSpacing) / (columnWidth + minHorizontalSpacing));

            int availableWidth = totalSpace - columnWidth * spanCount;
            setSpanCount(spanCount);
            gridSpacingRecyclerItemDecoration.setSpanCount(spanCount);

            // A single column is centred by splitting the leftover space onto both edges.
            // Otherwise the leftover (1080 - 900 = 180 in the example) is shared between the inner
            // gaps, 90 each.
            if (spanCount == 1) {
                gridSpacingRecyclerItemDecoration.setHorizontalSpacing(availableWidth / 2);
                gridSpacingRecyclerItemDecoration.setIncludeHorizontalEdge(true);
            } else {
                gridSpacingRecyclerItemDecoration.setHorizontalSpacing(availableWidth / (spanCount - 1));
                gridSpacingRecyclerItemDecoration.setIncludeHorizontalEdge(false);
            }

            valueChanged = false;
        }
        super.onLayoutChildren(recycler, state);
    }

}
