package mpay.apps.mpaywallet.application;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;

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
import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.PinCreateActivity;

/** Application setup: the server time for the PIN's one-time code, and the saved language. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WalletApplication.class)
public class WalletApplicationTest {

    private WalletApplication app;

    @Before
    public void useThisTestsApplication() {
        app = (WalletApplication) RuntimeEnvironment.getApplication();
        WalletApplication.instance = app;
    }

    @After
    public void clearSession() {
        SessionStore.data.clear();
    }

    @Test
    public void startingPinCreationStoresTheServersTime() throws Exception {
        URI domain = URI.create(app.getString(R.string.api_domain));
        String sntpPath = "/" + app.getString(R.string.api_sntpsvrtime);
        HttpServer server = bindApiDomain(domain);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals(sntpPath)
                    ? "{\"status\":\"00\",\"timeLong\":\"1700000000000\"}" : "{}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            SessionStore.data.put("from", "changePin");
            Robolectric.buildActivity(PinCreateActivity.class).setup();

            long end = System.currentTimeMillis() + 15_000;
            while (!Prefs.getString(app, "serverTime").equals("1700000000000")) {
                if (System.currentTimeMillis() > end) {
                    fail("serverTime=" + Prefs.getString(app, "serverTime"));
                }
                shadowOf(getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void savedLanguageIsApplied() {
        Prefs.putString(app, "language", "ms");
        app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));

        assertEquals("ms", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Pemberitahuan dompet", app.getString(R.string.channel_name));
    }

    /** A server on the api_domain address; waits while another test run on this machine holds the port. */
    static HttpServer bindApiDomain(URI domain) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress(domain.getHost(), domain.getPort()), 0);
            } catch (java.net.BindException busy) {
                if (System.currentTimeMillis() > end) throw busy;
                Thread.sleep(500);
            }
        }
    }
}
