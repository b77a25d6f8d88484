/*
 * Static entry point that clears stored preferences through one shared PreferenceStore instance.
 */
package app.truetime;

import android.content.Context;

public class TrueTimeReset {
    public static final PreferenceStore store = new PreferenceStore();

    public TrueTimeReset() {
    }

    public static void clear(Context context) {
        store.clear(context);
    }
}
