/*
 * Static helpers that read and write strings in one private SharedPreferences file named after the
 * package plus "_preferences". Every reader ends up in the three-argument getString and every
 * writer in putString, so the alias names behave the same.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings: one SharedPreferences store (the app's default preferences file, so
 * WalletApplication reads the same "language"). Every reader returns "" for a missing key (or the
 * given default); the several reader and writer names are the same two operations.
 */
public final class Prefs {

    private Prefs() {
    }

    private static SharedPreferences prefs(Context context) {
        // Uses the application context when there is one, otherwise the context passed in; both
        // give the same package name, so both open the same file.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        // Reading with a null default tells a missing key apart from a stored value: a missing
        // "language" read with default "en" gives "en", while a stored "" stays "".
        String value = prefs(context).getString(key, null);
        return value != null ? value : defaultValue;
    }

    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static String get(Context context, String key) {
        return getString(context, key, "");
    }

    public static String getValue(Context context, String key) {
        return getString(context, key, "");
    }

    public static String pull(Context context, String key, String defaultValue) {
        return getString(context, key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates the in-memory store at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static void putValue(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static void save(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static void set(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static void setValue(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static void store(Context context, String key, String value) {
        putString(context, key, value);
    }
}
