package app.otp;

import android.content.Context;

import app.util.Prefs;

/**
 * Keeps the OTP secret the server issues at registration and at account reset. The account is on
 * this device while the secret is non-empty.
 */
public final class OtpPreferences {

    private static final String KEY_SECRET = "otp_secret";

    private OtpPreferences() {
    }

    /** Stores the secret; null or "" clears it. */
    public static void saveSecret(Context context, String secret) {
        Prefs.putString(context, KEY_SECRET, secret == null ? "" : secret);
    }

    /** The stored secret, "" when there is none. */
    public static String getSecret(Context context) {
        return Prefs.getString(context, KEY_SECRET);
    }
}
