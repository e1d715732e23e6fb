package com.galrotra.xgps.customviews.autofitrecyclerview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A grid whose span count follows the available width: as many columns of columnWidth pixels as
 * fit, at least one. The count is worked out again at each layout, so it follows rotation.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {

    private int columnWidth;

    public GridAutofitLayoutManager(Context context, int columnWidth) {
        this(context, columnWidth, VERTICAL, false);
    }

    public GridAutofitLayoutManager(Context context, int columnWidth, int orientation, boolean reverseLayout) {
        // The span count is set at the first layout, when the width is known.
        super(context, 1, orientation, reverseLayout);
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        int height = getHeight();
        if (columnWidth > 0 && width > 0 && height > 0) {
            // Columns run across the width for a vertical grid, down the height for a horizontal one.
            int totalSpace = getOrientation() == VERTICAL
                    ? width - getPaddingRight() - getPaddingLeft()
                    : height - getPaddingTop() - getPaddingBottom();
            setSpanCount(Math.max(1, totalSpace / columnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
