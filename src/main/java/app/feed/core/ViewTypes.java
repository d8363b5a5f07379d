package app.feed.core;

/**
 * What an article list shows, and which screen is current.
 */
public final class ViewTypes {
    private ViewTypes() {
    }

    public enum DisplayType {All, Module, Search, FeedQuery, FeedGroup, Preview, Download, Media}

    public enum ScreenName {FeedArticleView}
}
