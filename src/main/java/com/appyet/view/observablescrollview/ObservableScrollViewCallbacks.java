package com.appyet.view.observablescrollview;

/**
 * Receives scroll position and gesture direction from an observable scrolling view.
 */
public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
