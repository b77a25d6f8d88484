/*
 * Drives the request-money screens reached from the home screen's Receive button, under
 * Robolectric against the server. fillRequest logs in, opens the request form and submits payer,
 * amount and purpose. The tests then check either the confirm-and-send path or that the form
 * refuses the request while the server's moneyRequests list stays the same size. The first test
 * switches users with resetDevice(), so the payer logs in, pays the request from the list with the
 * PIN, and the test checks balances and the stored status. Server state is read only inside blocks
 * synchronized on server().state().
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.SecurityPinFragment;
import app.fundtransfer.TransactionResultFragment;
import app.payment.request.RequestConfirmFragment;
import app.payment.request.RequestPaymentFragment;
import app.payment.request.RequestPaymentListFragment;
import mpay.apps.mpaywallet.AppDriver;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.RequestPaymentActivity;
import stub.server.State;

/** Job M8: request money, and pay a request from the request list. */
@RunWith(RobolectricTestRunner.class)
public class RequestMoneyTest {

    @After
    public void closeTheApp() {
        AppDriver.closeApp();
    }

    @Before
    public void freshDevice() {
        AppDriver.resetDevice();
    }

    /** Opens "Request payment" from the home screen's Receive button and fills payer, amount and purpose. */
    private static RequestPaymentActivity fillRequest(State.User requester, String payerMobile, String amount) {
        HomeActivity home = AppDriver.login(requester);
        AppDriver.click(home, "cl_btn_receive");
        RequestPaymentActivity requests = AppDriver.follow(home, RequestPaymentActivity.class);
        AppDriver.until(requests, RequestPaymentListFragment.class);
        AppDriver.click(requests, "btn_request_payment");
        AppDriver.until(requests, RequestPaymentFragment.class);
        AppDriver.type(requests, "edt_receipient_account", payerMobile);
        AppDriver.type(requests, "edt_amount", amount);
        // The purpose is a chooser opened by touching its field, and the option is picked by its
        // text.
        AppDriver.touch(requests, "edt_receipent_ref");
        AppDriver.choose("Personal transfer");
        AppDriver.click(requests, "btn_transfer_next");
        // fillRequest settles and returns without waiting for any screen, so each caller decides
        // whether the confirm screen or a form error is expected.
        AppDriver.settle();
        return requests;
    }

    /** M8: B requests 5.00 from A; A finds it in the pending list and pays it with the PIN. */
    @Test
    public void requestMoneyAndPayTheRequest() {
        State.User a = AppDriver.newUser("Ana Payer");
        State.User b = AppDriver.newUser("Ben Requester");

        RequestPaymentActivity bScreen = fillRequest(b, a.mobile, "5.00");
        AppDriver.until(bScreen, RequestConfirmFragment.class);
        // back on the form, the card still shows the balance, not the amount just typed
        AppDriver.pressBack(bScreen);
        AppDriver.until(bScreen, RequestPaymentFragment.class);
        assertEquals("100.00", ((TextView) AppDriver.view(bScreen, "card_balance_ft")).getText().toString());
        // Next again, with the fields kept from before Back, must return to the confirm screen,
        // which names the payer.
        AppDriver.click(bScreen, "btn_transfer_next");
        AppDriver.until(bScreen, RequestConfirmFragment.class);
        assertTrue(AppDriver.showsText(bScreen, "Ana Payer"));
        AppDriver.click(bScreen, "btn_confirm");
        // The wait accepts any dialog; the next line then requires the text naming the amount and
        // the payer.
        AppDriver.idleUntil("the request is sent", () -> AppDriver.dialog() != null);
        assertTrue(AppDriver.dialogText(AppDriver.dialog()), AppDriver.dialogText(AppDriver.dialog()).contains("RM5.00 from Ana Payer"));
        synchronized (AppDriver.server().state()) {
            // The newest request is taken as this one: B is the requester, A the payer, and the
            // amount is 5.00.
            State.MoneyRequest r = AppDriver.server().state().moneyRequests.get(AppDriver.server().state().moneyRequests.size() - 1);
            assertEquals(b.uid, r.requesterUid);
            assertEquals(a.uid, r.payerUid);
            assertEquals(new BigDecimal("5.00"), r.amount);
        }
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The device is reset so A logs in with a fresh session, separate from B's.
        AppDriver.resetDevice();
        HomeActivity home = AppDriver.login(a);
        AppDriver.click(home, "cl_btn_receive");
        RequestPaymentActivity aScreen = AppDriver.follow(home, RequestPaymentActivity.class);
        AppDriver.until(aScreen, RequestPaymentListFragment.class);
        // A finds the request in recyclerview_sent_list as a row containing "From Ben Requester".
        AppDriver.tapRow(aScreen, "recyclerview_sent_list", "From Ben Requester");
        AppDriver.until(aScreen, RequestConfirmFragment.class);
        assertTrue(AppDriver.showsText(aScreen, "5.00"));
        AppDriver.click(aScreen, "btn_send");
        AppDriver.until(aScreen, AccountSelectionFragment.class);
        // The wallet row is matched by its 100.00 balance text, not by a name.
        AppDriver.tapRow(aScreen, "account_sel_recycleview", "100.00");
        AppDriver.until(aScreen, SecurityPinFragment.class);
        AppDriver.typePin(aScreen, AppDriver.USER_PIN);

        AppDriver.until(aScreen, TransactionResultFragment.class);
        assertTrue(AppDriver.showsText(aScreen, "RM 5.00"));
        assertTrue(AppDriver.showsText(aScreen, "Ben Requester"));
        // The 5.00 moves from A's 100.00 to B's: 95.00 and 105.00. The newest stored request must
        // then read "paid".
        assertEquals(new BigDecimal("95.00"), AppDriver.walletBalance(a));
        assertEquals(new BigDecimal("105.00"), AppDriver.walletBalance(b));
        synchronized (AppDriver.server().state()) {
            assertEquals("paid", AppDriver.server().state().moneyRequests.get(AppDriver.server().state().moneyRequests.size() - 1).status);
        }
    }

    /** A request to a mobile number that has no wallet is refused on the form. */
    @Test
    public void aRequestToAnUnknownNumberIsRefused() {
        State.User b = AppDriver.newUser("Bo Asks");
        // Counts the requests before the attempt so the test can show that nothing was stored.
        int before;
        synchronized (AppDriver.server().state()) {
            before = AppDriver.server().state().moneyRequests.size();
        }

        // The form stays on RequestPaymentFragment with the refusal as an error on the payer
        // field.
        RequestPaymentActivity screen = fillRequest(b, "0199999999", "5.00");

        assertTrue(AppDriver.screen(screen) instanceof RequestPaymentFragment);
        assertEquals("User Does Not Have Valid Account",
                String.valueOf(((EditText) AppDriver.view(screen, "edt_receipient_account")).getError()));
        synchronized (AppDriver.server().state()) {
            assertEquals(before, AppDriver.server().state().moneyRequests.size());
        }
    }

    /** An amount over the 10,000 cap is refused on the form, not sent; the field is capped. */
    @Test
    public void anAmountOverTheCapIsNotSent() {
        State.User a = AppDriver.newUser("Cy Payer");
        State.User b = AppDriver.newUser("Di Asks");
        int before;
        synchronized (AppDriver.server().state()) {
            before = AppDriver.server().state().moneyRequests.size();
        }

        // 20000.00 is above the cap: the field is cut to 10000.00, shows the cap error, and no
        // request reaches the server.
        RequestPaymentActivity screen = fillRequest(b, a.mobile, "20000.00");

        assertTrue(AppDriver.screen(screen) instanceof RequestPaymentFragment);
        EditText amount = (EditText) AppDriver.view(screen, "edt_amount");
        assertEquals("10000.00", amount.getText().toString());
        assertEquals("Amount cannot be more than 10,000.", String.valueOf(amount.getError()));
        synchronized (AppDriver.server().state()) {
            assertEquals(before, AppDriver.server().state().moneyRequests.size());
        }
    }

    /** Emptying the amount field shows 0.00 rather than crashing the form. */
    @Test
    public void clearingTheAmountShowsZero() {
        HomeActivity home = AppDriver.login(AppDriver.newUser("Ed Clears"));
        AppDriver.click(home, "cl_btn_receive");
        RequestPaymentActivity requests = AppDriver.follow(home, RequestPaymentActivity.class);
        AppDriver.until(requests, RequestPaymentListFragment.class);
        AppDriver.click(requests, "btn_request_payment");
        AppDriver.until(requests, RequestPaymentFragment.class);
        // A value is typed first so the empty string replaces existing text; the field must then
        // read 0.00.
        AppDriver.type(requests, "edt_amount", "5.00");
        AppDriver.type(requests, "edt_amount", "");

        assertEquals("0.00", ((EditText) AppDriver.view(requests, "edt_amount")).getText().toString());
    }
}
