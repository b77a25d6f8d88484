package stub.server;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * S3: the app's own PIN screen logs the demo user (stubs/data/wallet-data.json) in against the
 * server stand-in: six digits typed on SecurityPinActivity (from = "login"), the server checks the
 * OTP made from the PIN and the stored secret, answers "Authenticated" with the session cookie,
 * and the app opens the next screen. The app's classes are reached by name so that this test
 * compiles while the sign-in screens are still outside the build; until they are in, its tests
 * are reported as ignored (AppBuiltRunner).
 */
@RunWith(AppBuiltRunner.class)
@AppBuiltRunner.Needs({"mpay.apps.mpaywallet.activities.SecurityPinActivity", "app.otp.OtpPreferences", "app.util.Prefs",
        "app.session.SessionStore"})
public class SignInThroughServerTest {

    private static WalletServer server;

    @BeforeClass
    public static void startServer() {
        server = WalletServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    private Class<?> pinActivity;

    @Before
    public void prepareDevice() throws Exception {
        pinActivity = load("mpay.apps.mpaywallet.activities.SecurityPinActivity");
        Assume.assumeTrue("the sign-in screens are not in the build yet", pinActivity != null
                && load("app.otp.OtpPreferences") != null && load("app.util.Prefs") != null
                && load("app.session.SessionStore") != null);
        Context ctx = ApplicationProvider.getApplicationContext();
        // the device of a registered user: account name and OTP secret stored, app version known
        call("app.util.Prefs", "put", ctx, "username", "demo@example.com");
        call("app.util.Prefs", "put", ctx, "version_name", "1.0.0");
        call("app.util.Prefs", "put", ctx, "intro_popup", "true");
        load("app.otp.OtpPreferences").getMethod("saveSecret", Context.class, String.class)
                .invoke(null, ctx, "DEMOSECRETDEMOSE");
        session().put("from", "login");
        load("app.session.SessionStore").getField("sessionId").set(null, null);
    }

    @Test
    public void theRightPinLogsInAndOpensTheNextScreen() throws Exception {
        Activity a = Robolectric.buildActivity(pinActivity.asSubclass(Activity.class)).setup().get();
        typePin(a, "123456");
        Intent next = waitForNextActivity(a);

        assertNotNull("no screen opened after the PIN", next);
        String target = next.getComponent().getClassName();
        assertTrue(target, target.endsWith(".HomeActivity") || target.endsWith(".IntroActivity"));
        String sid = (String) load("app.session.SessionStore").getField("sessionId").get(null);
        assertNotNull("the session cookie was not kept", sid);
        synchronized (server.state()) {
            assertEquals("demo@example.com", server.state().sessionUser(sid).username);
        }
    }

    @Test
    public void aWrongPinGetsNoSession() throws Exception {
        Activity a = Robolectric.buildActivity(pinActivity.asSubclass(Activity.class)).setup().get();
        typePin(a, "999999");
        Intent next = waitForNextActivity(a);

        assertNull("a wrong PIN opened " + next, next);
        assertNull(load("app.session.SessionStore").getField("sessionId").get(null));
    }

    // ------------------------------------------------------------------ helpers

    private static void typePin(Activity a, String pin) {
        String[] names = {"btn_zero", "btn_one", "btn_two", "btn_three", "btn_four", "btn_five", "btn_six",
                "btn_seven", "btn_eight", "btn_nine"};
        for (char ch : pin.toCharArray()) {
            int id = a.getResources().getIdentifier(names[ch - '0'], "id", a.getPackageName());
            View key = a.findViewById(id);
            assertNotNull("no PIN key " + names[ch - '0'], key);
            key.performClick();
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Idles the main looper while the server answers (Volley threads); the next activity or null. */
    private static Intent waitForNextActivity(Activity a) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Intent next = shadowOf(a).peekNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    private static void call(String cls, String method, Context ctx, String key, String value) throws Exception {
        load(cls).getMethod(method, Context.class, String.class, String.class).invoke(null, ctx, key, value);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> session() throws Exception {
        return (Map<String, String>) load("app.session.SessionStore").getField("data").get(null);
    }
}
