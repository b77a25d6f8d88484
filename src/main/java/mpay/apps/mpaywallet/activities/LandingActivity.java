/*
 * Serves as the entry screen. onCreate applies the saved language, moves a legacy username pref,
 * copies notification extras into SessionStore.data and asks for permissions before deciding where
 * to go. With no session it shows the intro fragment; otherwise it clears the task and opens
 * HomeActivity. onStart asks again for the requiredPermissions set, with request code 8, each time
 * the screen becomes visible.
 */
package mpay.apps.mpaywallet.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import app.accountselection.IntroFragment;
import app.util.Prefs;
import app.session.SessionStore;

import java.util.Locale;

import mpay.apps.mpaywallet.R;

public class LandingActivity extends BaseActivity {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("test", "" + requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_initial);
        applyLanguage();
        migrateUsername();
        storeIntentExtras();
        checkPermissions();
        // The temporary session survives only while keepSession is set; otherwise each landing
        // drops it.
        if (!SessionStore.keepSession) {
            SessionStore.tempSession = null;
        }
        if (SessionStore.session == null) {
            showFragment(new IntroFragment(), false);
        } else {
            startActivityClearTask(new Intent(this, HomeActivity.class), true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("back start", "back start");
        requestPermissions(requiredPermissions, 8);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("back resume", "back resume");
    }

    public final void checkPermissions() {
        ensurePermission(2);
        ensurePermission(3);
        ensurePermission(6);
        ensurePermission(7);
    }

    public final void applyLanguage() {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        // An empty "language" pref keeps the current locale. A value such as "ms" becomes a Locale
        // with that language code and replaces the locale in the app's resource configuration.
        if (!Prefs.getValue(getApplicationContext(), "language").isEmpty()) {
            String language = Prefs.getValue(getApplicationContext(), "language");
            Locale locale = new Locale(language);
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, null);
        }
    }

    public final void storeIntentExtras() {
        if (getIntent().getStringExtra("msgId") != null) {
            SessionStore.data.put("msgId", getIntent().getStringExtra("msgId"));
        }
        if (getIntent().getStringExtra("Action") != null) {
            SessionStore.data.put("Action", getIntent().getStringExtra("Action"));
        }
        if (getIntent().getStringExtra("ReferenceID") != null) {
            SessionStore.data.put("ReferenceID", getIntent().getStringExtra("ReferenceID"));
        }
    }

    public final void migrateUsername() {
        //migrate previous username saved in Username field
        if (!Prefs.getValue(getApplicationContext(), "Username").isEmpty()) {
            // The value moves from "Username" to "username" and the old key is emptied. Later
            // launches therefore find "Username" empty and skip the copy, so an existing
            // "username" is never overwritten twice.
            Prefs.putValue(getApplicationContext(), "username", Prefs.getValue(getApplicationContext(), "Username"));
            Prefs.putValue(getApplicationContext(), "Username", "");
        }
    }


}
