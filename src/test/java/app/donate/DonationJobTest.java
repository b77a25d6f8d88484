/*
 * Donates to a charity through the home screen's Donate tile and checks both the screens and the
 * stub server's state. openDonation logs in and waits for the charity list. pickCharity selects a
 * row by tapping its icon, because only the icon selects. One test follows a donation through
 * account selection and PIN, then checks the balance and the last purchase recorded on the server.
 * The other two check refusals: an amount over the 10,000 limit is stopped on the form, and an
 * amount above the balance is refused by the server with nothing taken.
 */
package app.donate;

import static mpay.apps.mpaywallet.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mpay.apps.mpaywallet.AppDriver;
import mpay.apps.mpaywallet.activities.DonationActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import stub.server.State;

/** Job V7: donate to a charity from the server's list, from the home screen's Donate tile. */
@RunWith(RobolectricTestRunner.class)
public class DonationJobTest {

    @After
    public void closeTheApp() {
        // Closes the app after each test so the next reset starts clean.
        closeApp();
    }

    @Before
    public void setUp() {
        // Each test starts on a reset device.
        resetDevice();
    }

    /** Logs in, taps the Donate tile and waits for the charities. */
    private DonationActivity openDonation(State.User u) {
        HomeActivity home = login(u);
        tapRow(home, "rv_wallet_services", "Donate");
        DonationActivity d = follow(home, DonationActivity.class);
        // "Flood Relief" appearing means the server's charity list has loaded into the list.
        idleUntil("the charities are listed", () -> showsText(d, "Flood Relief"));
        return d;
    }

    /** Taps the charity's icon in the list (the icon is what selects it). */
    private static void pickCharity(Activity a, String name) {
        // Only the rows that are laid out are searched, so the charity must be visible on screen.
        RecyclerView rv = (RecyclerView) view(a, "recyclerview_ngo");
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            TextView title = row.findViewById(mpay.apps.mpaywallet.R.id.txt_title);
            if (title != null && name.contentEquals(title.getText())) {
                row.findViewById(mpay.apps.mpaywallet.R.id.img_title).performClick();
                // Gives the posted selection a short time to fill the charity field before the
                // caller checks it.
                idleFor(50);
                return;
            }
        }
        // Thrown when no visible row's title matches the name exactly.
        throw new AssertionError("no charity " + name);
    }

    @Test
    public void donatesFiveToAChosenCharityAndTheBalanceFalls() {
        State.User u = newUser("Dana Donor");
        DonationActivity d = openDonation(u);

        pickCharity(d, "Flood Relief");
        assertEquals("Flood Relief", ((TextView) view(d, "edt_ngo")).getText().toString());
        // The amount field reads digits as cents: typing "500" shows "5.00".
        type(d, "edt_donation_amount", "500");
        assertEquals("5.00", ((TextView) view(d, "edt_donation_amount")).getText().toString());
        type(d, "edt_remark", "Stay strong");
        click(d, "btn_next");

        tapRow(d, "account_sel_recycleview", "MPay Wallet");
        SecurityPinActivity pin = follow(d, SecurityPinActivity.class);
        typePin(pin, USER_PIN);
        idleUntil("the donation's result is shown", () -> dialog() != null && dialogText(dialog()).contains("Flood Relief"));

        assertTrue(dialogText(dialog()), dialogText(dialog()).contains("5.00"));
        // The new user's 100.00 minus 5.00 leaves 95.00.
        assertEquals(new BigDecimal("95.00"), AppDriver.walletBalance(u));
        synchronized (server().state()) {
            // The donation should be the latest purchase the server recorded, with the charity's
            // id "3" and the typed remark.
            Map<String, String> last = server().state().purchases.get(server().state().purchases.size() - 1);
            assertEquals(u.uid, last.get("uid"));
            assertEquals("3", last.get("donation_id"));
            assertEquals("Stay strong", last.get("message"));
        }
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button leads from the PIN screen back to the home screen.
        follow(pin, HomeActivity.class);
    }

    /** An amount over 10,000 is refused with the limit's message, not cut to 10,000 and donated. */
    @Test
    public void aDonationOverTheLimitIsRefusedNotCut() {
        State.User u = newUser("Lim Over");
        DonationActivity d = openDonation(u);
        // With cents formatting, "15000.00" means 15,000.00, above the 10,000 limit.
        type(d, "edt_donation_amount", "15000.00");
        click(d, "btn_next");

        idleUntil("the limit is shown", () -> dialog() != null && dialogText(dialog()).contains("Amount cannot be more than 10,000."));
        // Still on the donation form: the limit stops the flow before account selection.
        assertTrue(screen(d) instanceof DonateFragment);
    }

    @Test
    public void aDonationAboveTheBalanceIsRefusedAndNothingIsTaken() {
        State.User u = newUser("Dino Short");
        DonationActivity d = openDonation(u);
        type(d, "edt_donation_amount", "150.00");
        // The digits 15000 read as cents give "150.00", above the 100.00 balance.
        assertEquals("150.00", ((TextView) view(d, "edt_donation_amount")).getText().toString());
        click(d, "btn_next");

        tapRow(d, "account_sel_recycleview", "MPay Wallet");
        SecurityPinActivity pin = follow(d, SecurityPinActivity.class);
        typePin(pin, USER_PIN);
        idleUntil("the refusal is shown", () -> dialog() != null && dialogText(dialog()).contains("Donation Unsuccessful"));
        assertTrue(dialogText(dialog()), dialogText(dialog()).contains("Insufficient balance"));
        // The failed donation took nothing from the wallet.
        assertEquals(new BigDecimal("100.00"), AppDriver.walletBalance(u));
    }
}
