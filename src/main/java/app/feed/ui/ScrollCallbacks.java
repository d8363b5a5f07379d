package app.feed.ui;

/**
 * Implemented by list screens that react when the toolbar search collapses.
 */
public interface ScrollCallbacks {
    boolean onSearchCollapse();
}
