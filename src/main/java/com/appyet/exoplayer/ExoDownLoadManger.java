/*
 * Builds the download stack on each init: a database provider, a SimpleCache on it, a two-thread
 * executor and a DownloadManager over all three, plus a tracker listening to the manager. init
 * swaps the shared instance, and release closes the parts in reverse order of creation.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import app.core.util.ErrorLogger;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the app's ExoPlayer DownloadManager (database, cache in files/downloads, HTTP source) and its tracker.
 * With no download service, downloads are resumed here (the manager starts paused).
 */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    private final StandaloneDatabaseProvider database;
    private final SimpleCache cache;
    private final ExecutorService executor;
    private final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        database = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never evicts, so downloaded media stays until removed.
        cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), database);
        executor = Executors.newFixedThreadPool(2);
        downloadManager = new DownloadManager(context, database, cache, new DefaultHttpDataSource.Factory(), executor);
        downloadManager.resumeDownloads();
        downloadTracker = new DownloadTracker(downloadManager);
    }

    public static void init(Context context) {
        if (single != null) {
            try {
                // SimpleCache allows one instance per folder, so the old cache must be released
                // before the new one opens the same downloads folder.
                single.release();
            } catch (RuntimeException ex) {
                // The previous manager's context may already be gone (a new Application).
                ErrorLogger.log(ex);
            }
        }
        // The application context outlives any activity that called init.
        single = new ExoDownLoadManger(context.getApplicationContext());
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public void release() {
        downloadManager.release();
        executor.shutdownNow();
        cache.release();
        database.close();
        // Clears the shared field only if it still points here, so releasing an old instance can't
        // drop a newer one.
        if (single == this)
            single = null;
    }
}
