/*
 * Drives the parcel booking screens end to end under Robolectric against the server, checking both
 * the screens and the parcel the server stores. openNewParcel reaches a new parcel with the terms
 * accepted, and openPickupForm then chooses pick-up. addAndPickAddress has to be called after
 * tapping an address field on the form: it waits for the address book, saves a new address and
 * selects it. One test books and pays a parcel; the others check the form's field errors, the rule
 * that a courier must be chosen, the 30 kg refusal and the drop-off state list. Each test starts
 * from resetDevice() and closeApp() runs after it.
 */
package app.jalbezo;

import static mpay.apps.mpaywallet.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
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
import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.JalbeZoActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import stub.server.State;

/**
 * Job V3 (parcels) from the wallet home's "JalbeZo Express" tile: a pick-up parcel with new
 * pick-up and delivery addresses, a quote and courier from the server, pay now with the PIN, the
 * booking result and the parcel in my parcels; and the rules of the parcel form.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelJobTest {

    @After
    public void closeTheApp() {
        closeApp();
    }

    @Before
    public void setUp() {
        resetDevice();
    }

    /**
     * Reads the text of the view with this id. A view that is not a TextView fails the test with a
     * ClassCastException.
     */
    private static String text(Activity a, String id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    /** My parcels (a new user's empty list is no failure), then a new parcel, terms agreed. */
    private static JalbeZoActivity openNewParcel(State.User u) {
        HomeActivity home = login(u);
        tapRow(home, "rv_wallet_services", "JalbeZo Express");
        JalbeZoActivity j = follow(home, JalbeZoActivity.class);
        idleUntil("my parcels are shown", () -> screen(j) instanceof JalbeZoFragment);
        settle();
        // A new user has no parcels, and that empty list must not raise a toast.
        assertEquals(null, toast());
        click(j, "button_add_parcel");
        // Agreeing to the terms right after Add means every caller starts at the choice between
        // pick-up and drop-off.
        click(j, "btn_jalbezo_agree");
        return j;
    }

    private static JalbeZoActivity openPickupForm(State.User u) {
        JalbeZoActivity j = openNewParcel(u);
        click(j, "parcel_pay_pickup");
        idleUntil("the pick-up form opens", () -> screen(j) instanceof JalbeZoAddFragment);
        return j;
    }

    /** In the address book: fills the form, saves it as a new address, picks it from the list. */
    private static void addAndPickAddress(JalbeZoActivity j, String name, String email, String contact,
                                          String add1, String city, String postcode, int stateIndex) {
        // The caller opens the address book by tapping an address field before calling. Even when
        // the book is empty, it must not show "Get Address List Failed".
        idleUntil("the address book opens", () -> screen(j) instanceof AddressBookFragment);
        settle();
        assertTrue("an empty address book is no failure", !showsText(j, "Get Address List Failed"));
        // A null name skips name, email and contact, as the pick-up address calls do. Delivery
        // addresses pass all three.
        if (name != null) {
            type(j, "edt_address_book_name", name);
            type(j, "edt_address_book_email", email);
            type(j, "edt_address_contact_no", contact);
        }
        type(j, "edt_address_book_details_1", add1);
        type(j, "edt_address_book_details_2", "Taman Ujian");
        type(j, "edt_address_book_city", city);
        type(j, "edt_address_book_postcode", postcode);
        // This field opens a picker, and stateIndex is a position in that picker. The callers pass
        // 9, 0 and 7.
        click(j, "edt_address_book_state");
        ((NumberPicker) view(j, "picker_acc_sel")).setValue(stateIndex);
        click(j, "btn_done");
        click(j, "btn_save_add");
        idleUntil("the address is saved", () -> dialog() != null && dialogText(dialog()).contains("Address Added Successfully."));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After tapping the saved row, the row's own select button is clicked directly. The row is
        // found by scanning the attached children of recycle_view_address for address text
        // containing add1; if several match, the last one wins.
        tapRow(j, "recycle_view_address", add1);
        RecyclerView rv = (RecyclerView) view(j, "recycle_view_address");
        View row = null;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            if (((TextView) c.findViewById(R.id.tv_jalbezo_address_info)).getText().toString().contains(add1)) {
                row = c;
            }
        }
        // This fails if no attached row contains add1.
        assertNotNull("no address row " + add1, row);
        row.findViewById(R.id.btn_select_address).performClick();
        // Runs the main looper's queued tasks so the select click is processed before polling for
        // the pick-up form.
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil("back on the pick-up form", () -> screen(j) instanceof JalbeZoAddFragment);
    }

    @Test
    public void booksAPickUpParcelAndPaysNowWithThePin() {
        State.User u = newUser("Paula Parcel");
        JalbeZoActivity j = openPickupForm(u);

        // Each layout tap opens the address book that addAndPickAddress then fills. The pick-up
        // address passes null contact details.
        click(j, "pickup_from_layout_2");
        addAndPickAddress(j, null, null, null, "12 Jalan Pengirim", "Petaling Jaya", "47300", 9);
        click(j, "deliver_to_layout_2");
        addAndPickAddress(j, "Rahim Receiver", "rahim@test.example", "0123456789", "7 Lorong Penerima", "Johor Bahru", "80000", 0);
        assertTrue(text(j, "tv_pickup_from_address").contains("12 Jalan Pengirim"));
        assertTrue(text(j, "tv_deliver_to_adddress").contains("7 Lorong Penerima"));

        type(j, "edt_weight", "250");
        // The weight field reads typed digits as hundredths, so "250" shows 2.50, just as "3100"
        // shows 31.00 in the 30 kg test.
        assertEquals("2.50", text(j, "edt_weight"));
        type(j, "edt_length", "30");
        type(j, "edt_width", "20");
        type(j, "edt_height", "10");
        click(j, "btn_get_rate");

        // zone 2 (first digits differ, both in the peninsula), 3 kg: Pos Laju (6.00 + 3 x 2.00) x 1.3
        tapRow(j, "courierRecyclerView", "POS Laju");
        idleUntil("the chosen courier's charge is shown", () -> text(j, "tv_jalbezo_quotation_charges_result").contains("15.60"));
        click(j, "btnProceed");
        idleUntil("the sender details open", () -> screen(j) instanceof JalbeZoSenderDetailsFragment);
        // The delivery name comes from the address book entry. The pick-up name is typed here, and
        // the server later stores it as seller_name.
        assertEquals("Rahim Receiver", text(j, "tv_senderdetails_delivery_name"));
        type(j, "edt_senderdetails_pickup_name", "Paula P. Sender");
        click(j, "btn_jalbezo_sender_details_next");
        // The reference starts with JZ once the booking is made. It is kept to be matched on the
        // result screen, in the server's parcel record and in my parcels.
        idleUntil("the payment summary shows the booking reference", () -> screen(j) instanceof ParcelPaymentFragment
                && text(j, "reference_id").startsWith("JZ"));
        String ref = text(j, "reference_id");

        click(j, "button_pay_now");
        tapRow(j, "account_sel_recycleview", "MPay Wallet");
        SecurityPinActivity pin = follow(j, SecurityPinActivity.class);
        typePin(pin, USER_PIN);
        idleUntil("the booking result is shown", () -> screen(pin) instanceof JalbeZoResultFragment);
        // The booking result opens in the PIN activity and must show the same reference as the
        // payment summary.
        assertEquals(ref, text(pin, "reference_id"));
        assertTrue(text(pin, "status").contains("is booked"));

        // The new user's wallet is expected to start at 100.00, so paying the 15.60 quote leaves
        // 100.00 − 15.60 = 84.40.
        assertEquals(new BigDecimal("84.40"), AppDriver.walletBalance(u));
        synchronized (server().state()) {
            // The newest parcel is taken as this booking. Seller fields hold the pick-up side
            // (47300 and the typed pick-up name) and buyer fields the delivery side (80000 and
            // Rahim Receiver). Courier company "1" belongs to the POS Laju row that was tapped.
            Map<String, String> p = server().state().parcels.get(server().state().parcels.size() - 1);
            assertEquals(ref, p.get("referenceNo"));
            assertEquals(u.uid, p.get("uid"));
            assertEquals("Paid", p.get("parcelstatus"));
            assertEquals("47300", p.get("seller_postcode"));
            assertEquals("80000", p.get("buyer_postcode"));
            assertEquals("Rahim Receiver", p.get("buyer_name"));
            assertEquals("Paula P. Sender", p.get("seller_name"));
            assertEquals("1", p.get("couriercompany_id"));
        }

        click(pin, "button_backto_home");
        HomeActivity home = follow(pin, HomeActivity.class);
        tapRow(home, "rv_wallet_services", "JalbeZo Express");
        JalbeZoActivity again = follow(home, JalbeZoActivity.class);
        // After going home and reopening the tile, my parcels must show both the reference and
        // Paid.
        idleUntil("my parcels list the paid parcel", () -> showsText(again, ref) && showsText(again, "Paid"));
    }

    @Test
    public void aQuoteGoesOnOnlyWithACourierChosen() {
        State.User u = newUser("Cora Courier");
        JalbeZoActivity j = openPickupForm(u);
        click(j, "pickup_from_layout_2");
        addAndPickAddress(j, null, null, null, "5 Jalan Kurier", "Petaling Jaya", "47300", 9);
        click(j, "deliver_to_layout_2");
        addAndPickAddress(j, "Kamal Receiver", "kamal@test.example", "0123456789", "8 Jalan Terima", "Johor Bahru", "80000", 0);
        type(j, "edt_weight", "250");
        type(j, "edt_length", "30");
        type(j, "edt_width", "20");
        type(j, "edt_height", "10");
        click(j, "btn_get_rate");
        idleUntil("the couriers are listed", () -> showsText(j, "POS Laju"));

        // Proceeding while couriers are listed but none is tapped must show the select-courier
        // dialog. assertSame on the class requires exactly ParcelQuotationFragment, not a
        // subclass.
        click(j, "btnProceed");
        assertTrue(dialogText(anyDialog()), dialogText(anyDialog()).contains("Please select the courier service provider before proceed"));
        assertSame(ParcelQuotationFragment.class, screen(j).getClass());
    }

    /** Drop-off: every state shows its flag (Kuala Lumpur under its short name); its city and point are offered. */
    @Test
    public void dropOffStatesShowTheirFlags() {
        JalbeZoActivity j = openNewParcel(newUser("Dina Dropoff"));
        click(j, "parcel_pay_dropoff");
        idleUntil("the drop-off states show", () -> screen(j) instanceof DropOffFragment);
        settle();
        RecyclerView states = (RecyclerView) view(j, "stateRecyclerView");
        // Exactly three state rows are expected, and each row's flag ImageView must hold a
        // drawable. The state's name serves as the message, so a failure names the state.
        assertEquals(3, states.getChildCount());
        for (int i = 0; i < states.getChildCount(); i++) {
            assertNotNull(((TextView) states.getChildAt(i).findViewById(R.id.txt_state)).getText().toString(), ((ImageView) states.getChildAt(i).findViewById(R.id.img_state)).getDrawable());
        }
        // The row is matched by its short name, while the state field is filled with the full
        // name.
        tapRow(j, "stateRecyclerView", "Kuala Lumpur");
        settle();
        assertEquals("Wilayah Persekutuan Kuala Lumpur", text(j, "et_jalbezo_dropoffState"));
        // The city and the drop-off point are fields that open choosers; touch opens one and
        // choose picks an entry by its text.
        AppDriver.touch(j, "et_jalbezo_dropoffCity");
        AppDriver.choose("Kuala Lumpur");
        settle();
        AppDriver.touch(j, "et_jalbezo_doPoint");
        AppDriver.choose("MPay Point Bangsar");
        assertEquals("MPay Point Bangsar", text(j, "et_jalbezo_doPoint"));
    }

    @Test
    public void refusesARateWithoutAddressesOrWeight() {
        State.User u = newUser("Ella Empty");
        JalbeZoActivity j = openPickupForm(u);

        // No address is chosen, the weight is left empty and the width is 0, while length 30 is
        // valid.
        type(j, "edt_length", "30");
        type(j, "edt_width", "0");
        type(j, "edt_height", "10");
        click(j, "btn_get_rate");

        // The form stays open, and each bad field carries its own error text from the string
        // resources. edt_length has no error, which shows that a valid dimension is not flagged.
        assertSame(JalbeZoAddFragment.class, screen(j).getClass());
        assertEquals(j.getString(R.string.error_choose_address), String.valueOf(((TextView) view(j, "tv_pickup_from_address")).getError()));
        assertEquals(j.getString(R.string.error_enter_weight), String.valueOf(((TextView) view(j, "edt_weight")).getError()));
        assertEquals(j.getString(R.string.error_width), String.valueOf(((TextView) view(j, "edt_width")).getError()));
        assertEquals(null, ((TextView) view(j, "edt_length")).getError());
    }

    @Test
    public void aParcelAbove30KgGetsNoQuote() {
        State.User u = newUser("Hugo Heavy");
        JalbeZoActivity j = openPickupForm(u);
        click(j, "pickup_from_layout_2");
        addAndPickAddress(j, null, null, null, "3 Jalan Berat", "Shah Alam", "40000", 9);
        click(j, "deliver_to_layout_2");
        addAndPickAddress(j, "Nora Receiver", "nora@test.example", "0198765432", "9 Jalan Terima", "Ipoh", "30000", 7);

        // "3100" reads as 31.00, above the 30 limit. After Get Rate the refusal arrives as a
        // dialog, not as a field error.
        type(j, "edt_weight", "3100");
        type(j, "edt_length", "40");
        type(j, "edt_width", "30");
        type(j, "edt_height", "30");
        click(j, "btn_get_rate");

        idleUntil("the quote is refused", () -> dialog() != null && dialogText(dialog()).contains("Parcels above 30 kg are not accepted"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil("back on the parcel form", () -> screen(j) instanceof JalbeZoAddFragment);
        // After OK, the form keeps the weight as it was entered.
        assertEquals("31.00", text(j, "edt_weight"));
    }
}
