/*
 * Drives the card flows that start on the home screen's cards tab against the stub server, then
 * reads the server's State to check what was stored. openCardTypes opens EnrolCardActivity from
 * the tab. fillPrepaidCard fills and submits the prepaid card form. account looks up a user's
 * account by group id. tapAt sends a real touch to a RecyclerView row. Each test creates a fresh
 * user, logs in, walks the screens with AppDriver's static helpers, and then asserts on the card
 * number, PIN, card fields and wallet balance. Every read of the state is done inside
 * synchronized(server().state()).
 */
package app.card;

import static mpay.apps.mpaywallet.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.card.ui.EnrolMastercardFragment;
import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.EditOtherCardSelectionActivity;
import mpay.apps.mpaywallet.activities.EnrolCardActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.PinCreateActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import stub.server.State;

/**
 * Job V4 (cards) from the home's cards tab: add a physical prepaid card with its PIN, buy a
 * virtual card, edit an enrolled card's skin and bank; and the card check's refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsJobTest {

    @After
    public void closeTheApp() {
        // Closes the app after each test, so the next test's resetDevice starts with no activity
        // left open.
        closeApp();
    }

    @Before
    public void setUp() {
        // Each test starts on a reset device.
        resetDevice();
    }

    /** The cards tab of the home, then its "add a card" page: the card type choice. */
    private static EnrolCardActivity openCardTypes(HomeActivity home) {
        // Selecting the cards tab is done by clicking the view whose id is cards_fragment.
        click(home, "cards_fragment");
        // find returns null until the tab's layout exists, so the check covers both null and not
        // yet shown before the click.
        idleUntil("the cards tab offers to add a card", () -> find(home, "cl_add_account") != null && find(home, "cl_add_account").isShown());
        click(home, "cl_add_account");
        EnrolCardActivity e = follow(home, EnrolCardActivity.class);
        return e;
    }

    /**
     * Returns the first of u's accounts whose groupId equals group, or null when there is none.
     * The state's monitor is held while iterating, the same lock the tests take for every read.
     * The tests look up prepaid and virtual cards under group "2".
     */
    private static State.Account account(State.User u, String group) {
        synchronized (server().state()) {
            for (State.Account a : server().state().accountsOf(u)) {
                if (a.groupId.equals(group)) {
                    return a;
                }
            }
        }
        return null;
    }

    /** A real touch on the row at position (rows that show pictures only). */
    private static void tapAt(RecyclerView rv, int position) {
        // findViewByPosition gives null for a row that is not laid out, so callers must wait for
        // the row first.
        View row = rv.getLayoutManager().findViewByPosition(position);
        assertNotNull("no row " + position, row);
        // The row's centre in the RecyclerView's coordinates; a row with left 0 and width 300
        // gives x = 150.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // Both events share the down time t. The up comes 50 ms later, well short of a long press,
        // so it registers as a plain tap.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        rv.dispatchTouchEvent(down);
        rv.dispatchTouchEvent(up);
        // Runs the main looper's queue so that the click handler posted by the touch has run
        // before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * After the Next click, either a PinCreateActivity starts or the form shows an error on the
     * secure code.
     */
    private static void fillPrepaidCard(EnrolCardActivity e, String last4, String code) {
        tapRow(e, "recyclerview_enrolcard", "Add a physical prepaid card");
        idleUntil("the prepaid card form opens", () -> screen(e) instanceof EnrolMastercardFragment);
        type(e, "edt_last4digit", last4);
        type(e, "edt_secure_code", code);
        // The agreement box must be ticked before Next is clicked.
        click(e, "cb_agreement");
        click(e, "btn_enrol_next");
    }

    @Test
    public void addsAPhysicalPrepaidCardWithItsPin() {
        State.User u = newUser("Peter Prepaid");
        EnrolCardActivity e = openCardTypes(login(u));
        fillPrepaidCard(e, "1234", "123456");

        // The card PIN is typed in two PinCreateActivity screens, with a dialog between them whose
        // positive button opens the second.
        PinCreateActivity create = follow(e, PinCreateActivity.class);
        type(create, "edt_pin_create", "482916");
        click(create, "btn_register_continue");
        idleUntil("the card PIN is asked again", () -> dialog() != null);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        PinCreateActivity confirm = follow(create, PinCreateActivity.class);
        type(confirm, "edt_pin_create", "482916");
        click(confirm, "btn_register_continue");
        idleUntil("the card is added", () -> dialog() != null && dialogText(dialog()).contains("ending with: 1234"));

        // The new card is looked up under group "2".
        State.Account card = account(u, "2");
        assertNotNull("no prepaid card on the server", card);
        // The server's card number ends with the last four digits typed, 1234.
        assertEquals("5377010000001234", card.accountNo);
        // The stored PIN is the one typed in both PIN screens.
        assertEquals("482916", card.cardPin);
    }

    @Test
    public void refusesAPrepaidCardWithAWrongCode() {
        State.User u = newUser("Wendy Wrong");
        EnrolCardActivity e = openCardTypes(login(u));
        fillPrepaidCard(e, "1234", "999999");

        // Waits for the refusal's error on the code field rather than for a dialog.
        idleUntil("the code is refused", () -> ((TextView) view(e, "edt_secure_code")).getError() != null);
        assertEquals("Invalid Secure Code", String.valueOf(((TextView) view(e, "edt_secure_code")).getError()));
        assertSame(EnrolMastercardFragment.class, screen(e).getClass());
        // No activity started: the flow never reached PIN creation.
        assertTrue(started(e).isEmpty());
        assertNull(account(u, "2"));
    }

    @Test
    public void buysAVirtualCardAndSeesItInTheCardsTab() {
        State.User u = newUser("Vera Virtual");
        EnrolCardActivity e = openCardTypes(login(u));
        tapRow(e, "recyclerview_enrolcard", "Buy a virtual card");
        // Waits until the first card's price, 10.00, is shown before agreeing and going on.
        idleUntil("the first card's price is shown", () -> find(e, "card_price") != null
                && ((TextView) view(e, "card_price")).getText().toString().contains("10.00"));
        click(e, "cb_agreement2");
        click(e, "btn_enrol_next2");
        // Pays from the wallet row, which leads to the security PIN screen.
        tapRow(e, "account_sel_recycleview", "MPay Wallet");
        SecurityPinActivity pin = follow(e, SecurityPinActivity.class);
        typePin(pin, USER_PIN);
        idleUntil("the virtual card is enrolled", () -> dialog() != null && dialogText(dialog()).contains("Virtual Card has been enrolled"));

        State.Account card = account(u, "2");
        assertNotNull("no virtual card on the server", card);
        assertEquals("MPay Virtual Prepaid Card", card.typeName);
        synchronized (server().state()) {
            // The new user's 100.00 minus the 10.00 price leaves 90.00.
            assertEquals(new BigDecimal("90.00"), server().state().wallet(u).balance);
        }

        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        HomeActivity home = follow(pin, HomeActivity.class);
        click(home, "cards_fragment");
        // The last four characters of the server's card number; for "5377010000001234" that is
        // "1234", the text the cards tab is expected to show.
        String last4 = card.accountNo.substring(card.accountNo.length() - 4);
        idleUntil("the cards tab shows the virtual card", () -> showsText(home, last4));
    }

    @Test
    public void editsAnEnrolledCardsSkinAndBank() {
        State.User u = newUser("Sara Skin");
        State.Account card;
        synchronized (server().state()) {
            // An enrolled card in group "3" is created on the server before login. Its card fields
            // are filled here so that the app loads them with the list.
            card = server().state().newAccount(u, "3", "Enrolled Card", "7", "Mastercard", "");
            card.card.put("bank_id", "1");
            card.card.put("bank_name", "Maybank");
            card.card.put("card_type_id", "1");
            card.card.put("bank_card_type", "Mastercard");
            card.card.put("remark", "");
            card.card.put("background_frontcard_url", "");
            card.card.put("bank_logo_url", "bank_1.png");
            card.card.put("visamc_logo_url", "mastercard.png");
        }
        HomeActivity home = login(u);
        click(home, "cards_fragment");
        TabLayout tabs = (TabLayout) view(home, "tabLayout");
        // Selects the second tab, where the enrolled card and its edit button are expected.
        tabs.getTabAt(1).select();
        idleUntil("the enrolled card is shown", () -> find(home, "btn_edit") != null && find(home, "btn_edit").isShown());
        click(home, "btn_edit");

        EditOtherCardSelectionActivity edit = follow(home, EditOtherCardSelectionActivity.class);
        RecyclerView skins = (RecyclerView) view(edit, "creditcardRecyclerView");
        // Waits for all three skins and for row 1 to be laid out, because tapAt needs that row's
        // view.
        idleUntil("the card skins are listed", () -> skins.getAdapter() != null && skins.getAdapter().getItemCount() == 3
                && skins.getLayoutManager().findViewByPosition(1) != null);
        settle();
        // Row 1 of the skins is the choice the server later stores as card_type_id "2".
        tapAt(skins, 1);
        view(edit, "selection_recipient_bank").requestFocus();
        // Opens the bank picker; a picker value of 2 is the choice saved as bank_id "3", shown as
        // "Public Bank".
        click(edit, "selection_recipient_bank");
        ((NumberPicker) view(edit, "picker_bank_selection")).setValue(2);
        click(edit, "btn_selection");
        assertEquals("Public Bank", ((TextView) view(edit, "selection_recipient_bank")).getText().toString());
        type(edit, "edt_remark", "Shopping card");
        click(edit, "button_credit");
        // A dialog means the server answered the edit, so the card's fields can be read.
        idleUntil("the change is confirmed", () -> dialog() != null);

        synchronized (server().state()) {
            assertEquals("2", card.card.get("card_type_id"));
            assertEquals("3", card.card.get("bank_id"));
            assertEquals("Shopping card", card.card.get("remark"));
        }
    }

    @Test
    public void aVirtualCardIsNotSoldWithoutTheBalanceForIt() {
        State.User u = newUser("Lola Low");
        synchronized (server().state()) {
            // A 5.00 balance is below the 10.00 price of the first card, so the purchase must be
            // refused.
            server().state().wallet(u).balance = new BigDecimal("5.00");
        }
        EnrolCardActivity e = openCardTypes(login(u));
        tapRow(e, "recyclerview_enrolcard", "Buy a virtual card");
        idleUntil("the first card's price is shown", () -> find(e, "card_price") != null
                && ((TextView) view(e, "card_price")).getText().toString().contains("10.00"));
        click(e, "cb_agreement2");
        click(e, "btn_enrol_next2");
        tapRow(e, "account_sel_recycleview", "MPay Wallet");
        SecurityPinActivity pin = follow(e, SecurityPinActivity.class);
        typePin(pin, USER_PIN);

        idleUntil("the purchase is refused", () -> dialog() != null && dialogText(dialog()).contains("Insufficient balance"));
        // No card was created and the balance is untouched: the refusal took nothing.
        assertNull(account(u, "2"));
        synchronized (server().state()) {
            assertEquals(new BigDecimal("5.00"), server().state().wallet(u).balance);
        }
    }
}
