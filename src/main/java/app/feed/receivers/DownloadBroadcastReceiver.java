/*
 * Forwards each broadcast it receives to the ListRefreshCallback given at construction, so a list
 * can register this receiver and react in onDownloadBroadcast.
 */
package app.feed.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each received broadcast to its list.
 */
public class DownloadBroadcastReceiver extends BroadcastReceiver {
    private final ListRefreshCallback callback;

    public DownloadBroadcastReceiver(ListRefreshCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callback.onDownloadBroadcast(intent);
    }
}
