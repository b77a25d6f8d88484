/*
 * Drives the wallet app under Robolectric through its money-moving flows against the stub server.
 * The flows are a send to another user by mobile number, a float-to-wallet move, a QuicKash
 * deposit, a transfer to the user's own bank account, and back presses from the PIN step. Each
 * test creates users with AppDriver, logs in, and walks the screens by view id names and visible
 * row text. It waits with until for each expected fragment before acting, then asserts on shown
 * text, result dialogs, server balances and the last server request. Edits to the shared server
 * state are made inside synchronized blocks on the state object. The helpers seed settings or bank
 * accounts, or replay the opening steps of the other-user flow.
 */
package app.fundtransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.accountselection.SecurityPinFragment;
import mpay.apps.mpaywallet.AppDriver;
import mpay.apps.mpaywallet.activities.FundTransferActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import app.accountselection.AccountSelectionFragment;
import app.ui.SelectionDialog;
import stub.server.Json;
import stub.server.State;

/** Jobs M1-M3: send money to another user, float transfer, transfer to my bank account. */
@RunWith(RobolectricTestRunner.class)
public class SendMoneyTest {

    /**
     * Runs after every test, so the next test starts without the screens this one left open.
     */
    @After
    public void closeTheApp() {
        AppDriver.closeApp();
    }

    /**
     * Runs before every test, so each test begins from a reset device and logs in anew.
     */
    @Before
    public void freshDevice() {
        AppDriver.resetDevice();
    }

    /** M1: A sends B 10.00 by B's mobile number with the PIN; the e-receipt shows; both balances move. */
    @Test
    public void sendMoneyToAnotherUserByMobileNumber() {
        // The balance checks below take 100.00 as the starting wallet balance of each new user:
        // 100.00 - 10.00 gives 90.00 and 100.00 + 10.00 gives 110.00.
        State.User a = AppDriver.newUser("Alice Send");
        State.User b = AppDriver.newUser("Bob Receive");
        HomeActivity home = AppDriver.login(a);

        // The transfer button starts FundTransferActivity, and follow hands that started activity
        // to the test to drive.
        AppDriver.click(home, "cl_btn_transfer");
        FundTransferActivity transfer = AppDriver.follow(home, FundTransferActivity.class);
        // Waiting for the option list matters, because the row tapped next exists only once this
        // fragment is shown.
        AppDriver.until(transfer, FundTransferOptionFragment.class);
        AppDriver.tapRow(transfer, "fundtransfer_recycleview", "To Other Account");

        AppDriver.until(transfer, FundTransferFragment2.class);
        // The recipient is given by mobile number, not by account number.
        AppDriver.type(transfer, "edt_recipient_account", b.mobile);
        AppDriver.click(transfer, "btn_transfer_next");

        AppDriver.until(transfer, FundTransferFragment3.class);
        // The amount screen shows the recipient's name, so the mobile number has been looked up by
        // then.
        assertTrue(AppDriver.showsText(transfer, "Bob Receive"));
        AppDriver.type(transfer, "edt_amount3", "10.00");
        // Touching the purpose field opens a choice list; choose then picks the entry with that
        // text.
        AppDriver.touch(transfer, "edt_receipent_ref");
        AppDriver.choose("Family support");
        AppDriver.type(transfer, "edt_remark", "Dinner");
        AppDriver.click(transfer, "btn_transfer_next_step2");

        AppDriver.until(transfer, FundTransferConfirmFragment.class);
        // The confirmation echoes the mobile number that was typed two screens earlier.
        assertTrue(AppDriver.showsText(transfer, b.mobile));
        AppDriver.click(transfer, "btn_confirm");
        AppDriver.until(transfer, SecurityPinFragment.class);
        // The PIN is typed into a fragment inside the same activity, unlike the bank transfer flow
        // below, which moves to SecurityPinActivity.
        AppDriver.typePin(transfer, AppDriver.USER_PIN);

        AppDriver.until(transfer, TransactionResultFragment.class);
        assertTrue(AppDriver.showsText(transfer, "E-Receipt"));
        assertTrue(AppDriver.showsText(transfer, "RM 10.00"));
        assertTrue(AppDriver.showsText(transfer, "Bob Receive"));
        // The balances are read from the server after the PIN, so the transfer was applied on both
        // sides and not only shown.
        assertEquals(new BigDecimal("90.00"), AppDriver.walletBalance(a));
        assertEquals(new BigDecimal("110.00"), AppDriver.walletBalance(b));

        // "Next Transfer": the card shows the balance after the transfer, so 50.00 is not cut to the 10.00 just sent
        AppDriver.click(transfer, "btn_nexttransfer");
        // Next Transfer starts a fresh FundTransferActivity that opens straight on the recipient
        // screen and skips the option list.
        FundTransferActivity next = AppDriver.follow(transfer, FundTransferActivity.class);
        AppDriver.until(next, FundTransferFragment2.class);
        assertEquals("90.00", ((android.widget.TextView) AppDriver.view(next, "card_balance_ft")).getText().toString());
        AppDriver.type(next, "edt_recipient_account", b.mobile);
        AppDriver.click(next, "btn_transfer_next");
        AppDriver.until(next, FundTransferFragment3.class);
        // An amount of 50.00 is above the last transfer of 10.00 but within the 90.00 now shown,
        // so it passes only if the card's balance is used as the limit.
        AppDriver.type(next, "edt_amount3", "50.00");
        AppDriver.touch(next, "edt_receipent_ref");
        AppDriver.choose("Family support");
        AppDriver.click(next, "btn_transfer_next_step2");
        AppDriver.until(next, FundTransferConfirmFragment.class);
        // Reaching the confirmation with 50.00 shown proves the amount was accepted rather than
        // rejected or cut down.
        assertTrue(AppDriver.showsText(next, "50.00"));
    }

    /** M2: an agent moves 20.00 of the float balance to the wallet account with the PIN. */
    @Test
    public void floatTransferToAnAccount() {
        // A new user is given a float balance below, so it can act as an agent in this flow.
        State.User a = AppDriver.newUser("Agus Agent");
        // The float is seeded under the state lock before login, so the float screen reads 50.00
        // from the start.
        synchronized (AppDriver.server().state()) {
            AppDriver.server().state().floats.put(a.uid, new BigDecimal("50.00"));
        }
        HomeActivity home = AppDriver.login(a);

        AppDriver.click(home, "imgbtn_float");
        FundTransferActivity transfer = AppDriver.follow(home, FundTransferActivity.class);
        AppDriver.until(transfer, FundTransferFragment2.class);
        // The text shown comes from the seeded float of 50.00.
        assertTrue(AppDriver.showsText(transfer, "You have RM50.00 available"));
        // The choice picked below is the user's own wallet account number, read from the server.
        String walletNo = AppDriver.walletAccount(a).accountNo;
        // A touch does not always open the choice list; when no SelectionDialog is showing, a
        // click opens it instead.
        AppDriver.touch(transfer, "edt_recipient_account");
        if (!choiceListShows()) {
            AppDriver.click(transfer, "edt_recipient_account");
        }
        // Picking the wallet number from the list fills the recipient field.
        AppDriver.choose(walletNo);
        AppDriver.type(transfer, "edt_amount", "20.00");
        AppDriver.click(transfer, "btn_transfer_next");
        AppDriver.until(transfer, SecurityPinFragment.class);
        AppDriver.typePin(transfer, AppDriver.USER_PIN);

        // The wait matches any dialog that mentions Float Transfer, so a failure reply also ends
        // the wait and the assertion after it reports the dialog text.
        AppDriver.idleUntil("the float transfer is answered",
                () -> AppDriver.dialogText(AppDriver.dialog()).contains("Float Transfer"));
        assertTrue(AppDriver.dialogText(AppDriver.dialog()), AppDriver.dialogText(AppDriver.dialog()).contains("Float Transfer Successful"));
        // The wallet goes from 100.00 to 120.00 and the float from 50.00 to 30.00, both moved by
        // the 20.00 typed.
        assertEquals(new BigDecimal("120.00"), AppDriver.walletBalance(a));
        synchronized (AppDriver.server().state()) {
            assertEquals(new BigDecimal("30.00"), AppDriver.server().state().floatBalance(a));
        }
    }

    /** M1 rule: while the server has transfers switched off (fundtransfer_en "0"), Transfer opens nothing. */
    @Test
    public void transfersSwitchedOffOpenNothing() {
        // Transfers are switched off in the server settings; the finally block turns them back on,
        // so later tests do not inherit the off value.
        setTransfers("0");
        try {
            HomeActivity home = AppDriver.login(AppDriver.newUser("Tina Switched"));
            AppDriver.click(home, "cl_btn_transfer");
            // An empty started list means the Transfer button launched no activity at all.
            assertTrue(AppDriver.started(home).isEmpty());
        } finally {
            setTransfers("1");
        }
    }

    /**
     * Writes the fundtransfer_en flag into the settings object of the server data, under the state
     * lock; callers pass "0" or "1".
     */
    private static void setTransfers(String on) {
        synchronized (AppDriver.server().state()) {
            Json.obj(AppDriver.server().state().data.get("settings")).put("fundtransfer_en", on);
        }
    }

    /**
     * Scans every dialog Robolectric recorded as shown, and counts only a SelectionDialog that is
     * still showing, so dialogs already dismissed are ignored.
     */
    private static boolean choiceListShows() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof SelectionDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** An approved account of that bank ("9000": QuicKash) enrolled for the user. */
    private static void approvedBankAccount(State.User a, String bankId, String accNo) {
        // The account is built and added under the state lock, so a screen that loads bank
        // accounts sees it whole.
        synchronized (AppDriver.server().state()) {
            State st = AppDriver.server().state();
            State.BankAccount b = new State.BankAccount();
            // Each account gets a fresh id from the state.
            b.bankinfoId = st.id();
            b.uid = a.uid;
            b.bankId = bankId;
            // Any bank id other than "9000" takes its name from the state's bank list.
            b.bankName = bankId.equals("9000") ? "QuicKash" : st.bankName(bankId);
            b.accNo = accNo;
            b.accDesc = "Savings";
            b.accTypeId = bankId.equals("9000") ? "3" : "1";
            // With this document status, transferToMyBankAccount expects the account to be listed
            // as Approved.
            b.docStatusId = "4";
            st.bankAccounts.add(b);
        }
    }

    /** M3: A deposits 25.00 from the wallet into A's QuicKash account with the PIN; the reply shows. */
    @Test
    public void depositIntoMyQuicKashAccount() {
        State.User a = AppDriver.newUser("Qila Invests");
        // The account number is built from the user's uid, so it differs for each user and the
        // amount screen can be checked for it.
        String accNo = "QK" + a.uid + "77";
        approvedBankAccount(a, "9000", accNo);
        HomeActivity home = AppDriver.login(a);

        AppDriver.click(home, "cl_btn_transfer");
        FundTransferActivity transfer = AppDriver.follow(home, FundTransferActivity.class);
        AppDriver.until(transfer, FundTransferOptionFragment.class);
        AppDriver.tapRow(transfer, "fundtransfer_recycleview", "To QuicKash Account");
        AppDriver.until(transfer, BankAccountFragment.class);
        AppDriver.clickText(transfer, "Deposit Money");
        AppDriver.until(transfer, AccountSelectionFragment.class);
        // The source row is found by its balance text, 100.00, which is the new user's wallet.
        AppDriver.tapRow(transfer, "account_sel_recycleview", "100.00");
        AppDriver.until(transfer, FundTransferFragment.class);
        assertTrue(AppDriver.showsText(transfer, accNo));
        AppDriver.type(transfer, "edt_amount", "25.00");
        AppDriver.click(transfer, "btn_transfer_next");
        AppDriver.until(transfer, FundTransferConfirmFragment.class);
        // The recipient name shows QuicKash, the bank name approvedBankAccount sets for "9000".
        assertEquals("QuicKash", ((android.widget.TextView) AppDriver.view(transfer, "tv_recipeient_acc_no_name_result")).getText().toString());
        AppDriver.click(transfer, "btn_confirm");
        AppDriver.until(transfer, SecurityPinFragment.class);
        AppDriver.typePin(transfer, AppDriver.USER_PIN);

        // The wait ends on any dialog containing Transfer, success or failure; the assertions
        // after it carry the dialog text as the failure message.
        AppDriver.idleUntil("the deposit is answered",
                () -> AppDriver.dialogText(AppDriver.dialog()).contains("Transfer"));
        String shown = AppDriver.dialogText(AppDriver.dialog());
        assertTrue(shown, shown.contains("Transfer Successful"));
        assertTrue(shown, shown.contains("25.00"));
        // 100.00 - 25.00 = 75.00 left in the wallet.
        assertEquals(new BigDecimal("75.00"), AppDriver.walletBalance(a));
        // The server's last request to the QuicKash deposit endpoint carried this user's idno.
        assertEquals(a.idno, AppDriver.server().lastRequest("api/fundtransferQuickash").get("idno"));
    }

    /** M3: A sends 20.00 from the wallet to A's approved bank account; the bank fee is charged too. */
    @Test
    public void transferToMyBankAccount() {
        State.User a = AppDriver.newUser("Amir Banks");
        // The account number ends in 5678, which the result dialog must show.
        String accNo = "7000" + a.uid + "5678";
        approvedBankAccount(a, "2", accNo);
        HomeActivity home = AppDriver.login(a);

        AppDriver.click(home, "cl_btn_transfer");
        FundTransferActivity transfer = AppDriver.follow(home, FundTransferActivity.class);
        AppDriver.until(transfer, FundTransferOptionFragment.class);
        // The Approved label comes from the account that approvedBankAccount seeded.
        AppDriver.tapRow(transfer, "fundtransfer_recycleview", "To Own Bank Account");
        AppDriver.until(transfer, BankAccountSelectionFragment.class);
        assertTrue(AppDriver.showsText(transfer, "Approved"));
        AppDriver.click(transfer, "btn_transfer");
        AppDriver.until(transfer, AccountSelectionFragment.class);
        AppDriver.tapRow(transfer, "account_sel_recycleview", "100.00");
        AppDriver.until(transfer, FundTransferFragment.class);
        assertTrue(AppDriver.showsText(transfer, accNo));
        AppDriver.type(transfer, "edt_amount", "20.00");
        AppDriver.touch(transfer, "edt_receipent_ref");
        AppDriver.choose("Personal transfer");
        AppDriver.click(transfer, "btn_transfer_next");
        AppDriver.until(transfer, FundTransferConfirmFragment.class);
        AppDriver.click(transfer, "btn_confirm");
        // In this flow, confirming starts a separate SecurityPinActivity, so the PIN is typed
        // there and not in the transfer activity.
        SecurityPinActivity pin = AppDriver.follow(transfer, SecurityPinActivity.class);
        AppDriver.until(pin, SecurityPinFragment.class);
        AppDriver.typePin(pin, AppDriver.USER_PIN);

        AppDriver.idleUntil("the bank transfer is answered",
                () -> AppDriver.dialogText(AppDriver.dialog()).contains("Transfer"));
        String shown = AppDriver.dialogText(AppDriver.dialog());
        assertTrue(shown, shown.contains("Transfer Successful"));
        assertTrue(shown, shown.contains("5678"));
        // 100.00 - 20.00 would leave 80.00; the assertion of 79.00 means a fee of 1.00 was taken
        // as well.
        assertEquals(new BigDecimal("79.00"), AppDriver.walletBalance(a));
    }

    /** M3: back on the PIN of a QuicKash deposit returns to the amount screen, not one screen further. */
    @Test
    public void backFromTheDepositPinReturnsToTheAmount() {
        // These are the same steps as depositIntoMyQuicKashAccount, stopped at the PIN screen.
        State.User a = AppDriver.newUser("Quin Backs");
        approvedBankAccount(a, "9000", "QK" + a.uid + "78");
        HomeActivity home = AppDriver.login(a);

        AppDriver.click(home, "cl_btn_transfer");
        FundTransferActivity transfer = AppDriver.follow(home, FundTransferActivity.class);
        AppDriver.until(transfer, FundTransferOptionFragment.class);
        AppDriver.tapRow(transfer, "fundtransfer_recycleview", "To QuicKash Account");
        AppDriver.until(transfer, BankAccountFragment.class);
        AppDriver.clickText(transfer, "Deposit Money");
        AppDriver.until(transfer, AccountSelectionFragment.class);
        AppDriver.tapRow(transfer, "account_sel_recycleview", "100.00");
        AppDriver.until(transfer, FundTransferFragment.class);
        AppDriver.type(transfer, "edt_amount", "25.00");
        AppDriver.click(transfer, "btn_transfer_next");
        AppDriver.until(transfer, FundTransferConfirmFragment.class);
        AppDriver.click(transfer, "btn_confirm");
        AppDriver.until(transfer, SecurityPinFragment.class);

        // Back from the PIN must skip the confirmation and land on FundTransferFragment, the
        // amount screen.
        AppDriver.pressBack(transfer);
        AppDriver.until(transfer, FundTransferFragment.class);
    }

    /** M1 from A's home to B by mobile number: 10.00 typed and the purpose chosen. */
    private static FundTransferActivity amountAndPurpose(State.User a, State.User b) {
        // Runs the other-user flow up to the amount screen, with 10.00 typed and the purpose
        // chosen, but next is not pressed; the callers go on from there.
        HomeActivity home = AppDriver.login(a);

        AppDriver.click(home, "cl_btn_transfer");
        FundTransferActivity transfer = AppDriver.follow(home, FundTransferActivity.class);
        AppDriver.until(transfer, FundTransferOptionFragment.class);
        AppDriver.tapRow(transfer, "fundtransfer_recycleview", "To Other Account");
        AppDriver.until(transfer, FundTransferFragment2.class);
        AppDriver.type(transfer, "edt_recipient_account", b.mobile);
        AppDriver.click(transfer, "btn_transfer_next");
        AppDriver.until(transfer, FundTransferFragment3.class);
        AppDriver.type(transfer, "edt_amount3", "10.00");
        AppDriver.touch(transfer, "edt_receipent_ref");
        AppDriver.choose("Family support");
        return transfer;
    }

    /** M1: going back to the amount field after choosing the purpose keeps the amount typed. */
    @Test
    public void theAmountStaysWhenItsFieldIsTouchedAgain() {
        State.User a = AppDriver.newUser("Adam Again");
        State.User b = AppDriver.newUser("Bella Gets");
        FundTransferActivity transfer = amountAndPurpose(a, b);

        // The amount field is touched again after the purpose list has closed.
        AppDriver.touch(transfer, "edt_amount3");

        // The amount must still read 10.00 after that touch.
        assertEquals("10.00", ((android.widget.TextView) AppDriver.view(transfer, "edt_amount3")).getText().toString());
    }

    /** M1: back on the PIN of a transfer to another user returns to the confirmation. */
    @Test
    public void backFromTheTransferPinReturnsToTheConfirmation() {
        State.User a = AppDriver.newUser("Alan Backs");
        State.User b = AppDriver.newUser("Beth Waits");
        FundTransferActivity transfer = amountAndPurpose(a, b);
        // This goes on from where amountAndPurpose stopped and reaches the PIN as in the first
        // test.
        AppDriver.click(transfer, "btn_transfer_next_step2");
        AppDriver.until(transfer, FundTransferConfirmFragment.class);
        AppDriver.click(transfer, "btn_confirm");
        AppDriver.until(transfer, SecurityPinFragment.class);

        // Back from the PIN must land on the confirmation, one screen back.
        AppDriver.pressBack(transfer);
        AppDriver.until(transfer, FundTransferConfirmFragment.class);
    }
}
