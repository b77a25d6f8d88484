package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

    @After
    public void closeTheApp() {
        AppDriver.closeApp();
    }

    @Before
    public void freshDevice() {
        AppDriver.resetDevice();
    }

    private static Intent onlyStarted(Activity from) {
        List<Intent> s = AppDriver.started(from);
        assertEquals(s.toString(), 1, s.size());
        return s.get(0);
    }

    private static String startedClass(Activity from) {
        return onlyStarted(from).getComponent().getShortClassName();
    }

    private static View inFragment(Fragment f, String idName) {
        int id = f.getResources().getIdentifier(idName, "id", f.requireContext().getPackageName());
        View v = f.requireView().findViewById(id);
        assertTrue("no R.id." + idName + " in " + f.getClass().getSimpleName(), v != null);
        return v;
    }

    private static void opens(Activity from, Class<? extends androidx.fragment.app.FragmentActivity> next,
            Class<? extends Fragment> screen) {
        HomeSteps.until(AppDriver.follow(from, next), screen);
    }

    /** H2: the cards tab shows the MasterCard total and its recent rows; its card dialog opens history; a bank card is removed with the PIN. */
    @Test
    public void cardsTabShowsCardsAndTheirActions() {
        State.User u = AppDriver.newUser("Carl Cards");
        State st = AppDriver.server().state();
        String bankCardId;
        synchronized (st) {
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
            bankCardId = bank.accountId;
        }
        HomeActivity home = AppDriver.login(u);

        HomeSteps.tab(home, "cards_fragment");
        HomeFragment cards = home.cardsFragment;
        assertEquals("RM45.50", ((TextView) inFragment(cards, "total_amount_mpay_mc")).getText().toString());
        Fragment wallet = cards.pagerAdapter.getItem(0);
        AppDriver.idleUntil("the recent row shows", () -> AppDriver.showsText(home, "Cafe Latte"));

        inFragment(wallet, "cl_account").performClick();
        HomeSteps.tapDialogText(home.getString(R.string.btn_card_history));
        assertTrue(startedClass(home).endsWith(".TransactionHistoryActivity"));
        assertEquals("transaction_history", HomeSteps.from());

        ((TabLayout) inFragment(cards, "tabLayout")).getTabAt(1).select();
        AppDriver.settle();
        Fragment bankTab = cards.pagerAdapter.getItem(1);
        inFragment(bankTab, "btn_remove").performClick();
        HomeSteps.ok();
        assertTrue(startedClass(home).endsWith(".SecurityPinActivity"));
        assertEquals("delete_bank_card", HomeSteps.from());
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
        HomeSteps.tab(home, "cards_fragment");
        HomeFragment cards = home.cardsFragment;
        View card = inFragment(cards.pagerAdapter.getItem(0), "cl_account");

        card.performClick();
        HomeSteps.tapDialogText(home.getString(R.string.btn_card_change_pin));
        assertEquals("changeCardPin", HomeSteps.from());
        opens(home, SecurityPinActivity.class, SecurityPinFragment.class);
        card.performClick();
        HomeSteps.tapDialogText(home.getString(R.string.btn_card_topup));
        opens(home, TopUpActivity.class, app.topup2.TopUpFragment.class);

        ((TabLayout) inFragment(cards, "tabLayout")).getTabAt(1).select();
        AppDriver.settle();
        Fragment bankTab = cards.pagerAdapter.getItem(1);
        inFragment(bankTab, "btn_pay").performClick();
        assertEquals("ScanQRPay", HomeSteps.from());
        opens(home, SecurityPinActivity.class, SecurityPinFragment.class);
        inFragment(bankTab, "btn_edit").performClick();
        assertEquals("edit_thirdpartycard", HomeSteps.from());
        opens(home, EditOtherCardSelectionActivity.class, app.card.ui.CardSkinSelectionFragment.class);
        androidx.viewpager2.widget.ViewPager2 pager = (androidx.viewpager2.widget.ViewPager2) inFragment(bankTab, "vp_mpay_cards");
        pager.setCurrentItem(1, false);
        AppDriver.settle();
        ((androidx.recyclerview.widget.RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.cl_add_account).performClick();
        assertEquals("EnrolOtherCard", HomeSteps.from());
        opens(home, EnrolCardActivity.class, app.card.ui.EnrolOtherCardFragment.class);

        HomeSteps.tab(home, "account_fragment");
        HomeSteps.tapRow(home, "recyclerview_menu", "ATM Nearby");
        assertTrue(onlyStarted(home).getDataString().startsWith(home.getString(R.string.api_domain) + "general/atm.html"));
    }

    /** H3: the account tab shows the user; settings open the PIN change and About; Malay, then Chinese, is chosen and shown. */
    @Test
    public void accountTabMenuSettingsAndLanguage() {
        State.User u = AppDriver.newUser("Ahmad Account");
        HomeActivity home = AppDriver.login(u);
        HomeSteps.tab(home, "account_fragment");
        assertTrue(AppDriver.showsText(home, "Ahmad Account"));
        assertTrue(AppDriver.showsText(home, "RM100.00"));

        HomeSteps.tapRow(home, "recyclerview_menu_settings", "Change Wallet PIN");
        assertTrue(startedClass(home).endsWith(".SecurityPinActivity"));
        assertEquals("changePin", HomeSteps.from());

        HomeSteps.tapRow(home, "recyclerview_menu", "About");
        assertEquals(home.getString(R.string.api_domain), onlyStarted(home).getDataString());

        HomeSteps.tapRow(home, "recyclerview_menu_settings", "Languages");
        HomeMenuActivity menu = AppDriver.follow(home, HomeMenuActivity.class);
        HomeSteps.until(menu, ChangeLanguageFragment.class);
        HomeSteps.tapRow(menu, "recyclerview_language", "Malay");
        assertEquals("ms", AppDriver.prefs("language"));
        HomeMenuActivity malay = AppDriver.follow(menu, HomeMenuActivity.class);
        HomeSteps.until(malay, ChangeLanguageFragment.class);
        assertTrue(AppDriver.showsText(malay, "Tukar Bahasa"));
        HomeSteps.tapRow(malay, "recyclerview_language", "中文");
        assertEquals("zh", AppDriver.prefs("language"));
        HomeMenuActivity chinese = AppDriver.follow(malay, HomeMenuActivity.class);
        HomeSteps.until(chinese, ChangeLanguageFragment.class);
        assertTrue(AppDriver.showsText(chinese, "更改语言"));
    }

    /** H4: a user without an address is asked for it, sees the profile, fills the address; the server holds it. */
    @Test
    public void profileViewAndAddressUpdate() {
        State.User u = AppDriver.newUser("Pia Profile");
        synchronized (AppDriver.server().state()) {
            u.address = "";
            u.city = "";
            u.postcode = "";
        }
        HomeActivity home = AppDriver.login(u);
        HomeSteps.ok();
        assertEquals("profile", HomeSteps.from());
        HomeMenuActivity menu = AppDriver.follow(home, HomeMenuActivity.class);
        HomeSteps.until(menu, ProfileFragment.class);
        assertTrue(AppDriver.showsText(menu, u.idno));
        assertTrue(AppDriver.showsText(menu, u.mobile));
        assertTrue(AppDriver.showsText(menu, u.username));

        AppDriver.click(menu, "btn_occupation");
        HomeSteps.until(menu, ProfileUpdateFragment.class);
        AppDriver.type(menu, "edt_address_1", "12 Jalan Baru");
        AppDriver.type(menu, "edt_address_city", "Shah Alam");
        AppDriver.type(menu, "edt_address_postcode", "40000");
        HomeSteps.touch(menu, "edt_address_nation");
        HomeSteps.choose("MALAYSIA");
        HomeSteps.touch(menu, "edt_address_state");
        HomeSteps.choose("Selangor");
        AppDriver.click(menu, "btn_next");
        AppDriver.settle();

        assertTrue(AppDriver.dialogText(AppDriver.dialog()), AppDriver.showsText(menu, "Update Profile Successful"));
        synchronized (AppDriver.server().state()) {
            assertEquals("12 Jalan Baru", u.address);
            assertEquals("Shah Alam", u.city);
            assertEquals("40000", u.postcode);
            assertEquals("12", u.state);
            assertEquals("130", u.country);
        }
    }

    /** H4: a user without an occupation is asked for it and picks job, level and employer; the stored address stays. */
    @Test
    public void occupationOnlyUpdateKeepsTheAddress() {
        State.User u = AppDriver.newUser("Omar Occupation");
        synchronized (AppDriver.server().state()) {
            u.occupation = "";
        }
        HomeActivity home = AppDriver.login(u);
        assertTrue(HomeSteps.dialogs(), AppDriver.showsText(home, "Please update your occupation."));
        HomeSteps.ok();
        HomeMenuActivity menu = AppDriver.follow(home, HomeMenuActivity.class);
        HomeSteps.until(menu, ProfileFragment.class);
        AppDriver.click(menu, "imgbtn_save");
        HomeSteps.until(menu, ProfileUpdateFragment.class);
        HomeSteps.touch(menu, "edt_job_specialisation");
        HomeSteps.choose("Engineering");
        HomeSteps.touch(menu, "edt_job_level");
        HomeSteps.choose("Executive");
        AppDriver.type(menu, "edt_job_employer", "Bina Sdn Bhd");
        AppDriver.click(menu, "btn_next");
        AppDriver.settle();

        assertTrue(HomeSteps.dialogs(), AppDriver.showsText(menu, "Update Profile Successful"));
        synchronized (AppDriver.server().state()) {
            assertEquals("Engineering-Executive", u.occupation);
            assertEquals("Bina Sdn Bhd", u.employer);
            assertEquals("1 Jalan Ujian", u.address);
            assertEquals("Petaling Jaya", u.city);
            assertEquals("12", u.state);
        }
    }

    /** H5: "Contact Us" on the account tab opens the contact page. */
    @Test
    public void contactPage() {
        HomeActivity home = AppDriver.login(AppDriver.newUser("Cory Contact"));
        HomeSteps.tab(home, "account_fragment");
        HomeSteps.tapRow(home, "recyclerview_menu", "Contact Us");
        HomeMenuActivity menu = AppDriver.follow(home, HomeMenuActivity.class);
        HomeSteps.until(menu, ContactFragment.class);
        assertTrue(AppDriver.showsText(menu, "+15555550100"));
    }

    /** H7: the invest tab shows the overview the server computes from the user's deposits and the server's notes. */
    @Test
    public void investmentOverview() {
        State.User u = AppDriver.newUser("Ivan Invest");
        State st = AppDriver.server().state();
        synchronized (st) {
            st.pay(st.wallet(u), new BigDecimal("50.00"), "QuicKash deposit", "Investment");
        }
        HomeActivity home = AppDriver.login(u);
        HomeSteps.tab(home, "invest_fragment");
        AppDriver.started(home);
        InvestmentOverviewFragment invest = home.investFragment;
        AppDriver.idleUntil("the overview shows", () -> AppDriver.showsText(home, "50.50"));
        assertTrue(AppDriver.showsText(home, "Available amount :"));
        com.github.mikephil.charting.data.PieDataSet pie =
                (com.github.mikephil.charting.data.PieDataSet) invest.pieChart.getData().getDataSet();
        assertEquals(5, pie.getEntryCount());
        assertEquals(50.5f, pie.getEntryForIndex(0).getValue(), 0.001f);
        // the notes list shows the server's notes: 20000 of 50000 repaid, 182 days from start to end
        AppDriver.idleUntil("the server's notes show", () -> AppDriver.showsText(home, "SN2024000101"));
        assertTrue(AppDriver.showsText(home, "40.00%"));
        assertTrue(AppDriver.showsText(home, "182"));
        assertEquals(1, invest.noteAdapter.getItemCount());
    }

    private static State.User loanUser(String name) {
        State.User u = AppDriver.newUser(name);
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
        HomeSteps.tapPosition(old, "rv_wallet_items", 0);
        assertEquals("homeAccounts", HomeSteps.from());
        HomeMenuActivity detail = AppDriver.follow(old, HomeMenuActivity.class);
        HomeSteps.until(detail, CardDetailFragment.class);
        assertTrue(AppDriver.showsText(detail, "RM 2400.00"));

        AppDriver.click(detail, "btn_repayment_schedule");
        HomeSteps.until(detail, RepaymentScheduleFragment.class);
        assertEquals("http://127.0.0.1:18089/quickredit/",
                org.robolectric.Shadows.shadowOf((android.webkit.WebView) AppDriver.view(detail, "webview")).getLastLoadedUrl());
        detail.getSupportFragmentManager().popBackStackImmediate();

        HomeSteps.until(detail, CardDetailFragment.class);
        AppDriver.click(detail, "btn_quickredit_pay");
        HomeSteps.until(detail, TopUpOptionFragment.class);
        HomeSteps.tapPosition(detail, "recyclerview", 2);
        HomeSteps.until(detail, JompayRepaymentFragment.class);
        detail.getSupportFragmentManager().popBackStackImmediate();

        HomeSteps.until(detail, TopUpOptionFragment.class);
        HomeSteps.tapPosition(detail, "recyclerview", 0);
        HomeSteps.until(detail, AccountSelectionFragment.class);
        HomeSteps.tapPosition(detail, "account_sel_recycleview", 0);
        HomeSteps.until(detail, QuickreditPaymentFragment.class);
        AppDriver.type(detail, "edt_pay_amount", "5000");
        AppDriver.click(detail, "btn_pay");
        HomeSteps.until(detail, FundTransferConfirmFragment.class);
        assertEquals("QK" + u.uid, ((TextView) AppDriver.view(detail, "tv_recipient_no_to_result")).getText().toString());
        AppDriver.click(detail, "btn_confirm");
        HomeSteps.until(detail, SecurityPinFragment.class);
        AppDriver.typePin(detail, AppDriver.USER_PIN);
        AppDriver.settle();

        synchronized (AppDriver.server().state()) {
            assertEquals("2350.00", u.loan.get("loan_outstanding_balance"));
            assertEquals(new BigDecimal("50.00"), AppDriver.server().state().wallet(u).balance);
        }
    }

    /** H3 rule: logout asks first; OK leads to the landing screen with the session cleared. */
    @Test
    public void logoutLeadsToLanding() {
        HomeActivity home = AppDriver.login(AppDriver.newUser("Lou Logout"));
        HomeSteps.tab(home, "account_fragment");
        HomeSteps.tapRow(home, "recyclerview_menu_settings_logout", "Logout");
        HomeSteps.ok();
        assertTrue(startedClass(home).endsWith(".LandingActivity"));
        assertNull(SessionStore.session);
    }
    /** H3: the avatar is changed with a camera photo, then a picture from the library; the server keeps each upload. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void profilePhotoUpload() {
        State.User u = AppDriver.newUser("Fay Photo");
        HomeActivity home = AppDriver.login(u);
        HomeSteps.tab(home, "account_fragment");

        for (int choice = 0; choice < 2; choice++) { // Take Photo, then Choose from Library
            synchronized (AppDriver.server().state()) {
                u.avatar = "";
            }
            AppDriver.click(home, "img_profile");
            AppDriver.dialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
            AppDriver.idleFor(50);
            android.widget.ListView choices = AppDriver.dialog().getListView();
            assertTrue(HomeSteps.dialogs(), choices != null);
            choices.performItemClick(choices.getChildAt(choice), choice, choice);
            AppDriver.takePhoto(home, AppDriver.greyPicture(64, 64, 120));
            AppDriver.dialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
            AppDriver.settle();

            assertTrue(HomeSteps.dialogs(), AppDriver.showsText(home, "Upload Profile Photo Successful"));
            synchronized (AppDriver.server().state()) {
                assertTrue(!u.avatar.isEmpty());
                assertTrue(AppDriver.server().state().images.get("upload/avatar/" + u.avatar).length > 0);
            }
            HomeSteps.ok();
        }
    }
}
