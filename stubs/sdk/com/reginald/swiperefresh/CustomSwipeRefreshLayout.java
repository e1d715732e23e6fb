// Stand-in for the CustomSwipeRefreshLayout library (com.reginald.swiperefresh): a pull-to-refresh
// layout on the support library's SwipeRefreshLayout, whose progress circle shows the refresh.
package com.reginald.swiperefresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    /** The app's refresh callback; SwipeRefreshLayout calls it when the user pulls. */
    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressBarColorRes(int... colorResIds) {
        setColorSchemeResources(colorResIds);
    }

    /**
     * The head view is not shown: SwipeRefreshLayout takes one child, the content, and shows its own
     * progress circle while refreshing.
     */
    public void setCustomHeadview(View headView) {
    }

    /** Ends the refresh the user started. */
    public void refreshComplete() {
        setRefreshing(false);
    }
}
