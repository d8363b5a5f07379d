/*
 * Decides whether the pull-to-refresh gesture may start by checking only the child views
 * registered through setSwipeableChildren.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull starts only when none of the given visible children can scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Empty until set, so canChildScrollUp returns false and a pull is always allowed.
     */
    private int[] swipeableIds = new int[0];

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableIds = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        for (int id : swipeableIds) {
            View child = findViewById(id);
            // Ids not found, or children not shown, are ignored; direction -1 asks whether the
            // child can still scroll toward its top.
            if (child != null && child.isShown() && child.canScrollVertically(-1))
                return true;
        }
        return false;
    }
}
