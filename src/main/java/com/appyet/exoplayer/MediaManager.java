/*
 * Controls downloads through the shared ExoDownLoadManger and does nothing while none exists.
 * Pause and resume set the download's stop reason and remove deletes it, all with the FeedItem id
 * as request id.
 */
package com.appyet.exoplayer;

import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;

/**
 * Pauses, resumes and removes an item's download (request id = the item's id).
 */
public class MediaManager {
    /**
     * Any nonzero stop reason halts a download; STOP_REASON_NONE lets it run.
     */
    private static final int STOP_REASON_PAUSED = 1;

    public void pauseDownload(FeedItem item) {
        setStopReason(item, STOP_REASON_PAUSED);
    }

    /** A failed download ignores its stop reason, so it starts again from its request. */
    public void resumeDownload(FeedItem item) {
        ExoDownLoadManger single = ExoDownLoadManger.getSingle();
        // The tracker is keyed by media Uri, not request id, so an item without an enclosure finds
        // no download.
        Download download = single == null ? null : single.getExoDownloadTracker().getDownload(item.getMediaUrl());
        if (download != null && download.state == Download.STATE_FAILED)
            single.getDownloadManager().addDownload(download.request);
        else
            setStopReason(item, Download.STOP_REASON_NONE);
    }

    public void removeDownload(FeedItem item) {
        DownloadManager manager = getManager();
        if (manager != null)
            manager.removeDownload(item.getFeedItemId().toString());
    }

    public void onToolbarHidden() {
    }

    public void onToolbarShown() {
    }

    /**
     * The item's id must be non-null, since toString is called on it.
     */
    private void setStopReason(FeedItem item, int stopReason) {
        DownloadManager manager = getManager();
        if (manager != null)
            manager.setStopReason(item.getFeedItemId().toString(), stopReason);
    }

    private DownloadManager getManager() {
        ExoDownLoadManger single = ExoDownLoadManger.getSingle();
        return single == null ? null : single.getDownloadManager();
    }
}
