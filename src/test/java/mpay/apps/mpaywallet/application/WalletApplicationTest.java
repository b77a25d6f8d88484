/*
 * Robolectric tests of behaviour the app sets up for several screens: PIN creation storing a time
 * fetched from the stub server, the portrait lock on the landing screen, and the secure-window
 * flag on the deals screen only. Each test starts from AppDriver.resetDevice and ends with
 * AppDriver.closeApp and a cleared SessionStore. Those two @After methods run in an order JUnit
 * does not fix.
 */
package mpay.apps.mpaywallet.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.session.SessionStore;
import app.util.Prefs;
import mpay.apps.mpaywallet.AppDriver;
import mpay.apps.mpaywallet.activities.DealsActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.LandingActivity;
import mpay.apps.mpaywallet.activities.PinCreateActivity;

/** Application setup: the server time for the PIN's one-time code, portrait, no screenshots of deals. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WalletApplication.class)
public class WalletApplicationTest {

    @After
    public void closeTheApp() {
        AppDriver.closeApp();
    }

    private WalletApplication app;

    @Before
    public void freshDevice() {
        AppDriver.resetDevice();
        // The cast holds because @Config names WalletApplication as the application class. Prefs
        // are read through this instance.
        app = (WalletApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void clearSession() {
        // SessionStore.data is static, so the "from" entry a test puts would otherwise still be
        // there in the next test.
        SessionStore.data.clear();
    }

    @Test
    public void startingPinCreationStoresTheServersTime() throws Exception {
        AppDriver.server();
        // Taken before the activity is built, so a server time stamped during the test falls
        // between this and the later currentTimeMillis. For example, before=1000, stored=1005 and
        // now=1010 passes.
        long before = System.currentTimeMillis();
        // Put before setup(), so the entry is already in the session while the activity is created
        // and resumed.
        SessionStore.data.put("from", "changePin");
        Robolectric.buildActivity(PinCreateActivity.class).setup();

        // Polls instead of reading at once because the time is stored after a server round trip.
        // An empty string counts as not yet stored.
        AppDriver.idleUntil("the server time is stored", () -> !Prefs.getString(app, "serverTime").isEmpty());
        long stored = Long.parseLong(Prefs.getString(app, "serverTime"));
        assertTrue(stored >= before && stored <= System.currentTimeMillis());
    }

    /** B3: the app's screens are locked to portrait, from its start. */
    @Test
    public void screensAreLockedToPortrait() {
        LandingActivity landing = AppDriver.openLanding();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, landing.getRequestedOrientation());
    }

    /** B3: the deals screen, opened from the wallet home, cannot be captured; the home can. */
    @Test
    public void theDealsScreenTakesNoScreenshots() {
        HomeActivity home = AppDriver.login(AppDriver.newUser("Dina Deals"));
        // Masking out FLAG_SECURE leaves 0 when the home window may be captured. This also shows
        // that the flag the deals check finds is not inherited from home.
        assertEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        AppDriver.tapRow(home, "rv_wallet_services", "Deals");
        // Builds the DealsActivity that the tap on home asked to start, so its window flags can be
        // read.
        DealsActivity deals = AppDriver.follow(home, DealsActivity.class);

        assertTrue((deals.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }
}
