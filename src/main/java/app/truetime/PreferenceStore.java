/*
 * Wipes every entry in one named SharedPreferences file for the given context.
 */
package app.truetime;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    public PreferenceStore() {
    }

    public void clear(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.instacart.library.truetime.shared_preferences", 0);
        if (sharedPref == null) {
            return;
        }
        // apply() commits asynchronously, so the wipe may not be on disk when clear returns.
        sharedPref.edit().clear().apply();
    }
}
