/*
 * Buys an entertainment product through the home screen's Entertainment tile and checks the
 * receipt against the stub server. The first test waits for the default category and product,
 * switches to Music, and pays from the wallet with the PIN. It then reads the receipt fragment's
 * fields and checks that the transaction number shown matches a server transaction. The second
 * test types a wrong PIN and checks that neither the balance nor the server's transaction count
 * changes. Both tests start on a reset device and close the app at the end.
 */
package app.entertainment;

import static mpay.apps.mpaywallet.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mpay.apps.mpaywallet.AppDriver;
import mpay.apps.mpaywallet.activities.EntertainmentActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import stub.server.State;

/** Job V8: buy an entertainment product from the home screen's Entertainment tile and see its receipt. */
@RunWith(RobolectricTestRunner.class)
public class EntertainmentJobTest {

    @After
    public void closeTheApp() {
        // Closes the app after each test.
        closeApp();
    }

    @Before
    public void setUp() {
        // Each test starts on a reset device.
        resetDevice();
    }

    /**
     * Reads a TextView's current text by its id name.
     */
    private static String text(android.app.Activity a, String id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    @Test
    public void buysAProductOfAnotherCategoryAndShowsItsReceipt() {
        State.User u = newUser("Ena Gamer");
        HomeActivity home = login(u);
        tapRow(home, "rv_wallet_services", "Entertainment");
        EntertainmentActivity e = follow(home, EntertainmentActivity.class);
        // the first category and its first product are chosen as the list arrives
        idleUntil("the first category's first product is chosen", () -> text(e, "edt_product_desc").equals("MMOG Card RM5"));

        // Switching category replaces the chosen product with that category's first one.
        tapRow(e, "prodRecyclerView", "Music");
        idleUntil("the Music products are listed", () -> text(e, "edt_product_desc").equals("Spotify Premium 1 month"));
        assertEquals("14.90", text(e, "edt_price"));
        // This button moves on from the product form to account selection.
        click(e, "btn_mobility_topup");

        tapRow(e, "account_sel_recycleview", "MPay Wallet");
        SecurityPinActivity pin = follow(e, SecurityPinActivity.class);
        typePin(pin, USER_PIN);
        idleUntil("the purchase result is shown", () -> dialog() != null && dialogText(dialog()).contains("Purchase Successful"));
        // Dismissing the success dialog opens the receipt on the PIN screen's activity.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        idleUntil("the receipt is shown", () -> screen(pin) instanceof EntertainmentCompletedFragment);
        assertEquals("Spotify Premium 1 month", text(pin, "txt_product_name_result"));
        assertEquals("14.90", text(pin, "txt_amount_result"));
        assertTrue(text(pin, "txt_trx_status_result"), text(pin, "txt_trx_status_result").startsWith("Successful. PIN code"));
        // 100.00 minus the 14.90 price leaves 85.10, on the receipt and on the server alike.
        assertEquals("85.10", text(pin, "txt_balance_result"));
        assertEquals(new BigDecimal("85.10"), AppDriver.walletBalance(u));
        synchronized (server().state()) {
            // The transaction number shown on the receipt must match a server transaction whose
            // detail names the product.
            String trx = text(pin, "txt_trx_no_result");
            assertTrue(trx, server().state().transactions.stream().anyMatch(t -> t.trxId.equals(trx)
                    && t.detail.contains("Spotify")));
        }
    }

    @Test
    public void aWrongPinBuysNothing() {
        State.User u = newUser("Eli Mistype");
        HomeActivity home = login(u);
        tapRow(home, "rv_wallet_services", "Entertainment");
        EntertainmentActivity e = follow(home, EntertainmentActivity.class);
        idleUntil("the first product is chosen", () -> text(e, "edt_product_desc").equals("MMOG Card RM5"));
        click(e, "btn_mobility_topup");
        tapRow(e, "account_sel_recycleview", "MPay Wallet");
        SecurityPinActivity pin = follow(e, SecurityPinActivity.class);
        // Counts the server's transactions before the PIN, so that a single added row would be
        // caught.
        int trx;
        synchronized (server().state()) {
            trx = server().state().transactions.size();
        }

        // A PIN other than the user's own.
        typePin(pin, "654321");
        // A wrong PIN is reported by a toast, not a dialog.
        idleUntil("the failure is told", () -> "Purchase Failed.".equals(toast()));
        assertEquals(new BigDecimal("100.00"), AppDriver.walletBalance(u));
        synchronized (server().state()) {
            // The transaction count is unchanged: no transaction row was written for the refused
            // purchase.
            assertEquals(trx, server().state().transactions.size());
        }
    }
}
