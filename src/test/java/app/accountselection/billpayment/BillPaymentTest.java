package app.accountselection.billpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.SecurityPinFragment;
import mpay.apps.mpaywallet.AppDriver;
import mpay.apps.mpaywallet.activities.BillPaymentActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import stub.server.State;

/** Job M11: pay a bill (category, biller, form, account, PIN), and the form's and the balance's rules. */
@RunWith(RobolectricTestRunner.class)
public class BillPaymentTest {

    @After
    public void closeTheApp() {
        AppDriver.closeApp();
    }

    @Before
    public void freshDevice() {
        AppDriver.resetDevice();
    }

    /** From the home screen's "Pay Bills" tile: Electricity, Tenaga Nasional, the form filled but for the account number. */
    private static BillPaymentActivity fillTnbBill(State.User u, String amount) {
        HomeActivity home = AppDriver.login(u);
        AppDriver.tapRow(home, "rv_wallet_services", "Pay Bills");
        BillPaymentActivity bill = AppDriver.follow(home, BillPaymentActivity.class);
        AppDriver.until(bill, BillPaymentFragment.class);
        AppDriver.tapRow(bill, "categoryRecyclerView", "Electricity");
        AppDriver.settle();
        AppDriver.idleUntil("the biller is chosen", () -> AppDriver.showsText(bill, "Tenaga Nasional"));
        AppDriver.type(bill, "edt_bill_amt", amount);
        AppDriver.type(bill, "edt_bill_no", "210012345678");
        AppDriver.type(bill, "edt_bill_contact_no", "0123456789");
        return bill;
    }

    /** Pays the filled bill from the wallet with the PIN and waits for the reply's dialog. */
    private static void payFromWallet(BillPaymentActivity bill) {
        AppDriver.click(bill, "btn_next");
        AppDriver.until(bill, AccountSelectionFragment.class);
        AppDriver.tapRow(bill, "account_sel_recycleview", "100.00");
        SecurityPinActivity pin = AppDriver.follow(bill, SecurityPinActivity.class);
        AppDriver.until(pin, SecurityPinFragment.class);
        AppDriver.typePin(pin, AppDriver.USER_PIN);
        AppDriver.idleUntil("the bill payment is answered",
                () -> AppDriver.dialogText(AppDriver.dialog()).contains("Bill No."));
    }

    /** M11: A pays 23.45 to Tenaga Nasional; the success shows and the payment is in A's history on the server. */
    @Test
    public void payABill() {
        State.User a = AppDriver.newUser("Azlan Bills");
        BillPaymentActivity bill = fillTnbBill(a, "23.45");
        AppDriver.type(bill, "edt_bill_account_no", "220012345678");

        payFromWallet(bill);

        String shown = AppDriver.dialogText(AppDriver.dialog());
        assertTrue(shown, shown.contains("Success!"));
        assertTrue(shown, shown.contains("RM23.45"));
        assertEquals(new BigDecimal("76.55"), AppDriver.walletBalance(a));
        String no = AppDriver.walletAccount(a).accountNo;
        boolean inHistory = false;
        synchronized (AppDriver.server().state()) {
            for (State.Trx t : AppDriver.server().state().transactions) {
                inHistory |= t.accountNo.equals(no) && new BigDecimal("23.45").equals(t.debit)
                        && t.detail.contains("Tenaga Nasional") && t.detail.contains("210012345678");
            }
        }
        assertTrue("no history row of the bill", inHistory);

        // next time, the bill is under Recent with its own numbers
        AppDriver.resetDevice();
        HomeActivity home = AppDriver.login(a);
        AppDriver.tapRow(home, "rv_wallet_services", "Pay Bills");
        BillPaymentActivity again = AppDriver.follow(home, BillPaymentActivity.class);
        AppDriver.until(again, BillPaymentFragment.class);
        AppDriver.idleUntil("the recent bill is chosen", () -> AppDriver.showsText(again, "Tenaga Nasional"));
        assertEquals("210012345678", ((EditText) AppDriver.view(again, "edt_bill_no")).getText().toString());
        assertEquals("220012345678", ((EditText) AppDriver.view(again, "edt_bill_account_no")).getText().toString());
    }

    /** On a device whose language writes decimals with a comma, the amount keeps its point and the bill is paid. */
    @Test
    @Config(qualifiers = "in")
    public void aBillIsPaidOnADeviceThatWritesDecimalCommas() {
        State.User a = AppDriver.newUser("Intan Koma");
        BillPaymentActivity bill = fillTnbBill(a, "23.45");
        assertEquals("23.45", ((EditText) AppDriver.view(bill, "edt_bill_amt")).getText().toString());
        AppDriver.type(bill, "edt_bill_account_no", "220012345678");

        payFromWallet(bill);

        assertEquals(new BigDecimal("76.55"), AppDriver.walletBalance(a));
    }

    /** The user leaves the filled form (the lists reload on return): the numbers typed stay. */
    @Test
    public void theTypedNumbersStayAfterTheUserLeavesAndReturns() {
        State.User a = AppDriver.newUser("Amir Returns");
        BillPaymentActivity bill = fillTnbBill(a, "23.45");
        AppDriver.type(bill, "edt_bill_account_no", "220012345678");

        AppDriver.leaveAndReturn(bill);

        assertEquals("210012345678", ((EditText) AppDriver.view(bill, "edt_bill_no")).getText().toString());
        assertEquals("220012345678", ((EditText) AppDriver.view(bill, "edt_bill_account_no")).getText().toString());
        assertEquals("0123456789", ((EditText) AppDriver.view(bill, "edt_bill_contact_no")).getText().toString());
    }

    /** The biller needs an account number: an empty one is refused by the form. */
    @Test
    public void anEmptyAccountNumberIsRefused() {
        State.User a = AppDriver.newUser("Aina Forgets");
        BillPaymentActivity bill = fillTnbBill(a, "23.45");

        AppDriver.click(bill, "btn_next");

        assertTrue(AppDriver.screen(bill) instanceof BillPaymentFragment);
        assertEquals("Please Enter Account Number",
                String.valueOf(((EditText) AppDriver.view(bill, "edt_bill_account_no")).getError()));
        assertEquals(new BigDecimal("100.00"), AppDriver.walletBalance(a));
    }

    /** A bill above the wallet's balance is refused by the server; nothing is taken. */
    @Test
    public void tooLittleBalanceIsRefused() {
        State.User a = AppDriver.newUser("Adi Short");
        BillPaymentActivity bill = fillTnbBill(a, "150.00");
        AppDriver.type(bill, "edt_bill_account_no", "220012345678");

        payFromWallet(bill);

        String shown = AppDriver.dialogText(AppDriver.dialog());
        assertTrue(shown, shown.contains("Insufficient balance"));
        assertEquals(new BigDecimal("100.00"), AppDriver.walletBalance(a));
    }
}
