/*
 * Drives the wallet's transaction-history screen end to end under Robolectric against the stub
 * wallet server. Each test calls openHistory, which seeds two transfers and one payment into the
 * server state, logs in, and opens the history from the first wallet card's dialog. The test then
 * checks the rows, the in and out totals, the spending pie, the cash-in and cash-out tabs, or the
 * filter request. The user field is shared state: openHistory sets it and the tests read it. The
 * device is reset before each test and the app is closed after it.
 */
package app.transaction.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.github.mikephil.charting.data.PieDataSet;

import com.google.android.material.tabs.TabLayout;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import mpay.apps.mpaywallet.AppDriver;
import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.TransactionHistoryActivity;
import stub.server.State;

/** Job H11: the history of the wallet account, opened from the account card on the wallet home. */
// a phone of 411 x 891 dp: with the spending pie shown, the default 470 dp high screen leaves the list no room
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @After
    public void closeTheApp() {
        AppDriver.closeApp();
    }

    /**
     * Set only by openHistory, so a test must call openHistory before it reads this field.
     */
    private State.User user;

    @Before
    public void freshDevice() {
        AppDriver.resetDevice();
    }

    /**
     * Alice sent Bob 30.00, paid 10.00 for groceries and got 7.00 from Bob; then opens her history
     * from her wallet's card, a closed-loop one that offers the history only.
     */
    private TransactionHistoryActivity openHistory(String name) {
        user = AppDriver.newUser(name);
        State.User bob = AppDriver.newUser("Bob Payee");
        State st = AppDriver.server().state();
        // The seeding runs while holding the state object's monitor, the same lock the tests take
        // whenever they read that state.
        synchronized (st) {
            // Money out is 30.00 here plus 10.00 at the next line, 40.00 in all, and money in is
            // the 7.00 two lines down; these are the MYR 40.00 and MYR 7.00 totals checked later.
            st.transfer(st.wallet(user), st.wallet(bob), new BigDecimal("30.00"), "Transfer to Bob Payee", "Transfer from " + name, "Fund Transfer");
            st.pay(st.wallet(user), new BigDecimal("10.00"), "Grocery Mart", "Grocery");
            st.transfer(st.wallet(bob), st.wallet(user), new BigDecimal("7.00"), "Transfer to " + name, "Transfer from Bob Payee", "Fund Transfer");
            // With closeLoop set to "1", the card's dialog must offer no top-up entry; the
            // assertion right after login checks this.
            st.wallet(user).closeLoop = "1";
        }
        HomeActivity home = AppDriver.login(user);
        // Position 0 is the user's first wallet card; tapping it opens the dialog whose history
        // entry is tapped next.
        AppDriver.tapPosition(home, "rv_wallet_items", 0);
        assertFalse(AppDriver.dialogText(AppDriver.anyDialog()).contains(home.getString(R.string.btn_card_topup)));
        AppDriver.tapDialogText(home.getString(R.string.btn_card_history));
        TransactionHistoryActivity history = AppDriver.follow(home, TransactionHistoryActivity.class);
        AppDriver.until(history, TransactionHistoryFragment.class);
        // Settles once the fragment is up, so its first history request has been answered before
        // the history activity is returned.
        AppDriver.settle();
        return history;
    }

    /**
     * Selects tab i (0 all, 1 cash in, 2 cash out, as the tests use them) and settles so that
     * page's load can run.
     */
    private static void selectTab(TransactionHistoryActivity h, int i) {
        ((TabLayout) AppDriver.view(h, "tabLayout")).getTabAt(i).select();
        AppDriver.settle();
    }

    /** H11: all rows of the earlier transfers, the spending pie and this month's totals. */
    @Test
    public void allTabShowsRowsPieAndTotals() {
        TransactionHistoryActivity h = openHistory("Alice History");
        String account;
        synchronized (AppDriver.server().state()) {
            account = AppDriver.server().state().wallet(user).accountNo;
        }
        assertEquals(account, ((TextView) AppDriver.view(h, "txt_account_no")).getText().toString());

        AppDriver.idleUntil("the rows show", () -> AppDriver.showsText(h, "Grocery Mart"));
        assertTrue(AppDriver.showsText(h, "Transfer to Bob Payee"));
        assertTrue(AppDriver.showsText(h, "Transfer from Bob Payee"));
        assertEquals("MYR 7.00", ((TextView) AppDriver.view(h, "tv_ttl_spendin")).getText().toString());
        assertEquals("MYR 40.00", ((TextView) AppDriver.view(h, "tv_ttl_spendout")).getText().toString());

        // The pie has one slice per category of money out. Fund Transfer is 30.00 of 40.00, which
        // is 75, and Grocery is 10.00 of 40.00, which is 25; the tolerance is 0.01.
        PieDataSet slices = (PieDataSet) h.mChart.getData().getDataSet();
        assertEquals(2, slices.getEntryCount());
        assertEquals("Fund Transfer", slices.getEntryForIndex(0).getLabel());
        assertEquals(75f, slices.getEntryForIndex(0).getValue(), 0.01f);
        assertEquals("Grocery", slices.getEntryForIndex(1).getLabel());
        assertEquals(25f, slices.getEntryForIndex(1).getValue(), 0.01f);
    }

    /** The texts the tab's page shows. */
    private static String page(TransactionHistoryActivity h, int tab) {
        // Reads only the fragment that the pager adapter holds for that tab, so text on another
        // tab's page cannot satisfy a check.
        TransactionHistoryFragment f = (TransactionHistoryFragment) AppDriver.screen(h);
        StringBuilder sb = new StringBuilder();
        texts(f.pagerAdapter.getItem(tab).requireView(), sb);
        return sb.toString();
    }

    /**
     * Walks the view tree depth first and adds each TextView's text followed by a newline. A view
     * that is not VISIBLE is skipped with its whole subtree, so a hidden empty-list message does
     * not match.
     */
    private static void texts(android.view.View v, StringBuilder sb) {
        if (v.getVisibility() != android.view.View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                texts(((android.view.ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** H11: the Cash In tab lists only money received, the Cash Out tab only money spent. */
    @Test
    public void cashInAndCashOutTabs() {
        TransactionHistoryActivity h = openHistory("Cara Cash");

        selectTab(h, 1);
        AppDriver.idleUntil("the cash-in row shows", () -> page(h, 1).contains("Transfer from Bob Payee"));
        // The page text is passed as the failure message, so a failing run shows what the tab
        // held.
        assertFalse(page(h, 1), page(h, 1).contains("Grocery Mart"));

        selectTab(h, 2);
        AppDriver.idleUntil("the cash-out rows show", () -> page(h, 2).contains("Grocery Mart"));
        assertTrue(page(h, 2).contains("Transfer to Bob Payee"));
        assertFalse(page(h, 2), page(h, 2).contains("Transfer from Bob Payee"));
    }

    /** H11: the filter (from date today, search "Grocery") is sent with the request and narrows the rows. */
    @Test
    public void filterBySearchAndDate() {
        TransactionHistoryActivity h = openHistory("Fiona Filter");
        AppDriver.idleUntil("the rows show", () -> AppDriver.showsText(h, "Grocery Mart"));

        // The first click on btn_filter opens the filter inputs; the click after they are set
        // applies them.
        AppDriver.click(h, "btn_filter");
        AppDriver.click(h, "filter_from");
        TransactionHistoryFragment f = (TransactionHistoryFragment) AppDriver.screen(h);
        // The fragment keeps the date picker it opened in datePicker. The test sets that picker to
        // today and presses OK instead of driving the dialog's widgets.
        DatePickerDialog picker = f.datePicker;
        Calendar today = Calendar.getInstance();
        picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.type(h, "filter_search", "Grocery");
        AppDriver.click(h, "btn_filter");
        AppDriver.settle();

        // Takes the parameters of the last call the app made to the history endpoint, so this
        // checks what was sent and not only what the screen shows.
        Map<String, String> sent = AppDriver.server().lastRequest("api/get_trx_history_auth");
        // The from date must be sent as today's date, formatted as two-digit day, month and
        // four-digit year in the default locale.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()), sent.get("from_date"));
        assertEquals("Grocery", sent.get("search"));
        // Waits until the transfer row leaves tab 0; the grocery row must still be there
        // afterward.
        AppDriver.idleUntil("only the grocery row shows", () -> !page(h, 0).contains("Transfer to Bob Payee"));
        assertTrue(page(h, 0).contains("Grocery Mart"));
    }

    /** A filter that finds nothing, then one that finds a row: the row shows again. */
    @Test
    public void rowsShowAgainAfterAnEmptyFilter() {
        TransactionHistoryActivity h = openHistory("Gina Again");
        AppDriver.idleUntil("the rows show", () -> AppDriver.showsText(h, "Grocery Mart"));
        // The app's own no-history text, looked up from resources so the check follows that
        // string.
        String none = h.getString(R.string.home_txt_no_transaction_history);

        AppDriver.click(h, "btn_filter");
        AppDriver.type(h, "filter_search", "Nothing like this");
        AppDriver.click(h, "btn_filter");
        // The empty result must show this text inside the page, not only clear the rows.
        AppDriver.idleUntil("the no-history text shows", () -> page(h, 0).contains(none));

        AppDriver.click(h, "btn_filter");
        AppDriver.type(h, "filter_search", "Grocery");
        AppDriver.click(h, "btn_filter");
        AppDriver.idleUntil("the grocery row shows again", () -> page(h, 0).contains("Grocery Mart"));
        // After a filter that matches, the no-history text must be gone again, not shown beside
        // the row.
        assertFalse(page(h, 0).contains(none));
    }
}
