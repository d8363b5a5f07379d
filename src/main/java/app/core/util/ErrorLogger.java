package app.core.util;

import android.util.Log;

/**
 * Writes caught errors and debug lines to the log.
 */
public final class ErrorLogger {
    private static final String TAG = "FeedExplorer";

    private ErrorLogger() {
    }

    public static void log(Throwable ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
