package app.mytv;

import static mpay.apps.mpaywallet.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mpay.apps.mpaywallet.AppDriver;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.MyTVActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import stub.server.State;

/**
 * Job V5: a MyTV subscription from the home screen's MyTV tile: the TV service's landing page, the
 * set-top box choice, a package, the payment confirmation, the PIN and the payment page. The TV
 * pages are web pages (Robolectric's WebView loads nothing): the test is the browser, fetching the
 * URL the app's WebView was given from the server stand-in and handing the page's app links to the
 * app's WebViewClient as a tap on them would.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTvJobTest {

    @After
    public void closeTheApp() {
        closeApp();
    }

    @Before
    public void setUp() {
        resetDevice();
    }

    // ------------------------------------------------------------------ the browser

    /** A page as the browser gets it: status, body, redirect target. */
    private static final class Page {
        int code;
        String body = "";
        String location;

        List<String> links() {
            List<String> out = new ArrayList<>();
            Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(body);
            while (m.find()) {
                out.add(m.group(1).replace("&amp;", "&"));
            }
            return out;
        }

        String link(String containing) {
            for (String l : links()) {
                if (l.contains(containing)) {
                    return l;
                }
            }
            throw new AssertionError("no link with " + containing + " on the page: " + body);
        }
    }

    private static Page fetch(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            Page p = new Page();
            p.code = c.getResponseCode();
            p.location = c.getHeaderField("Location");
            InputStream in = p.code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in != null) {
                p.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return p;
        } catch (Exception e) {
            throw new AssertionError("cannot load " + url, e);
        }
    }

    /** The page the MyTV screen's WebView was told to load. */
    private static Page shownPage(MyTVActivity tv) {
        idleUntil("the MyTV screen shows its web page", () -> screen(tv) instanceof MyTvRedirectFragment);
        WebView web = (WebView) view(tv, "webview");
        String url = shadowOf(web).getLastLoadedUrl();
        assertNotNull("the WebView loaded nothing", url);
        return fetch(url);
    }

    /** The user taps an app link of the page: the app's WebViewClient takes it. */
    private static void tapLink(MyTVActivity tv, String link) {
        MyTvRedirectFragment f = (MyTvRedirectFragment) screen(tv);
        assertTrue("the app did not take the link " + link, f.webViewClient.shouldOverrideUrlLoading(f.webView, link));
    }

    /** Builds the activity that the link started (an implicit intent resolved by the manifest). */
    private static Activity followLink(Activity from) {
        for (Intent next : started(from)) {
            if (next.getData() != null && "example.apps.wallet.scheme".equals(next.getData().getScheme())) {
                ResolveInfo info = from.getPackageManager().resolveActivity(next, PackageManager.MATCH_DEFAULT_ONLY);
                assertNotNull("no activity of the manifest takes " + next.getData(), info);
                try {
                    Class<? extends Activity> c = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                    Activity a = Robolectric.buildActivity(c, next).setup().get();
                    idleFor(50);
                    return a;
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("the app link was not opened: no activity of the manifest takes "
                + "example.apps.wallet.scheme://app.example links (VIEW, DEFAULT, BROWSABLE)");
    }

    /** A link back to the app opens it; the wallet home then carries out the page's redirect. */
    private static MyTVActivity backToApp(MyTVActivity tv, String link) {
        tapLink(tv, link);
        Activity linked = followLink(tv);
        HomeActivity home = follow(linked, HomeActivity.class);
        return follow(home, MyTVActivity.class);
    }

    private static String text(Activity a, String id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    // ------------------------------------------------------------------ the job

    @Test
    public void paysATvSubscriptionThroughThePaymentPage() {
        State.User u = newUser("Tina Viewer");
        HomeActivity home = login(u);
        tapRow(home, "rv_wallet_services", "MyTV");
        MyTVActivity tv = follow(home, MyTVActivity.class);

        Page landing = shownPage(tv);
        assertEquals(landing.body, 200, landing.code);
        MyTVActivity choice = backToApp(tv, landing.link("page_name=mytv"));
        assertTrue(screen(choice) instanceof MyTvSelectionFragment);

        click(choice, "btn_mytv_selection1"); // my set-top box is installed
        Page packages = shownPage(choice);
        assertTrue(packages.body, packages.body.contains("(installed)"));
        Page order = fetch("http://127.0.0.1:18089" + packages.link("package=1"));
        assertEquals(302, order.code);
        MyTVActivity confirm = backToApp(choice, order.location);

        assertTrue(screen(confirm) instanceof MyTvConfirmFragment);
        assertEquals("MyTV Basic", text(confirm, "edt_product_name"));
        assertEquals("MyTV", text(confirm, "edt_merchant_name"));
        assertEquals("19.90", text(confirm, "edt_amount"));
        click(confirm, "btn_mytv_next");
        tapRow(confirm, "account_sel_recycleview", "MPay Wallet");
        SecurityPinActivity pin = follow(confirm, SecurityPinActivity.class);
        typePin(pin, USER_PIN);
        MyTVActivity payment = follow(pin, MyTVActivity.class);

        Page paid = shownPage(payment);
        assertTrue(paid.body, paid.body.contains("Paid RM 19.90 for MyTV Basic"));
        assertEquals(new BigDecimal("80.10"), AppDriver.walletBalance(u));
        synchronized (server().state()) {
            Map<String, String> o = server().state().mytvOrders.get(server().state().mytvOrders.size() - 1);
            assertEquals(u.uid, o.get("uid"));
            assertEquals("paid", o.get("status"));
        }
    }
}
