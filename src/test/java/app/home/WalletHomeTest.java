/*
 * Drives the wallet home screen under Robolectric against the stub server. Each test seeds a
 * user's server state, logs in through AppDriver, and then checks what the home shows, which
 * dialog it raises or which activity a tap starts. startedClass is the shared check for that last
 * step. Server state is changed and read only inside blocks synchronized on the state object. A
 * device reset before each test and closeApp after it keep the tests independent of one another.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.session.SessionStore;
import mpay.apps.mpaywallet.AppDriver;
import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.HomeMenuActivity;
import stub.server.State;

/** Jobs H1 and H6: the wallet home after login, its status prompts and services grid. */
@RunWith(RobolectricTestRunner.class)
public class WalletHomeTest {

    @After
    public void closeTheApp() {
        AppDriver.closeApp();
    }

    @Before
    public void freshDevice() {
        AppDriver.resetDevice();
    }

    /**
     * Fails unless exactly one intent was started from the activity, using the list's text as the
     * failure message. The short class name can come back relative, with a leading dot, so callers
     * match it with endsWith.
     */
    private static String startedClass(android.app.Activity from) {
        List<Intent> s = AppDriver.started(from);
        assertEquals(s.toString(), 1, s.size());
        return s.get(0).getComponent().getShortClassName();
    }

    /** H1: the balance the server holds, the inbox badge for unread messages, the quick actions. */
    @Test
    public void homeShowsServerBalanceBadgeAndQuickActions() {
        State.User u = AppDriver.newUser("Hana Home");
        State st = AppDriver.server().state();
        // Seeds a balance of 123.45 and two messages for the user under the state lock, before
        // login, so the first home load sees them.
        synchronized (st) {
            st.wallet(u).balance = new BigDecimal("123.45");
            st.message(u, "Welcome", "Hello");
            st.message(u, "Promo", "Deals");
        }
        HomeActivity home = AppDriver.login(u);

        // The seeded 123.45 must appear with the RM prefix and both decimals, as "RM123.45".
        assertEquals("RM123.45", ((TextView) AppDriver.view(home, "tv_balance_details")).getText().toString());
        assertTrue(AppDriver.showsText(home, "Hana Home"));
        // The inbox badge sits on the bottom navigation's account tab item, not on the home screen
        // itself.
        assertNotNull("inbox badge", home.bottomNav.getBadge(R.id.account_fragment));

        // The quick actions are clicked one at a time, and each started screen is checked before
        // the next click.
        AppDriver.click(home, "cl_btn_pay");
        assertTrue(startedClass(home).endsWith(".PaymentActivity"));
        AppDriver.click(home, "cl_btn_receive");
        assertTrue(startedClass(home).endsWith(".RequestPaymentActivity"));
        AppDriver.click(home, "cl_btn_scan");
        assertTrue(startedClass(home).endsWith(".ScanActivity"));
        AppDriver.click(home, "cl_btn_transfer");
        assertTrue(startedClass(home).endsWith(".FundTransferActivity"));
        // The transfer button must also leave "FundTransferOwn" as the value AppDriver.from()
        // reports.
        assertEquals("FundTransferOwn", AppDriver.from());
    }

    /** H1 rule: a user who has not opted in is asked; OK opts in on the server. */
    @Test
    public void optInPromptOptsTheUserInOnTheServer() {
        State.User u = AppDriver.newUser("Omar Optin");
        synchronized (AppDriver.server().state()) {
            // Set before login so the home sees the not-opted-in value on its first load and
            // raises the prompt.
            u.optIn = "0";
        }
        HomeActivity home = AppDriver.login(u);
        assertTrue(AppDriver.dialogText(AppDriver.dialog()).contains(home.getString(R.string.txt_opt_in)));

        // Pressing OK is followed by settle, so the opt-in request can reach the server before its
        // value is checked.
        AppDriver.pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        AppDriver.settle();
        synchronized (AppDriver.server().state()) {
            assertEquals("1", u.optIn);
        }
        // A second dialog, confirming the opt-in, is expected; its text doubles as the failure
        // message.
        assertTrue(AppDriver.dialogText(AppDriver.dialog()), AppDriver.dialogText(AppDriver.dialog()).contains("opted in"));
    }

    /** H1 rule: a blocked account is told so and sent back to the start, logged out. */
    @Test
    public void blockedAccountIsSentToLanding() {
        State.User u = AppDriver.newUser("Bella Blocked");
        synchronized (AppDriver.server().state()) {
            // Set before login; the test expects this status to produce the blocked-account
            // dialog.
            u.kycStatus = "2";
        }
        HomeActivity home = AppDriver.login(u);
        assertTrue(AppDriver.dialogText(AppDriver.dialog()).contains(home.getString(R.string.feature_account_blocked_message)));

        AppDriver.pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog must start the landing screen and clear the session store, which
        // is how "logged out" is checked here.
        assertTrue(startedClass(home).endsWith(".LandingActivity"));
        assertNull(SessionStore.session);
    }

    /** H6: the home grid's "All services" tile opens the services page; a service there starts its screen. */
    @Test
    public void servicesGridOpensAService() {
        State.User u = AppDriver.newUser("Siti Services");
        HomeActivity home = AppDriver.login(u);

        // "All services" is found by its visible label in the grid, and it must record
        // "homeServices" as AppDriver.from() before the services page opens.
        AppDriver.tapRow(home, "rv_wallet_services", "All services");
        assertEquals("homeServices", AppDriver.from());
        // The services page is a separate activity; the test follows the started intent to it and
        // waits for its fragment before tapping a service.
        HomeMenuActivity menu = AppDriver.follow(home, HomeMenuActivity.class);
        AppDriver.until(menu, HomeServicesFragment.class);

        AppDriver.tapRow(menu, "recyclerview_services", "Pay Bills");
        assertTrue(startedClass(menu).endsWith(".BillPaymentActivity"));
    }
    /** H1: the server's promotion shows as an overlay that locks the tabs until closed; banners and the marketplace strip show. */
    @Test
    public void promotionOverlayBannersAndMarketplace() {
        // Logs in with loginAsIs rather than login, and the overlay is expected to be showing
        // straight afterwards.
        HomeActivity home = AppDriver.loginAsIs(AppDriver.newUser("Paul Promo"));
        assertEquals(android.view.View.VISIBLE, AppDriver.view(home, "cl_advertisement").getVisibility());
        assertEquals(1, home.promotions.size());
        assertEquals("http://127.0.0.1:18089/upload/promo/reload_bonus.png", home.promotions.get(0).getUrl());
        // While the overlay is up, the account tab item is disabled; closing the overlay must both
        // hide it and enable the tab again.
        assertFalse(home.bottomNav.getMenu().findItem(R.id.account_fragment).isEnabled());

        AppDriver.click(home, "imgbtn_close_advertisement");
        assertEquals(android.view.View.GONE, AppDriver.view(home, "cl_advertisement").getVisibility());
        assertTrue(home.bottomNav.getMenu().findItem(R.id.account_fragment).isEnabled());
        // Two banners are expected in the home banner pager.
        assertEquals(2, ((androidx.viewpager2.widget.ViewPager2) AppDriver.view(home, "viewPager_homeBanner")).getAdapter().getItemCount());
        // Checked through idleUntil rather than right away, since the marketplace strip may only
        // show after further work has run.
        AppDriver.idleUntil("the marketplace strip shows", () -> AppDriver.showsText(home, "Batik Scarf"));
    }
}
