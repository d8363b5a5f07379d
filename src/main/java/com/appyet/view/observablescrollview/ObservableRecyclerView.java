/*
 * Keeps a running vertical offset from the onScrolled deltas. It snapshots that offset on
 * ACTION_DOWN and compares it on ACTION_UP or ACTION_CANCEL to report the gesture's direction.
 * Only onUpOrCancelMotionEvent is called here.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports, per touch gesture, which way the content moved.
 */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    /**
     * Sum of every dy since the view was created; nothing here resets it.
     */
    private int scrollY;
    private int downScrollY;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        scrollY += dy;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                downScrollY = scrollY;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Down at offset 200 and up at 500 reports UP, up at 120 reports DOWN, and an
                // unchanged offset reports STOP.
                callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP
                        : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
            }
        }
        // Every event still reaches RecyclerView, so reporting never consumes a touch.
        return super.dispatchTouchEvent(ev);
    }
}
