package stub.server;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * S1: the app's start (LandingActivity, the launcher) shows the welcome screen, whose version
 * check reaches the server stand-in and is answered by it: an up-to-date app asks nothing, an
 * outdated one is asked to update. The app's classes are reached by name so that this test
 * compiles while they are still outside the build; until they are in, its tests are reported as
 * ignored (AppBuiltRunner).
 */
@RunWith(AppBuiltRunner.class)
@AppBuiltRunner.Needs({"mpay.apps.mpaywallet.activities.LandingActivity", "app.session.SessionStore"})
public class StartThroughServerTest {

    private static WalletServer server;

    @BeforeClass
    public static void startServer() {
        server = WalletServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    private Class<?> landing;

    @Before
    public void notLoggedIn() throws Exception {
        landing = load("mpay.apps.mpaywallet.activities.LandingActivity");
        Class<?> store = load("app.session.SessionStore");
        Assume.assumeTrue("the start screens are not in the build yet", landing != null && store != null);
        store.getField("session").set(null, null);
        synchronized (server.state()) {
            server.state().requests.clear();
        }
    }

    @Test
    public void theVersionCheckIsAnsweredAndAnUpToDateAppAsksNothing() throws Exception {
        Activity a = launch();
        Map<String, String> req = waitForRequest("api/app_latest_vrersion");

        assertNotNull("the welcome screen sent no version check", req);
        assertEquals("android", req.get("platform"));
        String installed = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        assertEquals(installed, req.get("version"));
        idle(1000);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("an up-to-date app was asked to update", d == null || !d.isShowing());
    }

    @Test
    public void anOutdatedAppIsAskedToUpdate() throws Exception {
        synchronized (server.state()) {
            Map<String, Object> settings = Json.obj(server.state().data.get("settings"));
            settings.put("latest_version", "99.0.0");
            settings.put("android_store_minimum", "99.0.0");
        }
        launch();
        assertNotNull("the welcome screen sent no version check", waitForRequest("api/app_latest_vrersion"));
        long end = System.currentTimeMillis() + 10_000;
        Dialog d = null;
        while (System.currentTimeMillis() < end && (d == null || !d.isShowing())) {
            idle(50);
            d = ShadowDialog.getLatestDialog();
        }
        assertTrue("no update dialog for an outdated app", d != null && d.isShowing());
    }

    // ------------------------------------------------------------------ helpers

    private Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(landing.asSubclass(Activity.class), intent).setup().get();
    }

    /** Idles the main looper until the server has received a request to this path (10 s at most). */
    private static Map<String, String> waitForRequest(String path) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            Map<String, String> r = server.lastRequest(path);
            if (r != null) {
                return r;
            }
            idle(20);
        }
        return null;
    }

    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
