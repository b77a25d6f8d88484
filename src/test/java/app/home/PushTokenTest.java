/*
 * Checks, under Robolectric, that logging in to the wallet home sends the device's push token to
 * the stub server and that the server stores it on the user. Two shadows replace library
 * behaviour: one reports Google Play services as available, and the other makes the Firebase
 * instance ID hand out the fixed TOKEN without a real Firebase app behind it. The
 * instrumentedPackages setting is what lets Robolectric apply those shadows to the library
 * classes. Each test first calls resetDevice and afterwards closeApp, so no login or server state
 * carries over between tests.
 */
package app.home;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;

import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.server.State;
import mpay.apps.mpaywallet.AppDriver;

/** Job H1: the wallet home uploads the device's push token once Play services are there. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PushTokenTest.PlayServicesPresent.class, PushTokenTest.FirebaseToken.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.firebase.iid"})
public class PushTokenTest {

    // Runs after every test, including a failed one, so the next test does not start with this
    // test's app still open.
    @After
    public void closeTheApp() {
        AppDriver.closeApp();
    }

    // The only value getToken returns; the test passes only if the server stores exactly this
    // string on the user.
    static final String TOKEN = "test-push-token-42";

    /** Stands in for the device's Google Play services: they are installed and up to date. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Returned for any context, so every availability check made during the test sees Play
            // services as ready.
            return ConnectionResult.SUCCESS;
        }
    }

    /** Stands in for the device's Firebase instance ID: it holds the fixed push token TOKEN. */
    @Implements(FirebaseInstanceId.class)
    public static class FirebaseToken {
        /**
         * Shared lazily built instance handed out by getInstance.
         */
        private static FirebaseInstanceId instance;

        /**
         * The empty body replaces the real constructor, so an instance can be built from all-null
         * arguments without any real initialisation touching them.
         */
        @Implementation
        protected void __constructor__(FirebaseApp app, @ClassName("com.google.firebase.iid.Metadata") Object metadata,
                Executor a, Executor b, Provider<?> userAgent, Provider<?> heartBeat, FirebaseInstallationsApi fis) {
        }

        @Implementation
        protected static synchronized FirebaseInstanceId getInstance() {
            if (instance == null) {
                // Builds the instance reflectively through the shadowed constructor. Metadata is
                // loaded by name from FirebaseInstanceId's own class loader so that the parameter
                // types match the constructor's signature. Every argument is null, which is
                // harmless because the constructor shadow ignores them.
                instance = ReflectionHelpers.callConstructor(FirebaseInstanceId.class,
                        ClassParameter.from(FirebaseApp.class, null),
                        ClassParameter.from(ReflectionHelpers.loadClass(
                                FirebaseInstanceId.class.getClassLoader(), "com.google.firebase.iid.Metadata"), null),
                        ClassParameter.from(Executor.class, null), ClassParameter.from(Executor.class, null),
                        ClassParameter.from(Provider.class, null), ClassParameter.from(Provider.class, null),
                        ClassParameter.from(FirebaseInstallationsApi.class, null));
            }
            return instance;
        }

        @Implementation
        protected String getToken() {
            // Every token request gets TOKEN, whatever state the instance is in.
            return TOKEN;
        }
    }

    @Before
    public void freshDevice() {
        AppDriver.resetDevice();
    }

    /** H1: after login the home screen sends the push token, and the server keeps it for the user. */
    @Test
    public void homeUploadsPushTokenToServer() {
        State.User u = AppDriver.newUser("Pia Push");
        AppDriver.login(u);
        // Called after login and before the assertion, so that work the login started has a chance
        // to run first.
        AppDriver.settle();
        // The user's field is read while holding the lock on the server state object, the same
        // lock these tests use whenever they change or read that state.
        synchronized (AppDriver.server().state()) {
            assertEquals(TOKEN, u.gcmToken);
        }
    }
}
