/*
 * Performs application-wide setup. onCreate records the singleton, registers activity lifecycle
 * callbacks, applies the saved language and creates the notification channel. A lazily created
 * Volley RequestQueue is shared through addToRequestQueue. The lifecycle callbacks lock every
 * activity to portrait, set FLAG_SECURE on DealsActivity, and request server time each time
 * PinCreateActivity starts, storing it in Prefs as "serverTime". The locale is reapplied on every
 * configuration change so the stored language choice wins over system changes.
 */
package mpay.apps.mpaywallet.application;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager.LayoutParams;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;

import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.util.Prefs;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.DealsActivity;
import mpay.apps.mpaywallet.activities.PinCreateActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletApplication extends Application {

    /**
     * instance is assigned in onCreate; getInstance returns null before that point.
     */
    public static WalletApplication instance;
    public RequestQueue requestQueue;

    public static synchronized WalletApplication getInstance() {
        return instance;
    }

    /**
     * The queue is created on first use with the application context, so it is not tied to any
     * activity. Later calls return that same queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(
                getApplicationContext());
        }

        return requestQueue;
    }

    /**
     * Both null and empty tags fall back to VolleyLog.TAG. The same request object is returned to
     * the caller.
     */
    public Request<?> addToRequestQueue(Request<?> request, String tag) {
        // set the default tag if tag is empty
        request.setTag(TextUtils.isEmpty(tag) ? VolleyLog.TAG : tag);

        getRequestQueue().add(request);
        return request;
    }

    public void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // Every activity is forced to portrait as soon as it is created.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                // block screenshots on the deals screen
                if (activity instanceof DealsActivity) {
                    // Passing FLAG_SECURE as both value and mask changes only that one window
                    // flag.
                    activity.getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // onActivityStarted fires on every start, including a return from the background.
                // Server time is therefore requested each time PinCreateActivity becomes visible.
                if (activity instanceof PinCreateActivity) {
                    fetchServerTime();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // nothing
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // nothing
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // nothing
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // nothing
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // nothing
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The guard keeps the first assigned instance.
        if (instance == null) {
            instance = this;
        }

        // Callbacks are registered here, before any activity is created, so the first activity is
        // already covered.
        registerLifecycleCallbacks();

        updateLocale();

        createNotificationChannel2();

    }

    /**
     * Creates the channel whose id comes from R.string.channel_id, the same id
     * AndroidFirebaseMessagingService builds its notifications with. The channel has high
     * importance, badges and vibration. Bubbles are allowed only on API 29 and above.
     */
    public final void createNotificationChannel2() {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(getString(R.string.channel_id), name, importance);
            channel.setDescription(description);
            channel.setShowBadge(true);
            channel.enableVibration(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                channel.setAllowBubbles(true);
            }
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Converts the stored language display name into a language code, defaulting to "English" when
     * nothing is saved. The escaped name maps to "zh", "Malay" to "ms" and "English" to "en". Any
     * other stored value passes through unchanged as the language, so "fr" becomes Locale("fr").
     */
    public static Locale getSavedLocale(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String language = pref.getString("language", "English");

        switch (language) {
            case "\u4e2d\u6587":
                language = "zh";
                break;
            case "Malay":
                language = "ms";
                break;
            case "English":
                language = "en";
                break;
        }

        return new Locale(language);
    }

    public final void updateLocale() {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = getSavedLocale(this);

        // The configuration is updated only when the current locale differs from the saved one.
        if(!configuration.locale.equals(locale)) {
            configuration.setLocale(locale);

            resources.updateConfiguration(configuration, null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Runs after super so that a system-driven change is overridden by the saved language.
        updateLocale();
    }

    /**
     * Passes an empty parameter map, the api_sntpsvrtime URL, the "servertime" transaction tag and
     * IMMEDIATE priority to ApiRequests. A reply that parses as JSON with status "00" stores its
     * "timeLong" string. Any other status stores the device's current epoch milliseconds. An empty
     * or null reply stores nothing, and a JSON parse error is only printed.
     */
    public void fetchServerTime(){
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            new ApiRequests(new StatusCallback() {
                @Override
                public void onStatusUpdate(String url, int method, String message) {
                    // Status updates are only logged and never write "serverTime".
                    Log.i("error getTime : ", "status code : " + message + "| message : " + message);
                }

                @Override
                public void onMessage(String message, String transaction) {
                    if (message != null && message.length() > 0) {
                        try {
                            JSONObject obj = new JSONObject(message);
                            // Only replies tagged "servertime" update the preference; other
                            // transactions are ignored.
                            if (transaction.equals("servertime")) {
                                if (obj.optString("status").equalsIgnoreCase("00"))
                                    Prefs.putString(getApplicationContext(), "serverTime", obj.optString("timeLong"));
                                else
                                    Prefs.putString(getApplicationContext(), "serverTime", Long.toString(new Date().getTime()));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, params, getResources().getString(R.string.api_sntpsvrtime), "servertime", Request.Priority.IMMEDIATE);
        }catch(Exception e){
            // Failures while setting up the request are swallowed, leaving any previously stored
            // "serverTime" as it was.
            e.printStackTrace();
        }
    }
}
