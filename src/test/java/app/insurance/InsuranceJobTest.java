/*
 * Drives an insurance purchase from the home's Insurance tile through PIN confirmation, checking
 * the stub server's wallet balance and purchase record, and checks that one IC used for both
 * beneficiaries is refused. openInsurance logs in, opens the tile and waits until the product
 * field reads "Personal Accident Basic". nameBeneficiaries fills both name and IC fields and
 * presses Next. The static import lets AppDriver's helpers be called without qualification.
 */
package app.insurance;

import static mpay.apps.mpaywallet.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mpay.apps.mpaywallet.AppDriver;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.InsuranceActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import stub.server.State;

/**
 * Job V6: buy an insurance policy naming two beneficiaries, from the wallet home's Insurance tile.
 */
@RunWith(RobolectricTestRunner.class)
public class InsuranceJobTest {

    @After
    public void closeTheApp() {
        closeApp();
    }

    @Before
    public void setUp() {
        resetDevice();
    }

    private static InsuranceActivity openInsurance(State.User u) {
        HomeActivity home = login(u);
        tapRow(home, "rv_wallet_services", "Insurance");
        InsuranceActivity i = follow(home, InsuranceActivity.class);
        // The condition is retried through idleUntil because the policy list may arrive after the
        // screen opens.
        idleUntil("the policies are listed", () -> text(i, "tv_insurance_product").equals("Personal Accident Basic"));
        return i;
    }

    private static String text(android.app.Activity a, String id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    private static void nameBeneficiaries(InsuranceActivity i, String id1, String id2) {
        type(i, "tv_beneficiary_1_name", "Aminah Binti Ali");
        type(i, "tv_beneficiary_1_ic", id1);
        type(i, "tv_beneficiary_2_name", "Badrul Bin Ali");
        type(i, "tv_beneficiary_2_ic", id2);
        click(i, "btnNext");
    }

    @Test
    public void buysAPolicyNamingTwoBeneficiaries() {
        State.User u = newUser("Ivan Insured");
        InsuranceActivity i = openInsurance(u);

        // Picking another row must refill the form, so the test waits for the product name to
        // change and then expects a price of 25.00.
        tapRow(i, "rv_insurance", "Hospital Cash");
        idleUntil("the chosen policy fills the form", () -> text(i, "tv_insurance_product").equals("Hospital Cash"));
        assertEquals("25.00", text(i, "tv_cover_insurance_price"));
        nameBeneficiaries(i, "850505105555", "870707107777");

        tapRow(i, "account_sel_recycleview", "MPay Wallet");
        SecurityPinActivity pin = follow(i, SecurityPinActivity.class);
        // The purchase is confirmed by typing the user's PIN on the security PIN screen that the
        // wallet row starts.
        typePin(pin, USER_PIN);
        idleUntil("the purchase result is shown", () -> dialog() != null && dialogText(dialog()).contains("Transaction Successful."));

        // The wallet starts at 100.00, as the refusal test shows; after a 25.00 policy, 100.00 -
        // 25.00 = 75.00.
        assertEquals(new BigDecimal("75.00"), AppDriver.walletBalance(u));
        synchronized (server().state()) {
            // The newest purchase record must name this user, the kind "insurance", policy id "2"
            // and both beneficiary names joined by " / ".
            Map<String, String> last = server().state().purchases.get(server().state().purchases.size() - 1);
            assertEquals(u.uid, last.get("uid"));
            assertEquals("insurance", last.get("kind"));
            assertEquals("2", last.get("insurance_id"));
            assertEquals("Aminah Binti Ali / Badrul Bin Ali", last.get("beneficiary"));
        }
    }

    @Test
    public void refusesTheSameIcForBothBeneficiaries() {
        State.User u = newUser("Ivy Twice");
        InsuranceActivity i = openInsurance(u);
        // The purchase count is taken before the attempt, so the test can prove that no record was
        // added.
        int purchases;
        synchronized (server().state()) {
            purchases = server().state().purchases.size();
        }

        nameBeneficiaries(i, "850505105555", "850505105555");

        // The error must sit on the second IC field. The screen must still be the policy list
        // fragment, and the balance must stay at 100.00.
        assertEquals(i.getString(mpay.apps.mpaywallet.R.string.error_same_beneficiary_id),
                String.valueOf(((TextView) view(i, "tv_beneficiary_2_ic")).getError()));
        assertSame(InsuranceListFragment.class, screen(i).getClass());
        assertEquals(new BigDecimal("100.00"), AppDriver.walletBalance(u));
        synchronized (server().state()) {
            assertEquals(purchases, server().state().purchases.size());
        }
    }
}
