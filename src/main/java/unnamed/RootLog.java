package unnamed;

import android.util.Log;

/**
 * Log lines of the root checks, under one tag.
 */
public final class RootLog {

    private static final String TAG = "RootDetector";

    private RootLog() {
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
