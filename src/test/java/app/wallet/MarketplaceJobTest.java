/*
 * Logs a fresh user into the wallet home through AppDriver, taps the services list's "Buy
 * Malaysia" row, and checks that the started screen shows the marketplace fragment, that title,
 * and the marketplace address in its web view; each test starts from a reset device and ends with
 * every built screen destroyed.
 */
package app.wallet;

import static mpay.apps.mpaywallet.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.wallet.core.fragments.marketplace.MarketplaceFragment;
import mpay.apps.mpaywallet.activities.BuyMalaysiaActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import stub.server.State;

/** Job V2: the wallet home's "Buy Malaysia" tile opens the marketplace page. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceJobTest {

    @After
    public void closeTheApp() {
        closeApp();
    }

    @Before
    public void setUp() {
        resetDevice();
    }

    @Test
    public void theBuyMalaysiaTileOpensTheMarketplacePage() {
        State.User u = newUser("Mona Market");
        HomeActivity home = login(u);
        // A real touch on the scrolled-to row, so row clicks handled by touch listeners fire.
        tapRow(home, "rv_wallet_services", "Buy Malaysia");
        // Other started screens are passed over; fails after 10 s.
        BuyMalaysiaActivity b = follow(home, BuyMalaysiaActivity.class);

        assertTrue(screen(b) instanceof MarketplaceFragment);
        assertTrue(showsText(b, "Buy Malaysia"));
        WebView web = (WebView) view(b, "webview");
        assertEquals("https://marketplace.example/marketplace/", shadowOf(web).getLastLoadedUrl());
    }
}
