/*
 * Builds at process start the shared objects the screens reach through this Application, and keeps
 * them in public fields. onCreate sets up the image pipeline first, then creates settings,
 * metadata and the database, filling the database from the metadata before the managers are made.
 * startActivity adds FLAG_ACTIVITY_NEW_TASK to every launch from this context. releaseMemory drops
 * the in-memory image caches and the pooled views.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.analytics.Analytics;
import com.appyet.data.DatabaseHelper;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.exoplayer.MediaManager;
import com.appyet.manager.ForumManager;
import com.appyet.manager.SyncManager;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataCache;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

/**
 * The application: creates and holds the managers that the screens reach through it.
 */
public class ApplicationContext extends Application {
    public Settings settings;
    public Settings searchSettings;
    public Settings preferences;
    public ThemeManager themeManager;
    public Metadata metadata;
    public DatabaseHelper db;
    public MetadataCache metadataCache;
    public SyncManager syncManager;
    public ForumManager forumManager;
    public MediaManager mediaManager;
    public ScreenTracker screenTracker;
    public Analytics analytics;
    public RecyclerView.RecycledViewPool recycledViewPool;
    public boolean isAdFree = false;
    /**
     * Set in onCreate to the package name followed by ".REFRESH". MainActivity registers for this
     * action.
     */
    public String refreshAction;
    public Long playingFeedItemId;
    public int playState;

    @Override
    public void onCreate() {
        super.onCreate();
        // Native image code is off, so decoding and transcoding run in Java.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true).build(), null, false);

        // Built before the managers exist, so it is already set when they are constructed.
        refreshAction = getPackageName() + ".REFRESH";
        settings = new Settings(this);
        // searchSettings and preferences are the same object as settings, so a change made through
        // one is seen through the others.
        searchSettings = settings;
        preferences = settings;
        themeManager = new ThemeManager(this);
        metadata = Metadata.load(this);
        db = new DatabaseHelper(this);
        // The database is filled from the metadata loaded just above, before the cache and the
        // managers are created.
        db.fillFromMetadata(metadata);
        metadataCache = new MetadataCache(this);
        syncManager = new SyncManager(this);
        forumManager = new ForumManager(this);
        ExoDownLoadManger.init(this);
        mediaManager = new MediaManager();
        screenTracker = new ScreenTracker();
        analytics = new Analytics();
        // One pool is held for the whole app. releaseMemory clears it.
        recycledViewPool = new RecyclerView.RecycledViewPool();
    }

    @Override
    public void startActivity(Intent intent) {
        // The screens start activities from this context, which has no task of its own.
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public int getSyncState() {
        return syncManager.getSyncState();
    }

    /**
     * Only the memory caches of the image pipeline are cleared; its disk caches stay.
     */
    public void releaseMemory() {
        Fresco.getImagePipeline().clearMemoryCaches();
        recycledViewPool.clear();
    }
}
