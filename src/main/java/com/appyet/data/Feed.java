/*
 * Holds one Feed table row plus three fields with no column: imageLink, feedType and feedItems.
 */
package com.appyet.data;

import java.util.List;

/**
 * A feed of a module, with the items a parser read from it.
 */
public class Feed {
    public enum FeedTypeEnum {RSS, ATOM, RDF}

    /**
     * Null until the row is inserted or read; DatabaseHelper.insertFeed writes the new id back
     * here.
     */
    private Long feedId;
    /**
     * Links the feed to its Module row; getFeeds skips feeds whose module is inactive.
     */
    private Long moduleId;
    private String guid;
    private String link;
    private String title;
    private String imageLink;
    private FeedTypeEnum feedType;
    /**
     * DatabaseHelper's readers never fill this, so it stays null on feeds they return.
     */
    private List<FeedItem> feedItems;

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        this.feedType = feedType;
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        this.feedItems = feedItems;
    }
}
