/*
 * Carries one FeedItem row plus in-memory download and playback state that is never stored.
 * DatabaseHelper fills the stored fields and writes them back. compare and applyChange check and
 * copy the same six changeable fields, letting a loaded copy be refreshed from a newer one.
 */
package com.appyet.data;

import android.net.Uri;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/**
 * An article of a feed, as stored in the FeedItem table.
 */
public class FeedItem {
    public enum FlagEnum {None}

    /**
     * The public fields here have no table column, so every object read from the database starts
     * them at these defaults.
     */
    public int DownloadState = -2;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    private Long feedItemId;
    /**
     * The readers give all items of one feed the same Feed object, or a bare Feed holding only the
     * id.
     */
    private Feed feed;
    private String title;
    private String link;
    private String description;
    /**
     * Stored as epoch milliseconds in PubDate; null stays null.
     */
    private Date pubDate;
    private String guid;
    private String enclosureLink;
    /**
     * Nullable: null is stored and read back as SQL NULL, kept apart from 0.
     */
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    private String thumbnail;
    /**
     * These three flags are stored as 1 or 0 in IsStar, IsRead and IsDeleted.
     */
    private boolean isStar;
    private boolean isRead;
    private boolean isDeleted;

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    /** The list marks each loaded item None; nothing reads the flag. */
    public void setFlag(FlagEnum flag) {
    }

    /**
     * Null when the item has no enclosure; DownloadTracker keys downloads by this same Uri.
     */
    public Uri getMediaUrl() {
        return enclosureLink == null ? null : Uri.parse(enclosureLink);
    }

    /**
     * True only when title, the three flags, enclosure position and duration all match; link,
     * description, dates and thumbnail are not compared. Two copies differing only in isRead give
     * false.
     */
    public boolean compare(FeedItem other, ApplicationContext appContext) {
        return Objects.equals(title, other.title) && isRead == other.isRead && isStar == other.isStar
                && isDeleted == other.isDeleted && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition)
                && Objects.equals(enclosureDuration, other.enclosureDuration);
    }

    /**
     * Copies exactly the fields compare checks, so compare(other, ...) returns true right after
     * this call.
     */
    public void applyChange(FeedItem other) {
        title = other.title;
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
        enclosureDuration = other.enclosureDuration;
    }
}
