package app.feed.receivers;

import android.content.Intent;

/**
 * Implemented by lists that reload on a refresh broadcast or ask the host for a sync.
 */
public interface ListRefreshCallback {
    void onDownloadBroadcast(Intent intent);

    void onSyncRequest();
}
