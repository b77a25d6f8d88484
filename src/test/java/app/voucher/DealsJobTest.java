/*
 * Drives the deals screens under Robolectric against the stub wallet server. Each test creates a
 * user, sometimes hands them vouchers straight into the server state with giveVoucher, and opens
 * the deals activity from the home tile. It then browses, fills the cart, pays with the PIN or
 * redeems, and checks both the screens and the server's vouchers, tokens, reservations and stored
 * preferences. rowOf finds a list row by its title, scrolling the list until that row is bound,
 * and clickInRow and touchInRow act on a button inside such a row. Every read or write of the
 * server state holds the state object's lock; the device is reset before each test and the app
 * closed after.
 */
package app.voucher;

import static mpay.apps.mpaywallet.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.voucher.ui.CartFragment;
import app.voucher.ui.CheckoutFragment;
import app.voucher.ui.FavoriteVoucherFragment;
import app.voucher.ui.VoucherListFragment;
import app.voucher.ui.VoucherBarcodeFragment;
import app.voucher.ui.VoucherDetailFragment;
import app.voucher.ui.VoucherHistoryFragment;
import app.voucher.ui.VoucherResultFragment;
import mpay.apps.mpaywallet.AppDriver;
import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.DealsActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import stub.server.State;
import stub.server.WalletServer;

/**
 * Job V1 (deals) from the wallet home's "Deals" tile: browse, cart, checkout with the PIN, my
 * vouchers, redeem QR; and the rules the purchase rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class DealsJobTest {

    @After
    public void closeTheApp() {
        closeApp();
    }

    /**
     * Titles matched by substring against each row's txt_title. From the tests, variant 101 is
     * this lunch set and 102 is the nasi lemak.
     */
    private static final String LUNCH = "Cafe Lunch Set RM10";   // price 8.00
    private static final String NASI = "Nasi Lemak Combo RM6";   // price 5.00

    @Before
    public void setUp() {
        resetDevice();
    }

    /**
     * Returns only once the lunch row can be found, which shows the voucher list has loaded from
     * the server.
     */
    private static DealsActivity openDeals(State.User u) {
        HomeActivity home = login(u);
        tapRow(home, "rv_wallet_services", "Deals");
        DealsActivity d = follow(home, DealsActivity.class);
        idleUntil("the deals are listed", () -> rowOf(d, "recyclerview_voucher_lists", LUNCH) != null);
        return d;
    }

    /** The shown row of a list that shows text, or null. */
    private static View rowOf(Activity a, String listId, String text) {
        // The instanceof test also covers a null from find, so a list that is not on screen gives
        // null instead of an exception.
        View list = find(a, listId);
        if (!(list instanceof RecyclerView)) {
            return null;
        }
        RecyclerView rv = (RecyclerView) list;
        View shown = shownRow(rv, text);
        // With no adapter the count is 0, the scrolling loop does not run, and only the rows
        // already attached are searched.
        int count = rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
        // Scrolls to each position in turn and idles the main looper so the list lays out and
        // binds. It stops at the first match, so a row that is never bound is reported as null
        // after count scrolls.
        for (int p = 0; shown == null && p < count; p++) {
            // the user scrolls down the list
            rv.scrollToPosition(p);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            shown = shownRow(rv, text);
        }
        return shown;
    }

    /**
     * Looks only at the children attached now, not at the whole adapter. Matching uses contains,
     * so the first attached row whose title includes the text wins.
     */
    private static View shownRow(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            TextView title = row.findViewById(R.id.txt_title);
            if (title != null && title.getText().toString().contains(text)) {
                return row;
            }
        }
        return null;
    }

    /** Taps a button inside the row that shows text. */
    private static void clickInRow(Activity a, String listId, String text, int buttonId) {
        View row = rowOf(a, listId, text);
        assertNotNull("no row " + text + " in " + listId, row);
        // performClick calls the button's click listener directly and passes over the list's touch
        // handling; touchInRow is the way to go through it.
        row.findViewById(buttonId).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A real touch on a button inside the row that shows text (the list's touch listener sees it first). */
    private static void touchInRow(Activity a, String listId, String text, int buttonId) {
        View row = rowOf(a, listId, text);
        assertNotNull("no row " + text + " in " + listId, row);
        RecyclerView rv = (RecyclerView) view(a, listId);
        View button = row.findViewById(buttonId);
        // The button's own bounds are turned into RecyclerView coordinates, so the tap lands on
        // the button's center as the list sees it.
        android.graphics.Rect r = new android.graphics.Rect(0, 0, button.getWidth(), button.getHeight());
        rv.offsetDescendantRectToMyCoords(button, r);
        long t = android.os.SystemClock.uptimeMillis();
        // A down event and an up event at the same point, 50 ms apart, make a tap. They are sent
        // to the RecyclerView so its item touch listeners see them before the button does.
        android.view.MotionEvent down = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0);
        rv.dispatchTouchEvent(down);
        rv.dispatchTouchEvent(up);
        // The obtained events go back to the MotionEvent pool once they have been dispatched.
        down.recycle();
        up.recycle();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Lists the variant ids of every server voucher whose uid is the user's, in the order the
     * state holds them.
     */
    private static List<String> voucherVariants(State.User u) {
        List<String> out = new ArrayList<>();
        synchronized (server().state()) {
            for (State.Voucher v : server().state().vouchers) {
                if (v.uid.equals(u.uid)) {
                    out.add(v.variantId);
                }
            }
        }
        return out;
    }

    /**
     * Adds an owned voucher straight to the server state, skipping a purchase. Its id comes from
     * st.id(), its serial is "V" plus 12 digits, and its status is left at the class's default.
     */
    private static State.Voucher giveVoucher(State.User u, String variantId) {
        State st = server().state();
        synchronized (st) {
            State.Voucher v = new State.Voucher();
            v.id = st.id();
            v.uid = u.uid;
            v.variantId = variantId;
            v.serialNo = "V" + State.digits(12);
            st.vouchers.add(v);
            return v;
        }
    }

    /**
     * Tab 2 is the user's vouchers and tab 1 the campaigns, as the tests use them; the looper is
     * idled so the tab's page loads.
     */
    private static void showTab(DealsActivity d, int index) {
        TabLayout tabs = (TabLayout) view(d, "tablayout_deals");
        tabs.getTabAt(index).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void buysTwoVouchersFromTheCartWithThePin() {
        State.User u = newUser("Dina Deals");
        DealsActivity d = openDeals(u);

        // Each tap adds one of that voucher to the cart, so the cart then holds one lunch and one
        // nasi lemak.
        clickInRow(d, "recyclerview_voucher_lists", LUNCH, R.id.btn_add_cart);
        clickInRow(d, "recyclerview_voucher_lists", NASI, R.id.btn_add_cart);
        assertTrue(shadowOf(d).clickMenuItem(R.id.action_cart));
        idleUntil("the cart lists both vouchers", () -> screen(d) instanceof CartFragment
                && rowOf(d, "recyclerview", LUNCH) != null && rowOf(d, "recyclerview", NASI) != null);

        click(d, "btn_pay");
        idleUntil("the checkout opens", () -> screen(d) instanceof CheckoutFragment);
        // the screens price a voucher by its value.amount: 10.00 + 6.00
        String total = ((TextView) view(d, "tv_total")).getText().toString().replaceAll("[^0-9.]", "");
        assertEquals("16.00", total);
        RecyclerView rows = (RecyclerView) view(d, "rv_checkout_cart");
        // Each row is scrolled into view first, because findViewHolderForAdapterPosition returns
        // null for a position that is not laid out.
        for (int i = 0; i < 2; i++) {   // valid till the campaign's end
            rows.scrollToPosition(i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            // Each row must show the end date of its campaign from the server's data.
            assertEquals("31 Dec 2030", ((TextView) row.findViewById(R.id.txt_expire_date)).getText().toString());
        }
        click(d, "cl_btn_buy");
        tapRow(d, "account_sel_recycleview", "MPay Wallet");
        SecurityPinActivity pin = follow(d, SecurityPinActivity.class);
        typePin(pin, USER_PIN);
        // The purchase needs both the user's PIN and the account row chosen just before; success
        // is read from the dialog's text.
        idleUntil("the purchase is confirmed", () -> dialog() != null
                && dialogText(dialog()).contains("2 voucher(s) added"));

        List<String> mine = voucherVariants(u);
        assertEquals(2, mine.size());
        // Buying one of each must create exactly two vouchers on the server, variant 101 and
        // variant 102.
        assertTrue(mine.contains("101") && mine.contains("102"));
        // A successful purchase leaves the stored cart as an empty JSON array.
        assertEquals("[]", prefs("cartlist"));

        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        HomeActivity home = follow(pin, HomeActivity.class);
        tapRow(home, "rv_wallet_services", "Deals");
        DealsActivity again = follow(home, DealsActivity.class);
        showTab(again, 2);
        idleUntil("my vouchers list both", () -> rowOf(again, "recyclerview_voucher_history", LUNCH) != null
                && rowOf(again, "recyclerview_voucher_history", NASI) != null);
        // the wallet is charged the total the checkout showed
        assertEquals(new BigDecimal("100.00").subtract(new BigDecimal(total)), AppDriver.walletBalance(u));
    }

    @Test
    public void redeemsAVoucherAsAQrWithACountdown() {
        State.User u = newUser("Rita Redeem");
        // The voucher is given on the server before the deals screen opens, so the my-vouchers tab
        // lists it on its first load.
        State.Voucher mine = giveVoucher(u, "102");
        DealsActivity d = openDeals(u);
        showTab(d, 2);

        tapRow(d, "recyclerview_voucher_history", NASI);
        // find may return null until the detail screen is built, hence the null check before
        // isShown.
        idleUntil("the voucher detail offers redeem", () -> find(d, "btn_redeem") != null && find(d, "btn_redeem").isShown());
        click(d, "btn_redeem");
        idleUntil("the QR is shown", () -> screen(d) instanceof VoucherResultFragment
                && ((ImageView) view(d, "img_voucher_qr")).getDrawable() != null
                && ((TextView) view(d, "txt_voucher_name")).getText().toString().contains(NASI));
        assertTrue(((ImageView) view(d, "img_voucher_qr")).getDrawable() instanceof BitmapDrawable);
        // The timer must first show 60. After 1200 ms of idling it must show 59 or 58, which
        // proves it counts down rather than only being drawn.
        idleUntil("the countdown starts at 60 s", () -> ((TextView) view(d, "tvCountTimer")).getText().toString().contains("60"));
        idleFor(1200);
        String later = ((TextView) view(d, "tvCountTimer")).getText().toString();
        assertTrue("the countdown runs: " + later, later.contains("59") || later.contains("58"));
        // Redeeming must create a server token for this user whose serials value is exactly this
        // voucher's serial.
        synchronized (server().state()) {
            assertTrue(server().state().voucherTokens.values().stream()
                    .anyMatch(t -> t.get("serials").equals(mine.serialNo) && t.get("uid").equals(u.uid)));
        }
    }

    /** A voucher combined with the balance: account and PIN, then one QR the merchant's till redeems and charges. */
    @Test
    public void redeemsAVoucherCombinedWithTheBalance() {
        State.User u = newUser("Cora Combined");
        State.Voucher mine = giveVoucher(u, "101");
        DealsActivity d = openDeals(u);
        showTab(d, 2);

        tapRow(d, "recyclerview_voucher_history", LUNCH);
        idleUntil("the voucher detail offers redeem", () -> find(d, "btn_redeem") != null && find(d, "btn_redeem").isShown());
        click(d, "btn_redeem");
        tapRow(d, "account_sel_recycleview", "MPay Wallet");
        typePin(d, USER_PIN);
        idleUntil("the combined QR is shown", () -> screen(d) instanceof VoucherResultFragment
                && ((ImageView) view(d, "img_voucher_qr")).getDrawable() instanceof BitmapDrawable);
        // qrText decodes the QR image back to its text. That text must begin with the literal
        // prefix checked below and carry the voucher amount of 10.00.
        String qr = AppDriver.qrText((ImageView) view(d, "img_voucher_qr"));
        assertTrue(qr, qr.startsWith("00008;") && qr.contains("voucher_amount~10.00"));

        // the merchant's till takes the voucher, and the rest of the bill from the balance
        Matcher voucher = Pattern.compile(";TK;(\\d+);03").matcher(qr);
        // Captures lazily up to the first ";" that is followed by another voucher_ field, or by an
        // optional space and the end of the text. For
        // "...mpay_balance_token~abc;voucher_amount~10.00" it captures abc.
        Matcher balance = Pattern.compile("mpay_balance_token~(.*?);(voucher_\\w+~| ?$)").matcher(qr);
        assertTrue(qr, voucher.find() && balance.find());
        // The voucher is redeemed first; then the till charges the 4.50 bill against the balance
        // token, URL-encoded because the token may hold reserved characters.
        AppDriver.http("POST", WalletServer.BASE + "test/voucher_redeem", "token=" + voucher.group(1));
        String[] paid = AppDriver.http("POST", WalletServer.BASE + "test/merchant_scan",
                "amount=4.50&merchant=Kopi+Corner&token=" + URLEncoder.encode(balance.group(1), StandardCharsets.UTF_8));
        assertEquals(paid[2], "200", paid[0]);
        synchronized (server().state()) {
            // After the till's calls, the voucher's server status must be "2".
            assertEquals("2", mine.status);
        }
        // Only the 4.50 bill comes off the balance: 100.00 - 4.50 = 95.50. The voucher's 10.00 is
        // not charged to the wallet.
        assertEquals(new BigDecimal("95.50"), AppDriver.walletBalance(u));
    }

    /** My vouchers: a row that showed "Expired", reused by the list for a status "3" voucher, shows that voucher's label. */
    @Test
    public void aReusedRowShowsItsOwnVouchersLabel() {
        State.User u = newUser("Vera Labels");
        State.Voucher used = giveVoucher(u, "102");
        State.Voucher spa = giveVoucher(u, "202");
        State st = server().state();
        Object end;
        synchronized (st) {
            used.status = "3";
            spa.status = "2";
            // Campaign 2's end date is moved into the past so its voucher shows as expired. put
            // returns the old value, and that value is kept in end so the finally block can put it
            // back even when an assertion fails.
            end = st.find("campaigns", "id", "2").put("endDate", "2020-01-01 00:00:00");
        }
        try {
            DealsActivity d = openDeals(u);
            showTab(d, 2);
            idleUntil("my vouchers are listed", () -> rowOf(d, "recyclerview_voucher_history", "Spa RM50") != null);
            VoucherHistoryFragment history = null;
            // Goes through the current screen's child fragments and keeps the last
            // VoucherHistoryFragment found.
            for (androidx.fragment.app.Fragment f : screen(d).getChildFragmentManager().getFragments()) {
                if (f instanceof VoucherHistoryFragment) {
                    history = (VoucherHistoryFragment) f;
                }
            }
            View row = rowOf(d, "recyclerview_voucher_history", "Spa RM50");
            TextView label = row.findViewById(R.id.txt_voucher_status);
            assertEquals(d.getString(R.string.expired), label.getText().toString());
            // Two vouchers are listed, so the nasi lemak is at adapter position 0 or 1; its
            // position is read from the adapter's own list rather than assumed.
            int nasi = history.voucherAdapter.vouchers.get(0).getName().equals(NASI) ? 0 : 1;

            // the list binds the same row to the other voucher, as on a scroll
            history.voucherAdapter.onBindViewHolder((VoucherHistoryFragment.VoucherAdapter.VoucherViewHolder)
                    history.recyclerView.getChildViewHolder(row), nasi);

            assertEquals(d.getString(R.string.servicesA_txt_redeemed), label.getText().toString());
        } finally {
            synchronized (st) {
                // Puts back the campaign end date taken at the start of the test.
                st.find("campaigns", "id", "2").put("endDate", end);
            }
        }
    }

    @Test
    public void buyNowOnAnEmptyCartPutsThatVoucherInTheCart() {
        State.User u = newUser("Bella Buynow");
        DealsActivity d = openDeals(u);

        // Buy now is tapped with a real touch because the list's touch listener handles that
        // button, and performClick would pass over it.
        touchInRow(d, "recyclerview_voucher_lists", NASI, R.id.btn_buy_now);
        idleUntil("the cart shows the voucher", () -> screen(d) instanceof CartFragment
                && rowOf(d, "recyclerview", NASI) != null);
        // Only the tapped voucher may be in the cart; the lunch set was never added.
        assertEquals(null, rowOf(d, "recyclerview", LUNCH));
        click(d, "btn_pay");
        idleUntil("the checkout opens", () -> screen(d) instanceof CheckoutFragment);
        assertEquals("6.00", ((TextView) view(d, "tv_total")).getText().toString().replaceAll("[^0-9.]", ""));
        synchronized (server().state()) {
            // The reservation id the app keeps in SessionStore must point to a server reservation
            // whose first item is variant 102 with quantity 1.
            String reserve = app.session.SessionStore.data.get("reserve_id");
            assertEquals("102", server().state().reservations.get(reserve).get(0).get("variant"));
            assertEquals("1", server().state().reservations.get(reserve).get(0).get("quantity"));
        }
    }

    @Test
    public void searchesMarksAFavouriteForTheWishListAndListsACampaignsVouchers() {
        State.User u = newUser("Fiona Favourite");
        DealsActivity d = openDeals(u);

        ((android.widget.SearchView) view(d, "search_view")).setQuery("nasi", true);
        idleUntil("the search finds only the nasi lemak", () -> rowOf(d, "recyclerview_voucher_lists", NASI) != null
                && ((RecyclerView) view(d, "recyclerview_voucher_lists")).getAdapter().getItemCount() == 1);
        clickInRow(d, "recyclerview_voucher_lists", NASI, R.id.imgbtn_favorite);
        // The favourites preference is a JSON list of quoted variant ids. After one tap it must
        // hold 102 and not 101.
        assertTrue(prefs("favlist").contains("\"102\"") && !prefs("favlist").contains("\"101\""));
        assertTrue(shadowOf(d).clickMenuItem(R.id.action_wish_list));
        idleUntil("the wish list shows it", () -> screen(d) instanceof FavoriteVoucherFragment
                && rowOf(d, "recyclerview", NASI) != null);
        assertEquals(1, ((RecyclerView) view(d, "recyclerview")).getAdapter().getItemCount());

        // Back leaves the wish list; tab 1 then lists the campaigns.
        pressBack(d);
        showTab(d, 1);
        tapRow(d, "recyclerview_voucher_deals", "Year End Sale");
        idleUntil("the campaign lists its vouchers", () -> screen(d) instanceof VoucherListFragment
                && rowOf(d, "recyclerview_voucher_lists", "Fashion RM20 Off") != null
                && rowOf(d, "recyclerview_voucher_lists", "Spa RM50") != null);
        // the campaign's promo banner, then its two vouchers only
        assertEquals(3, ((RecyclerView) view(d, "recyclerview_voucher_lists")).getAdapter().getItemCount());
    }

    @Test
    public void showsAPartnerVouchersBarcodeAndRedeemsTwoVouchersWithOneQr() {
        State.User u = newUser("Bob Barcode");
        State.Voucher lunch = giveVoucher(u, "101");
        State.Voucher nasi = giveVoucher(u, "102");
        State.Voucher bus = giveVoucher(u, "301");
        synchronized (server().state()) {
            // The serial is replaced with 12 digits and no "V" prefix, so this voucher's redeem
            // path shows a barcode instead of a QR.
            bus.serialNo = State.digits(12);   // a partner serial is an EAN-13 number
        }
        DealsActivity d = openDeals(u);
        showTab(d, 2);

        tapRow(d, "recyclerview_voucher_history", "Bus Ticket RM25");
        idleUntil("the voucher detail offers redeem", () -> find(d, "btn_redeem") != null && find(d, "btn_redeem").isShown());
        click(d, "btn_redeem");
        // Redeem first asks for confirmation; the positive button accepts it.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil("the barcode is shown", () -> screen(d) instanceof VoucherBarcodeFragment
                && ((ImageView) view(d, "img_voucher_qr")).getDrawable() instanceof BitmapDrawable);
        // The text under the barcode must be the serial itself, and the server marks the voucher
        // with status "2" at once.
        assertEquals(bus.serialNo, ((TextView) view(d, "tv_barcode")).getText().toString());
        synchronized (server().state()) {
            assertEquals("2", bus.status);
        }

        // Two backs leave the barcode screen and then the voucher's detail, returning to the deals
        // tabs.
        pressBack(d);
        pressBack(d);
        showTab(d, 2);
        // A long press on the lunch row starts multi-select, and the tap that follows on the nasi
        // lemak row adds that row to the selection.
        longPressRow(d, "recyclerview_voucher_history", LUNCH);
        assertNotNull(rowOf(d, "recyclerview_voucher_history", NASI));
        tapRow(d, "recyclerview_voucher_history", NASI);
        androidx.appcompat.view.ActionMode mode = null;
        for (androidx.fragment.app.Fragment f : screen(d).getChildFragmentManager().getFragments()) {
            if (f instanceof VoucherHistoryFragment) {
                mode = ((VoucherHistoryFragment) f).actionMode;
            }
        }
        assertNotNull("multi-select is on", mode);
        // Runs the redeem action from the action mode's menu, as if it had been tapped in the bar.
        assertTrue(mode.getMenu().performIdentifierAction(R.id.action_redeem, 0));
        idleUntil("one QR for both is shown", () -> screen(d) instanceof VoucherResultFragment
                && ((ImageView) view(d, "img_voucher_qr")).getDrawable() instanceof BitmapDrawable);
        synchronized (server().state()) {
            // A single server token for this user must hold both serials, which shows the two
            // vouchers share one QR.
            assertTrue(server().state().voucherTokens.values().stream().anyMatch(t -> t.get("uid").equals(u.uid)
                    && t.get("serials").contains(lunch.serialNo) && t.get("serials").contains(nasi.serialNo)));
        }
    }

    /** Minus on a voucher held once takes it out of the cart, so the checkout charges only the rest. */
    @Test
    public void minusOnASingleVoucherTakesItOutOfTheCart() {
        State.User u = newUser("Mona Minus");
        DealsActivity d = openDeals(u);
        clickInRow(d, "recyclerview_voucher_lists", LUNCH, R.id.btn_add_cart);
        clickInRow(d, "recyclerview_voucher_lists", NASI, R.id.btn_add_cart);
        assertTrue(shadowOf(d).clickMenuItem(R.id.action_cart));
        idleUntil("the cart lists both vouchers", () -> screen(d) instanceof CartFragment
                && rowOf(d, "recyclerview", LUNCH) != null && rowOf(d, "recyclerview", NASI) != null);

        // Minus on a quantity of one removes the row, and the lunch set is absent afterward.
        clickInRow(d, "recyclerview", LUNCH, R.id.btn_minus);
        assertEquals(null, rowOf(d, "recyclerview", LUNCH));
        click(d, "btn_pay");
        idleUntil("the checkout opens", () -> screen(d) instanceof CheckoutFragment);
        // Only the nasi lemak at 6.00 is left to charge.
        assertEquals("6.00", ((TextView) view(d, "tv_total")).getText().toString().replaceAll("[^0-9.]", ""));
    }

    /** Back from a voucher's detail, the chosen category's vouchers are still the ones listed. */
    @Test
    public void aChosenCategoryStaysListedAfterAVoucherIsViewed() {
        State.User u = newUser("Cathy Category");
        DealsActivity d = openDeals(u);
        // Choosing the category must narrow the list to one voucher.
        tapRow(d, "recyclerview_category", "Shopping");
        idleUntil("only the shopping voucher is listed", () -> rowOf(d, "recyclerview_voucher_lists", "Fashion RM20 Off") != null
                && ((RecyclerView) view(d, "recyclerview_voucher_lists")).getAdapter().getItemCount() == 1);
        tapRow(d, "recyclerview_voucher_lists", "Fashion RM20 Off");
        idleUntil("the voucher detail opens", () -> screen(d) instanceof VoucherDetailFragment);

        pressBack(d);
        settle();
        // After back from the detail, the list must still hold only the shopping voucher and not
        // the full unfiltered list.
        assertNotNull(rowOf(d, "recyclerview_voucher_lists", "Fashion RM20 Off"));
        assertEquals(1, ((RecyclerView) view(d, "recyclerview_voucher_lists")).getAdapter().getItemCount());
    }

    @Test
    public void aWrongPinBuysNothing() {
        State.User u = newUser("Wanda Wrongpin");
        DealsActivity d = openDeals(u);
        clickInRow(d, "recyclerview_voucher_lists", LUNCH, R.id.btn_add_cart);
        assertTrue(shadowOf(d).clickMenuItem(R.id.action_cart));
        idleUntil("the cart lists the voucher", () -> rowOf(d, "recyclerview", LUNCH) != null);
        click(d, "btn_pay");
        idleUntil("the checkout opens", () -> screen(d) instanceof CheckoutFragment);
        click(d, "cl_btn_buy");
        tapRow(d, "account_sel_recycleview", "MPay Wallet");
        SecurityPinActivity pin = follow(d, SecurityPinActivity.class);
        // A PIN the server refuses; the checks that follow show that a refused PIN changes
        // nothing.
        typePin(pin, "654321");

        idleUntil("the PIN is refused", () -> dialog() != null && dialogText(dialog()).contains("Invalid Security PIN"));
        // A refused PIN must leave the balance at 100.00 and create no vouchers. The cart must
        // still hold variant 101, since it is cleared only after a successful purchase.
        assertEquals(new BigDecimal("100.00"), AppDriver.walletBalance(u));
        assertTrue(voucherVariants(u).isEmpty());
        assertTrue(prefs("cartlist").contains("101"));
    }
}
