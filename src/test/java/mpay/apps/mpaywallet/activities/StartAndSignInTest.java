/*
 * Drives the app from LandingActivity through the welcome screen, PIN log-in, log-out and session
 * expiry against the WalletServer that AppDriver exposes. The tests check what the screens show,
 * which requests reached the server, and the static fields of SessionStore. Device state is seeded
 * through preferences by knowsUser. Server state is read or changed inside
 * synchronized(server().state()). The package-visible helpers toPinScreen and knowsUser are also
 * called from StartAndSignInSelfieTest. setVersions and answerOnce change what the server answers.
 */
package mpay.apps.mpaywallet.activities;

import static mpay.apps.mpaywallet.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.accountselection.IntroFragment;
import app.home.HomeFragment4;
import app.otp.OtpPreferences;
import app.session.SessionStore;
import mpay.apps.mpaywallet.R;
import stub.server.Json;
import stub.server.State;
import stub.server.WalletServer;

/**
 * S1 start, S3 log in, S9 log out and session end: from the app's start (LandingActivity) against
 * the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    @After
    public void closeTheApp() {
        // Tears down whatever activities the test opened, so the next test's resetDevice starts
        // from an empty device.
        closeApp();
    }

    @Before
    public void freshDevice() {
        resetDevice();
    }

    // ------------------------------------------------------------------ S1 start

    @Test
    public void theStartShowsTheWelcomeScreenWithTheServersVersionCheck() throws Exception {
        LandingActivity a = openLanding();

        assertTrue(screen(a) instanceof IntroFragment);
        // lastRequest gives the parameters of the most recent call to this path, or null if the
        // landing screen never sent one.
        Map<String, String> check = server().lastRequest("api/app_latest_vrersion");
        assertNotNull("no version check reached the server", check);
        assertEquals("android", check.get("platform"));
        // The expected version comes from the installed package rather than a literal, so it
        // follows the manifest's versionName.
        assertEquals(a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName, check.get("version"));
        assertTrue(showsText(a, "Version 1.0.0"));
        assertTrue("a new device offers registration", showsText(a, "Register"));
        assertNull("an up-to-date app was asked to update", dialog());
    }

    @Test
    public void anOutdatedAppIsAskedToUpdateAndLogInWaits() {
        // Setting both the latest and the store-minimum version above the installed one marks the
        // app as outdated; the finally block sets them back to 1.0.0 even when an assertion fails.
        setVersions("99.0.0");
        try {
            knowsUser(newUser("Old App"));
            LandingActivity a = openLanding();

            assertTrue(dialogText(dialog()).contains("A new version of the app is available"));
            pressDialogButton(DialogInterface.BUTTON_POSITIVE);
            click(a, "btn_login");
            // Intents without a component are skipped; the test fails only if one of them names
            // SecurityPinActivity.
            assertTrue("log in went on in an outdated app", started(a).stream()
                    .noneMatch(i -> i.getComponent() != null && i.getComponent().getClassName().endsWith("SecurityPinActivity")));
        } finally {
            setVersions("1.0.0");
        }
    }

    @Test
    public void theSavedLanguageIsApplied() {
        // The preference is written before openLanding because the saved language is read when the
        // app starts.
        setPref("language", "ms");

        LandingActivity a = openLanding();

        assertEquals("ms", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Pemberitahuan dompet", a.getString(R.string.channel_name)); // values-ms
    }

    @Test
    public void aLoggedInUserGoesStraightHome() {
        // login from AppDriver leaves a session in place, so opening the landing screen again
        // should forward straight to HomeActivity.
        login(newUser("Back Again"));

        LandingActivity a = openLanding();

        HomeActivity h = follow(a, HomeActivity.class);
        assertNotNull(SessionStore.session);
        assertNotNull(h.pagerAdapter);
    }

    // ------------------------------------------------------------------ S3 log in

    @Test
    public void logInWithThePinOpensTheWalletHome() {
        State.User u = newUser("Aina Lee");

        HomeActivity h = login(u);

        // The server maps the app's sessionId back to a user; the lookup holds the state lock like
        // every other server access here.
        synchronized (server().state()) {
            assertEquals(u.username, server().state().sessionUser(SessionStore.sessionId).username);
        }
        assertNotNull("no login marker", SessionStore.session);
        assertTrue("the wallet balance is not shown", showsText(h, "100.00"));
        assertFalse("the progress dialog still shows", h.isProgressDialogShowing());
    }

    @Test
    public void aWrongPinShowsTheServersRefusalAndTheRightOneThenLogsIn() {
        State.User u = newUser("Wrong Pin");
        SecurityPinActivity pin = toPinScreen(u);

        typePin(pin, "999999");
        // The PIN check goes to the server and returns asynchronously, so the test idles until the
        // refusal dialog appears instead of checking at once.
        idleUntil("the refusal shows", () -> dialog() != null);

        assertTrue(dialogText(dialog()), dialogText(dialog()).contains("Invalid Security Pin"));
        assertNull(SessionStore.session);
        assertTrue("a wrong PIN opened a screen", started(pin).isEmpty());
        // After the refusal is dismissed, the same PIN activity must accept the right PIN; no new
        // screen has been opened.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        typePin(pin, USER_PIN);
        follow(pin, HomeActivity.class);
        assertNotNull(SessionStore.session);
    }

    @Test
    public void whenTheServerAsksForASelfieTheAppAsksForItAndAMissingOneIsRefused() {
        State.User u = newUser("No Selfie");
        synchronized (server().state()) {
            u.extraAuth = true;
        }
        SecurityPinActivity pin = toPinScreen(u);

        typePin(pin, USER_PIN);
        idleUntil("the extra check is asked for", () -> dialog() != null);
        assertTrue(dialogText(dialog()).contains("Extra Authentication Required"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue("no selfie dialog", showsText(pin, "Take Selfie") && showsText(pin, "Verify"));
        // No takePhoto call comes first here, so the Verify press carries no selfie.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE); // Verify, no photo taken
        // settle lets the server's refusal reach the main thread before the dialog is read.
        settle();

        assertTrue(dialogText(dialog()), dialogText(dialog()).contains("No selfie received"));
        assertNull(SessionStore.session);
        assertTrue(started(pin).isEmpty());
    }

    // ------------------------------------------------------------------ S9 log out, session end

    @Test
    public void logOutFromTheAccountTabEndsTheSession() {
        HomeActivity h = login(newUser("Log Out"));

        click(h, "account_fragment");
        // The account tab is the pager page that holds HomeFragment4; the logout row lives in that
        // fragment's settings list.
        assertTrue(h.pagerAdapter.getItem(h.viewPager.getCurrentItem()) instanceof HomeFragment4);
        tapRow(h, "recyclerview_menu_settings_logout", "Logout");
        assertTrue(dialogText(dialog()).contains("Do you want to log out?"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        LandingActivity a = follow(h, LandingActivity.class);
        assertNull(SessionStore.session);
        assertNull(SessionStore.sessionId);
        // Log-out must clear the data map as well as the session and sessionId.
        assertTrue(SessionStore.data.isEmpty());
        assertTrue(screen(a) instanceof IntroFragment);
    }

    @Test
    public void anExpiredSessionLeadsBackToTheLandingScreen() {
        HomeActivity h = login(newUser("Idle User"));
        synchronized (server().state()) {
            // idle longer than the server's session_timeout_minutes (30)
            server().state().sessionSeen.put(SessionStore.sessionId, System.currentTimeMillis() - 31 * 60_000L);
        }

        leaveAndReturn(h); // the wallet home refreshes: 401

        assertTrue(dialogText(dialog()).contains("Session Time Out"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        follow(h, LandingActivity.class);
        assertNull(SessionStore.session);
        assertNull(SessionStore.sessionId);
    }

    @Test
    public void aServiceUnavailableReplyLeadsBackToTheLandingScreen() throws Exception {
        HomeActivity h = login(newUser("Busy Server"));
        // The override is installed after login, so the log-in calls are unaffected and only the
        // next home-info refresh gets the 503.
        answerOnce("api/get_home_info_new", 503, "Service Unavailable");

        leaveAndReturn(h);

        follow(h, LandingActivity.class);
        assertNull(SessionStore.session);
        assertNull(SessionStore.sessionId);
    }

    // ------------------------------------------------------------------ helpers

    /** The device knows u; the user taps Log In on the welcome screen and gets the PIN screen. */
    static SecurityPinActivity toPinScreen(State.User u) {
        knowsUser(u);
        LandingActivity a = openLanding();
        // On a device that knows a user, btn_login leads to the PIN screen; follow returns the
        // activity that the click started.
        click(a, "btn_login");
        return follow(a, SecurityPinActivity.class);
    }

    /** The device of a registered user: username and OTP secret stored, onboarding seen. */
    static void knowsUser(State.User u) {
        setPref("username", u.username);
        // Marking intro_popup as seen keeps the onboarding popup from covering the welcome screen.
        setPref("intro_popup", "true");
        OtpPreferences.saveSecret(RuntimeEnvironment.getApplication(), u.secret);
    }

    private static void setVersions(String v) {
        synchronized (server().state()) {
            // Both keys are changed together under the state lock, so the app's version check sees
            // them change at the same time.
            Map<String, Object> settings = Json.obj(server().state().data.get("settings"));
            settings.put("latest_version", v);
            settings.put("android_store_minimum", v);
        }
    }

    /** The server answers the next call to path with this status (a stand-in has no such state). */
    @SuppressWarnings("unchecked")
    private static void answerOnce(String path, int status, String body) throws Exception {
        // routes is private to WalletServer, so reflection reaches it; the cast is unchecked
        // because the field's generic type is lost at runtime.
        Field f = WalletServer.class.getDeclaredField("routes");
        f.setAccessible(true);
        Map<String, WalletServer.Api> routes = (Map<String, WalletServer.Api>) f.get(server());
        WalletServer.Api real = routes.get(path);
        AtomicBoolean used = new AtomicBoolean();
        routes.put(path, c -> {
            // getAndSet returns false only on the first call. For example, the first request to
            // api/get_home_info_new gets the given status and body, and every later request goes
            // to the original handler.
            if (used.getAndSet(true)) {
                return real.handle(c);
            }
            return WalletServer.Reply.status(status, body);
        });
    }
}
