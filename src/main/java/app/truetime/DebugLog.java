/*
 * Forwards messages to Android's info log when the static flag allows.
 */
package app.truetime;

import android.util.Log;

public class DebugLog {
    /**
     * Defaults to false, so nothing logs until set.
     */
    public static boolean enabled;

    public DebugLog() {
    }

    public static void log(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }

    }
}
