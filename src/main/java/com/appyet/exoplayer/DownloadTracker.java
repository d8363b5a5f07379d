/*
 * Mirrors the download index in a map from media Uri to Download. The constructor registers as
 * listener and loads every stored download, then onDownloadChanged and onDownloadRemoved keep
 * entries current. download() only hands the request to the manager; the map picks it up through
 * the listener.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.core.util.ErrorLogger;

/**
 * Keeps the DownloadManager's downloads by media Uri, loaded from its index and kept current by its listener.
 */
public class DownloadTracker implements DownloadManager.Listener {
    private final DownloadManager downloadManager;
    private final Map<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(this);
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException ex) {
            // A failing index read is only logged, leaving whatever was loaded before the error.
            ErrorLogger.log(ex);
        }
    }

    public Download getDownload(Uri uri) {
        return downloads.get(uri);
    }

    /**
     * Returns the live map itself, so callers see later listener updates.
     */
    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    public void download(FragmentManager fragmentManager, String id, String title, Uri uri, String extension, RenderersFactory renderersFactory) {
        // The request id is id, and the title goes into the request data as UTF-8 bytes.
        downloadManager.addDownload(new DownloadRequest.Builder(id, uri).setData(Util.getUtf8Bytes(title)).build());
    }

    @Override
    public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
        // Replaces any earlier entry for the same Uri with the latest state.
        downloads.put(download.request.uri, download);
    }

    @Override
    public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        downloads.remove(download.request.uri);
    }
}
