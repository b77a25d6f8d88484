/*
 * Drives the home screen's tabs and menus under Robolectric against the stub server. It covers the
 * cards tab totals and each card action, bank card pay, edit, add and remove, the ATM link, the
 * account tab settings and language switch, the profile address, occupation and photo updates, the
 * contact page, and the investment overview and notes. It also covers the old home screen with its
 * loan pages, a loan repayment, and the repayment amount cap. Server data is seeded under the
 * state lock before login, and assertions afterwards read the same user objects the server
 * changed. The helpers check the single intent a tap started, find views inside a fragment by id
 * name, wait for the next activity's fragment, seed a loan and build the old home activity
 * directly.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.SecurityPinFragment;
import app.fundtransfer.FundTransferConfirmFragment;
import app.session.SessionStore;
import app.ui.payment.JompayRepaymentFragment;
import app.ui.payment.QuickreditPaymentFragment;
import app.ui.payment.RepaymentScheduleFragment;
import app.ui.payment.TopUpOptionFragment;
import mpay.apps.mpaywallet.AppDriver;
import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.EditOtherCardSelectionActivity;
import mpay.apps.mpaywallet.activities.EnrolCardActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.HomeActivityOld;
import mpay.apps.mpaywallet.activities.HomeMenuActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import mpay.apps.mpaywallet.activities.TopUpActivity;
import stub.server.State;

/** Jobs H2-H5, H7-H9: the cards and account tabs, profile, contact, investment, card detail, old home. */
@RunWith(RobolectricTestRunner.class)
public class AccountTabTest {

    /**
     * Runs after every test, so the next test starts without the screens this one left open.
     */
    @After
    public void closeTheApp() {
        AppDriver.closeApp();
    }

    /**
     * Runs before every test, so each test begins from a reset device.
     */
    @Before
    public void freshDevice() {
        AppDriver.resetDevice();
    }

    /**
     * Fails unless exactly one intent was started from the activity, and puts the whole list in
     * the message so a failure shows what was started; returns that one intent.
     */
    private static Intent onlyStarted(Activity from) {
        List<Intent> s = AppDriver.started(from);
        assertEquals(s.toString(), 1, s.size());
        return s.get(0);
    }

    /**
     * getShortClassName can begin with a dot when the class is inside the app package, so callers
     * check it with endsWith rather than equals.
     */
    private static String startedClass(Activity from) {
        return onlyStarted(from).getComponent().getShortClassName();
    }

    /**
     * Resolves the id name to a resource id at run time in the fragment's package and searches
     * only that fragment's view; a missing view fails with the id name and the fragment's class
     * name.
     */
    private static View inFragment(Fragment f, String idName) {
        int id = f.getResources().getIdentifier(idName, "id", f.requireContext().getPackageName());
        View v = f.requireView().findViewById(id);
        assertTrue("no R.id." + idName + " in " + f.getClass().getSimpleName(), v != null);
        return v;
    }

    /**
     * Takes the activity started from from as next, then waits until it shows screen.
     */
    private static void opens(Activity from, Class<? extends androidx.fragment.app.FragmentActivity> next,
            Class<? extends Fragment> screen) {
        AppDriver.until(AppDriver.follow(from, next), screen);
    }

    /** H2: the cards tab shows the MasterCard total and its recent rows; its card dialog opens history; a bank card is removed with the PIN. */
    @Test
    public void cardsTabShowsCardsAndTheirActions() {
        State.User u = AppDriver.newUser("Carl Cards");
        State st = AppDriver.server().state();
        String bankCardId;
        synchronized (st) {
            // The MasterCard starts at 50.00 and the 4.50 payment below leaves it at 45.50; that
            // payment also gives the recent list the Cafe Latte row.
            State.Account mc = st.newAccount(u, "2", "MPay MasterCard", "11", "MPay Prepaid MasterCard", "535501");
            mc.balance = new BigDecimal("50.00");
            mc.expDate = "12/29";
            st.pay(mc, new BigDecimal("4.50"), "Cafe Latte", "Food");
            State.Account bank = st.newAccount(u, "3", "Bank Card", "8", "Visa", "411111");
            bank.card.put("bank_id", "2");
            bank.card.put("bank_name", "Test Bank");
            bank.card.put("card_type_id", "2");
            bank.card.put("bank_card_type", "Visa");
            bank.card.put("remark", "My Visa");
            // The bank card's id is kept so that the removal below can be checked against what
            // SessionStore holds.
            bankCardId = bank.accountId;
        }
        HomeActivity home = AppDriver.login(u);

        AppDriver.tab(home, "cards_fragment");
        HomeFragment cards = home.cardsFragment;
        assertEquals("RM45.50", ((TextView) inFragment(cards, "total_amount_mpay_mc")).getText().toString());
        // The first page of the cards pager holds the wallet card whose view is clicked below.
        Fragment wallet = cards.pagerAdapter.getItem(0);
        // The recent rows arrive after the tab shows, so the test waits for them instead of
        // asserting at once.
        AppDriver.idleUntil("the recent row shows", () -> AppDriver.showsText(home, "Cafe Latte"));

        // Clicking the card opens a dialog, whose history entry is tapped by its string resource
        // text.
        inFragment(wallet, "cl_account").performClick();
        AppDriver.tapDialogText(home.getString(R.string.btn_card_history));
        assertTrue(startedClass(home).endsWith(".TransactionHistoryActivity"));
        assertEquals("transaction_history", AppDriver.from());

        ((TabLayout) inFragment(cards, "tabLayout")).getTabAt(1).select();
        AppDriver.settle();
        Fragment bankTab = cards.pagerAdapter.getItem(1);
        inFragment(bankTab, "btn_remove").performClick();
        // The positive button of the removal dialog goes on to the PIN screen; from names the
        // action and SessionStore carries the card's accountId for it.
        AppDriver.pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(startedClass(home).endsWith(".SecurityPinActivity"));
        assertEquals("delete_bank_card", AppDriver.from());
        assertEquals(bankCardId, SessionStore.data.get("accountId"));
    }

    /** H2, H3: the card dialog's change PIN and top-up, a bank card's pay, edit and add, the ATM page. */
    @Test
    public void cardActionsAndAtmPage() {
        State.User u = AppDriver.newUser("Tina Topup");
        State st = AppDriver.server().state();
        synchronized (st) {
            st.newAccount(u, "2", "MPay MasterCard", "11", "MPay Prepaid MasterCard", "535501");
            State.Account bank = st.newAccount(u, "3", "Bank Card", "8", "Visa", "411111");
            bank.card.put("bank_id", "2");
            bank.card.put("bank_name", "Test Bank");
        }
        HomeActivity home = AppDriver.login(u);
        AppDriver.tab(home, "cards_fragment");
        HomeFragment cards = home.cardsFragment;
        View card = inFragment(cards.pagerAdapter.getItem(0), "cl_account");

        // Each dialog action starts an activity, and opens checks that the activity shows the
        // fragment expected for it.
        card.performClick();
        AppDriver.tapDialogText(home.getString(R.string.btn_card_change_pin));
        assertEquals("changeCardPin", AppDriver.from());
        opens(home, SecurityPinActivity.class, SecurityPinFragment.class);
        // The card is clicked again to bring back its dialog for the next action.
        card.performClick();
        AppDriver.tapDialogText(home.getString(R.string.btn_card_topup));
        opens(home, TopUpActivity.class, app.topup2.TopUpFragment.class);

        ((TabLayout) inFragment(cards, "tabLayout")).getTabAt(1).select();
        AppDriver.settle();
        Fragment bankTab = cards.pagerAdapter.getItem(1);
        // Bank card pay, edit and add each record their own from value before their activity is
        // checked.
        inFragment(bankTab, "btn_pay").performClick();
        assertEquals("ScanQRPay", AppDriver.from());
        opens(home, SecurityPinActivity.class, SecurityPinFragment.class);
        inFragment(bankTab, "btn_edit").performClick();
        assertEquals("edit_thirdpartycard", AppDriver.from());
        opens(home, EditOtherCardSelectionActivity.class, app.card.ui.CardSkinSelectionFragment.class);
        androidx.viewpager2.widget.ViewPager2 pager = (androidx.viewpager2.widget.ViewPager2) inFragment(bankTab, "vp_mpay_cards");
        // Jumping straight to page 1 without scrolling shows the add-card entry after the bank
        // card.
        pager.setCurrentItem(1, false);
        AppDriver.settle();
        ((androidx.recyclerview.widget.RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.cl_add_account).performClick();
        assertEquals("EnrolOtherCard", AppDriver.from());
        opens(home, EnrolCardActivity.class, app.card.ui.EnrolOtherCardFragment.class);

        AppDriver.tab(home, "account_fragment");
        AppDriver.tapRow(home, "recyclerview_menu", "ATM Nearby");
        // The ATM entry opens an intent whose data begins with the api_domain string followed by
        // the ATM page path.
        assertTrue(onlyStarted(home).getDataString().startsWith(home.getString(R.string.api_domain) + "general/atm.html"));
    }

    /** H3: the account tab shows the user; settings open the PIN change and About; Malay, then Chinese, is chosen and shown. */
    @Test
    public void accountTabMenuSettingsAndLanguage() {
        State.User u = AppDriver.newUser("Ahmad Account");
        HomeActivity home = AppDriver.login(u);
        AppDriver.tab(home, "account_fragment");
        assertTrue(AppDriver.showsText(home, "Ahmad Account"));
        // RM100.00 is the new user's wallet balance, shown on the account tab.
        assertTrue(AppDriver.showsText(home, "RM100.00"));

        AppDriver.tapRow(home, "recyclerview_menu_settings", "Change Wallet PIN");
        assertTrue(startedClass(home).endsWith(".SecurityPinActivity"));
        assertEquals("changePin", AppDriver.from());

        AppDriver.tapRow(home, "recyclerview_menu", "About");
        // About opens an intent whose data is exactly the api_domain string.
        assertEquals(home.getString(R.string.api_domain), onlyStarted(home).getDataString());

        AppDriver.tapRow(home, "recyclerview_menu_settings", "Languages");
        HomeMenuActivity menu = AppDriver.follow(home, HomeMenuActivity.class);
        AppDriver.until(menu, ChangeLanguageFragment.class);
        // Choosing a language stores its code under the language preference and starts a new
        // HomeMenuActivity, which follow picks up so the title can be read in that language.
        AppDriver.tapRow(menu, "recyclerview_language", "Malay");
        assertEquals("ms", AppDriver.prefs("language"));
        HomeMenuActivity malay = AppDriver.follow(menu, HomeMenuActivity.class);
        AppDriver.until(malay, ChangeLanguageFragment.class);
        assertTrue(AppDriver.showsText(malay, "Tukar Bahasa"));
        AppDriver.tapRow(malay, "recyclerview_language", "中文");
        assertEquals("zh", AppDriver.prefs("language"));
        HomeMenuActivity chinese = AppDriver.follow(malay, HomeMenuActivity.class);
        AppDriver.until(chinese, ChangeLanguageFragment.class);
        assertTrue(AppDriver.showsText(chinese, "更改语言"));
        // Relaunching from the landing screen checks that the chosen language also reaches a fresh
        // HomeActivity.
        HomeActivity again = AppDriver.follow(AppDriver.openLanding(), HomeActivity.class);
        assertTrue(AppDriver.showsText(again, "扫描")); // a layout's text, in the chosen language
    }

    /** H4: a user without an address is asked for it, sees the profile, changes the photo, fills the address; the server holds it. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void profileViewAndAddressUpdate() {
        State.User u = AppDriver.newUser("Pia Profile");
        synchronized (AppDriver.server().state()) {
            // The blanked address fields make the login prompt for the address; its positive
            // button leads to the profile.
            u.address = "";
            u.city = "";
            u.postcode = "";
        }
        HomeActivity home = AppDriver.login(u);
        AppDriver.pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("profile", AppDriver.from());
        HomeMenuActivity menu = AppDriver.follow(home, HomeMenuActivity.class);
        AppDriver.until(menu, ProfileFragment.class);
        // The profile shows the identity number, mobile number and username from the user record.
        assertTrue(AppDriver.showsText(menu, u.idno));
        assertTrue(AppDriver.showsText(menu, u.mobile));
        assertTrue(AppDriver.showsText(menu, u.username));

        // the avatar changed by a camera photo from the profile screen
        AppDriver.click(menu, "img_profile");
        // The neutral button of the photo dialog opens the list of sources; the short idle lets
        // that list show before its first entry, the camera, is clicked.
        AppDriver.dialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.idleFor(50);
        android.widget.ListView choices = AppDriver.dialog().getListView();
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        // A grey 64 by 64 picture is handed back as the camera result.
        AppDriver.takePhoto(menu, AppDriver.greyPicture(64, 64, 120));
        AppDriver.dialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.settle();
        // The dialog text is the failure message, so a failed upload shows what the app displayed.
        assertTrue(AppDriver.dialogText(AppDriver.dialog()), AppDriver.showsText(menu, "Upload Profile Photo Successful"));
        AppDriver.pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);

        AppDriver.click(menu, "btn_occupation");
        AppDriver.until(menu, ProfileUpdateFragment.class);
        AppDriver.type(menu, "edt_address_1", "12 Jalan Baru");
        AppDriver.type(menu, "edt_address_city", "Shah Alam");
        // State and country are picked from choice lists, not typed.
        AppDriver.type(menu, "edt_address_postcode", "40000");
        AppDriver.touch(menu, "edt_address_nation");
        AppDriver.choose("MALAYSIA");
        AppDriver.touch(menu, "edt_address_state");
        AppDriver.choose("Selangor");
        AppDriver.click(menu, "btn_next");
        AppDriver.settle();

        assertTrue(AppDriver.dialogText(AppDriver.dialog()), AppDriver.showsText(menu, "Update Profile Successful"));
        synchronized (AppDriver.server().state()) {
            assertEquals("12 Jalan Baru", u.address);
            assertEquals("Shah Alam", u.city);
            assertEquals("40000", u.postcode);
            // The server stores the chosen state and country as codes, not as the names chosen on
            // screen.
            assertEquals("12", u.state);
            assertEquals("130", u.country);
        }
    }

    /** H4: a user without an occupation is asked for it and picks job, level and employer; the stored address stays. */
    @Test
    public void occupationOnlyUpdateKeepsTheAddress() {
        State.User u = AppDriver.newUser("Omar Occupation");
        synchronized (AppDriver.server().state()) {
            // A blank occupation makes the login show the occupation prompt checked below.
            u.occupation = "";
        }
        HomeActivity home = AppDriver.login(u);
        assertTrue(AppDriver.dialogText(AppDriver.dialog()), AppDriver.showsText(home, "Please update your occupation."));
        AppDriver.pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        HomeMenuActivity menu = AppDriver.follow(home, HomeMenuActivity.class);
        AppDriver.until(menu, ProfileFragment.class);
        // On the profile screen, this button opens the update form.
        AppDriver.click(menu, "imgbtn_save");
        AppDriver.until(menu, ProfileUpdateFragment.class);
        AppDriver.touch(menu, "edt_job_specialisation");
        AppDriver.choose("Engineering");
        AppDriver.touch(menu, "edt_job_level");
        AppDriver.choose("Executive");
        AppDriver.type(menu, "edt_job_employer", "Bina Sdn Bhd");
        AppDriver.click(menu, "btn_next");
        AppDriver.settle();

        assertTrue(AppDriver.dialogText(AppDriver.dialog()), AppDriver.showsText(menu, "Update Profile Successful"));
        synchronized (AppDriver.server().state()) {
            // The specialisation and the level are stored joined by a hyphen; employer is stored
            // as typed.
            assertEquals("Engineering-Executive", u.occupation);
            assertEquals("Bina Sdn Bhd", u.employer);
            // The address fields keep the values the user had before, since only the occupation
            // was filled in.
            assertEquals("1 Jalan Ujian", u.address);
            assertEquals("Petaling Jaya", u.city);
            assertEquals("12", u.state);
        }
    }

    /** H5: "Contact Us" on the account tab opens the contact page. */
    @Test
    public void contactPage() {
        HomeActivity home = AppDriver.login(AppDriver.newUser("Cory Contact"));
        AppDriver.tab(home, "account_fragment");
        AppDriver.tapRow(home, "recyclerview_menu", "Contact Us");
        HomeMenuActivity menu = AppDriver.follow(home, HomeMenuActivity.class);
        AppDriver.until(menu, ContactFragment.class);
        // The contact page shows the phone number the server supplies.
        assertTrue(AppDriver.showsText(menu, "+15555550100"));
    }

    /** H7: the invest tab shows the overview the server computes from the user's deposits and the server's notes. */
    @Test
    public void investmentOverview() {
        State.User u = AppDriver.newUser("Ivan Invest");
        State st = AppDriver.server().state();
        synchronized (st) {
            // A 50.00 payment tagged Investment gives the server a deposit to count in the
            // overview.
            st.pay(st.wallet(u), new BigDecimal("50.00"), "QuicKash deposit", "Investment");
        }
        HomeActivity home = AppDriver.login(u);
        AppDriver.tab(home, "invest_fragment");
        AppDriver.started(home);
        InvestmentOverviewFragment invest = home.investFragment;
        // The overview loads after the tab shows, so the test waits for its amount before checking
        // the rest.
        AppDriver.idleUntil("the overview shows", () -> AppDriver.showsText(home, "50.50"));
        assertTrue(AppDriver.showsText(home, "Available amount :"));
        com.github.mikephil.charting.data.PieDataSet pie =
                (com.github.mikephil.charting.data.PieDataSet) invest.pieChart.getData().getDataSet();
        // The pie has five slices, and the first holds the 50.5 that the overview shows as 50.50.
        assertEquals(5, pie.getEntryCount());
        assertEquals(50.5f, pie.getEntryForIndex(0).getValue(), 0.001f);
        // the notes list shows the server's notes: 20000 of 50000 repaid, 182 days from start to end
        AppDriver.idleUntil("the server's notes show", () -> AppDriver.showsText(home, "SN2024000101"));
        assertTrue(AppDriver.showsText(home, "40.00%"));
        assertTrue(AppDriver.showsText(home, "182"));
        // The notes adapter holds exactly the one note the server sent.
        assertEquals(1, invest.noteAdapter.getItemCount());
    }

    /** H7 rule: a note repaid by a third (10000 of 30000) shows its rounded percentage, no crash. */
    @Test
    public void investmentNoteRepaidByAThird() {
        State st = AppDriver.server().state();
        Object notes;
        synchronized (st) {
            // Map.put returns the previous notes, which the finally block puts back, so later
            // tests see the server's usual notes again.
            notes = st.data.put("investment_notes", stub.server.Json.a(stub.server.Json.o("amount", "30000",
                    "investment_id", "SN2024000102", "interest_rate", "12.00%", "tenure", "6 Month(s)", "status", "Investment",
                    "trx_type", "A", "remaining_balance", "20000", "start_date", "2024-01-15", "end_date", "2024-07-15 00:00:00")));
        }
        try {
            HomeActivity home = AppDriver.login(AppDriver.newUser("Tessa Third"));
            AppDriver.tab(home, "invest_fragment");
            AppDriver.idleUntil("the note shows", () -> AppDriver.showsText(home, "SN2024000102"));
            // Of 30000, 20000 remains, so 10000 is repaid: 10000 / 30000 is 33.333..., shown
            // rounded as 33.33%.
            assertTrue(AppDriver.showsText(home, "33.33%"));
        } finally {
            synchronized (st) {
                st.data.put("investment_notes", notes);
            }
        }
    }

    private static State.User loanUser(String name) {
        State.User u = AppDriver.newUser(name);
        // The loan map is set under the state lock before login; its values come back on screen as
        // RM 2400.00 and 6.5%, as the repayment recipient, and as the schedule page's URL.
        synchronized (AppDriver.server().state()) {
            Map<String, String> loan = new LinkedHashMap<>();
            loan.put("qkrd_acc_id", "QK" + u.uid);
            loan.put("account_no", "QK12345" + u.uid);
            loan.put("masked_account_no", "QK12****" + u.uid);
            loan.put("loan_outstanding_balance", "2400.00");
            loan.put("installment_interest_rate", "6.5");
            loan.put("due_amount", "200.00");
            loan.put("repayment_schedule_url", "http://127.0.0.1:18089/quickredit/");
            u.loan = loan;
        }
        return u;
    }

    private static HomeActivityOld startOldHome(HomeActivity home) {
        // setup runs the activity through create, start and resume; the tests build the old home
        // this way and do not reach it by navigation.
        return Robolectric.buildActivity(HomeActivityOld.class, new Intent(home, HomeActivityOld.class)).setup().get();
    }

    /** H9: the old home screen, when started, shows the wallet and loan pages from the server. */
    @Test
    public void oldHomeShowsWalletAndLoanPages() {
        State.User u = loanUser("Olga Oldhome");
        HomeActivity home = AppDriver.login(u);
        HomeActivityOld old = startOldHome(home);
        AppDriver.settle();
        AppDriver.idleUntil("the wallet page shows the balance", () -> AppDriver.showsText(old, "100.00"));

        ((ViewPager) AppDriver.view(old, "viewpager_home")).setCurrentItem(3);
        AppDriver.settle();
        AppDriver.idleUntil("the loan page shows", () -> AppDriver.showsText(old, "RM 2400.00"));
        assertTrue(AppDriver.showsText(old, "6.5%"));
    }

    /** H8: the loan's card detail: pay options (JomPAY page), a wallet repayment with the PIN, the schedule page. */
    @Test
    public void loanCardDetailRepaymentAndSchedule() {
        State.User u = loanUser("Quinn Quickredit");
        HomeActivity home = AppDriver.login(u);
        HomeActivityOld old = startOldHome(home);
        AppDriver.settle();
        ((ViewPager) AppDriver.view(old, "viewpager_home")).setCurrentItem(3);
        AppDriver.settle();
        AppDriver.idleUntil("the loan page shows", () -> AppDriver.showsText(old, "RM 2400.00"));
        // The first loan row opens the card detail in a HomeMenuActivity and records homeAccounts
        // as from.
        AppDriver.tapPosition(old, "rv_wallet_items", 0);
        assertEquals("homeAccounts", AppDriver.from());
        HomeMenuActivity detail = AppDriver.follow(old, HomeMenuActivity.class);
        AppDriver.until(detail, CardDetailFragment.class);
        assertTrue(AppDriver.showsText(detail, "RM 2400.00"));

        AppDriver.click(detail, "btn_repayment_schedule");
        AppDriver.until(detail, RepaymentScheduleFragment.class);
        // The schedule page's web view loads the repayment_schedule_url from the loan map.
        assertEquals("http://127.0.0.1:18089/quickredit/",
                org.robolectric.Shadows.shadowOf((android.webkit.WebView) AppDriver.view(detail, "webview")).getLastLoadedUrl());
        // Popping the back stack returns to the card detail without leaving the activity.
        detail.getSupportFragmentManager().popBackStackImmediate();

        AppDriver.until(detail, CardDetailFragment.class);
        AppDriver.click(detail, "btn_quickredit_pay");
        AppDriver.until(detail, TopUpOptionFragment.class);
        // Position 2 in the pay options is the JomPAY page; position 0, used next, leads to
        // account selection.
        AppDriver.tapPosition(detail, "recyclerview", 2);
        AppDriver.until(detail, JompayRepaymentFragment.class);
        detail.getSupportFragmentManager().popBackStackImmediate();

        AppDriver.until(detail, TopUpOptionFragment.class);
        AppDriver.tapPosition(detail, "recyclerview", 0);
        AppDriver.until(detail, AccountSelectionFragment.class);
        AppDriver.tapPosition(detail, "account_sel_recycleview", 0);
        AppDriver.until(detail, QuickreditPaymentFragment.class);
        // The amount field reads typed digits as cents, so 5000 is a 50.00 payment: the loan goes
        // from 2400.00 to 2350.00 and the wallet from 100.00 to 50.00.
        AppDriver.type(detail, "edt_pay_amount", "5000");
        AppDriver.click(detail, "btn_pay");
        AppDriver.until(detail, FundTransferConfirmFragment.class);
        // The recipient shown is the loan's qkrd_acc_id.
        assertEquals("QK" + u.uid, ((TextView) AppDriver.view(detail, "tv_recipient_no_to_result")).getText().toString());
        AppDriver.click(detail, "btn_confirm");
        AppDriver.until(detail, SecurityPinFragment.class);
        AppDriver.typePin(detail, AppDriver.USER_PIN);
        AppDriver.settle();

        synchronized (AppDriver.server().state()) {
            assertEquals("2350.00", u.loan.get("loan_outstanding_balance"));
            assertEquals(new BigDecimal("50.00"), AppDriver.server().state().wallet(u).balance);
        }
    }

    /** H8 rule: a digit typed after 1000.00 that makes 10000.01 is capped at 10,000. */
    @Test
    public void quickreditAmountIsCappedAtTenThousand() {
        HomeActivity home = AppDriver.login(loanUser("Carla Cap"));
        HomeActivityOld old = startOldHome(home);
        AppDriver.settle();
        ((ViewPager) AppDriver.view(old, "viewpager_home")).setCurrentItem(3);
        AppDriver.settle();
        AppDriver.idleUntil("the loan page shows", () -> AppDriver.showsText(old, "RM 2400.00"));
        AppDriver.tapPosition(old, "rv_wallet_items", 0);
        HomeMenuActivity detail = AppDriver.follow(old, HomeMenuActivity.class);
        AppDriver.until(detail, CardDetailFragment.class);
        AppDriver.click(detail, "btn_quickredit_pay");
        AppDriver.until(detail, TopUpOptionFragment.class);
        AppDriver.tapPosition(detail, "recyclerview", 0);
        AppDriver.until(detail, AccountSelectionFragment.class);
        AppDriver.tapPosition(detail, "account_sel_recycleview", 0);
        AppDriver.until(detail, QuickreditPaymentFragment.class);
        // The digits fill from the right as cents, so 100000 reads 1000.00.
        AppDriver.type(detail, "edt_pay_amount", "100000");
        assertEquals("1000.00", ((TextView) AppDriver.view(detail, "edt_pay_amount")).getText().toString());
        // Typing 1000.001 makes 10000.01, which is over the cap, so the field is set to 10000.00
        // and the limit message shows.
        AppDriver.type(detail, "edt_pay_amount", "1000.001");
        assertEquals("10000.00", ((TextView) AppDriver.view(detail, "edt_pay_amount")).getText().toString());
        assertTrue(AppDriver.showsText(detail, "Amount cannot be more than 10,000."));
    }

    /** H3: the avatar is changed with a camera photo, then a picture from the library; the server keeps each upload. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void profilePhotoUpload() {
        State.User u = AppDriver.newUser("Fay Photo");
        HomeActivity home = AppDriver.login(u);
        AppDriver.tab(home, "account_fragment");

        // The loop index is both the list position clicked below and the source used: 0 is the
        // camera, 1 the library.
        for (int choice = 0; choice < 2; choice++) { // Take Photo, then Choose from Library
            synchronized (AppDriver.server().state()) {
                // Blanking the avatar in each round proves that this round's upload set it again.
                u.avatar = "";
            }
            AppDriver.click(home, "img_profile");
            AppDriver.dialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
            AppDriver.idleFor(50);
            android.widget.ListView choices = AppDriver.dialog().getListView();
            assertTrue(AppDriver.dialogText(AppDriver.dialog()), choices != null);
            // In both rounds, the same grey picture is handed back as the result.
            choices.performItemClick(choices.getChildAt(choice), choice, choice);
            AppDriver.takePhoto(home, AppDriver.greyPicture(64, 64, 120));
            AppDriver.dialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
            AppDriver.settle();

            assertTrue(AppDriver.dialogText(AppDriver.dialog()), AppDriver.showsText(home, "Upload Profile Photo Successful"));
            synchronized (AppDriver.server().state()) {
                assertTrue(!u.avatar.isEmpty());
                // The server keeps the uploaded bytes under the avatar's name, and they are not
                // empty.
                assertTrue(AppDriver.server().state().images.get("upload/avatar/" + u.avatar).length > 0);
            }
            // The success dialog is dismissed before the next round opens the photo dialog again.
            AppDriver.pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        }
    }
}
