/*
 * Runs the wallet app under Robolectric through its QR payment screens and checks what they show,
 * the dialogs they raise and the balances the WalletServer keeps. The screens covered are:
 * scanning a receive, quick-remit or MPASS QR; showing the receive QR; and showing the one-time
 * payment QR. Each test starts from a reset device and logs in users made with newUser. It moves
 * between activities with click and follow, and waits with until or idleUntil before each
 * assertion. The payment-QR tests play the merchant's till by posting the shown token to the
 * server over HTTP. They then hand the server's reply back to the app as a messaging push.
 */
package app.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.SecurityPinFragment;
import app.fundtransfer.FundTransferConfirmFragment;
import app.fundtransfer.TransactionResultFragment;
import app.payment.request.RequestPaymentListFragment;
import app.ui.mpass.MpassFragment;
import app.ui.mpass.RedirectFragment;
import mpay.apps.mpaywallet.AppDriver;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.LandingActivity;
import mpay.apps.mpaywallet.activities.MPassActivity;
import mpay.apps.mpaywallet.activities.PaymentActivity;
import mpay.apps.mpaywallet.activities.QRReceiveActivity;
import mpay.apps.mpaywallet.activities.RequestPaymentActivity;
import mpay.apps.mpaywallet.activities.ScanActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import mpay.apps.mpaywallet.services.AndroidFirebaseMessagingService;
import stub.server.State;
import stub.server.WalletServer;

/** Jobs M5-M7 and M12: scan and pay, show my QR, pay a merchant with the payment QR, MPASS. */
@RunWith(RobolectricTestRunner.class)
public class QrPaymentTest {

    /**
     * Runs after every test, whether it passed or failed, so an open activity does not carry over
     * into the next test.
     */
    @After
    public void closeTheApp() {
        AppDriver.closeApp();
    }

    @Before
    public void freshDevice() {
        // The device is reset before the media provider is set. In MediaInfo(200, 0), 200 is the
        // duration in milliseconds the shadow player reports for any source and 0 is its
        // preparation delay.
        AppDriver.resetDevice();
        // the device plays the scanner's beep (Robolectric's media player needs to know the sound)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** The receive QR of a wallet account: "0001;" + accountNo[0,6) + accountId + accountNo[12,16). */
    private static String receiveQr(State.User u) {
        // The QR is built from the user's wallet account as the server holds it, so the expected
        // text always matches the account the app should display.
        State.Account w = AppDriver.walletAccount(u);
        // The account number needs at least 16 characters here, or substring throws. For example,
        // accountNo 1234567890123456 with accountId 77 gives 0001;123456773456.
        return "0001;" + w.accountNo.substring(0, 6) + w.accountId + w.accountNo.substring(12, 16);
    }

    /** M6: B opens "Receive money" and shows a QR that names B's wallet account. */
    @Test
    public void showMyQrToReceive() {
        State.User b = AppDriver.newUser("Bea Shows");
        HomeActivity home = AppDriver.login(b);

        AppDriver.click(home, "cl_btn_receive");
        RequestPaymentActivity requests = AppDriver.follow(home, RequestPaymentActivity.class);
        // The receive button first opens the request list, so the test waits for that fragment
        // before it taps through to the receive screen.
        AppDriver.until(requests, RequestPaymentListFragment.class);
        AppDriver.click(requests, "btn_receive_money");
        QRReceiveActivity receive = AppDriver.follow(requests, QRReceiveActivity.class);
        AppDriver.until(receive, QrReceiveFragment.class);

        String no = AppDriver.walletAccount(b).accountNo;
        // The account number is shown masked. For 1234567890123456 the expected text is 1234 56**
        // **** 3456: the first six digits with a space after four, then the last four.
        assertTrue(AppDriver.showsText(receive, no.substring(0, 4) + " " + no.substring(4, 6) + "** **** " + no.substring(12)));
        // Reads back the text encoded in the displayed QR bitmap and compares it with the format
        // built by receiveQr.
        assertEquals(receiveQr(b), AppDriver.qrText((ImageView) AppDriver.view(receive, "qr_image")));
    }

    /** M5: A scans B's receive QR, pays 12.00 with the PIN; the e-receipt shows; both balances move. */
    @Test
    public void scanAQrAndPayFromIt() {
        State.User a = AppDriver.newUser("Adam Scans");
        State.User b = AppDriver.newUser("Bella Shop");
        HomeActivity home = AppDriver.login(a);

        AppDriver.click(home, "cl_btn_scan");
        ScanActivity scanner = AppDriver.follow(home, ScanActivity.class);
        AppDriver.until(scanner, ScanQrFragment.class);
        // Hands the scanner the receive QR text as if the camera had read it, so the next screen
        // is chosen from the 0001 prefix.
        AppDriver.scan(scanner, receiveQr(b));

        AppDriver.until(scanner, QrTransferFragment.class);
        AppDriver.type(scanner, "edt_amount", "12.00");
        // Touching the reference field opens its pick list, and choose taps the row with that
        // text.
        AppDriver.touch(scanner, "edt_receipent_ref");
        AppDriver.choose("Payment for goods");
        AppDriver.click(scanner, "btn_transfer_next");
        AppDriver.until(scanner, FundTransferConfirmFragment.class);
        // The confirmation names the payee taken from the scanned account, not anything the payer
        // typed.
        assertTrue(AppDriver.showsText(scanner, "Bella Shop"));
        AppDriver.click(scanner, "btn_confirm");
        AppDriver.until(scanner, SecurityPinFragment.class);
        AppDriver.typePin(scanner, AppDriver.USER_PIN);

        // The payment ends on the result fragment inside the same scan activity, not in a dialog.
        AppDriver.until(scanner, TransactionResultFragment.class);
        assertTrue(AppDriver.showsText(scanner, "RM 12.00"));
        // The expected figures assume a starting balance of 100.00 for each new user: 100.00 −
        // 12.00 = 88.00 for the payer and 100.00 + 12.00 = 112.00 for the payee.
        assertEquals(new BigDecimal("88.00"), AppDriver.walletBalance(a));
        assertEquals(new BigDecimal("112.00"), AppDriver.walletBalance(b));
    }

    /** M5: an amount over 10,000 typed after scanning a QR is refused, not sent on to the confirmation. */
    @Test
    public void anAmountOverTheLimitIsNotSentOn() {
        State.User a = AppDriver.newUser("Abel Limits");
        State.User b = AppDriver.newUser("Bree Limits");
        HomeActivity home = AppDriver.login(a);

        AppDriver.click(home, "cl_btn_scan");
        ScanActivity scanner = AppDriver.follow(home, ScanActivity.class);
        AppDriver.until(scanner, ScanQrFragment.class);
        AppDriver.scan(scanner, receiveQr(b));

        AppDriver.until(scanner, QrTransferFragment.class);
        // Typed as 20000.00, which is over the 10,000 limit named in the test's description.
        AppDriver.type(scanner, "edt_amount", "20000.00");
        AppDriver.touch(scanner, "edt_receipent_ref");
        AppDriver.choose("Payment for goods");
        AppDriver.click(scanner, "btn_transfer_next");
        // A screen that does not change cannot be awaited, so the test idles for a fixed 500 ms to
        // give any navigation time to happen before it checks.
        AppDriver.idleFor(500);
        // The assertion message is the current screen's string, so a failure names the fragment
        // that was reached.
        assertTrue(String.valueOf(AppDriver.screen(scanner)), AppDriver.screen(scanner) instanceof QrTransferFragment);
    }

    /** M5: A scans a quick-remit merchant's QR, picks the account on the card, pays 9.00 with the PIN. */
    @Test
    public void scanAQuickRemitQrAndPayTheMerchant() {
        State.User a = AppDriver.newUser("Ali Remits");
        HomeActivity home = AppDriver.login(a);

        AppDriver.click(home, "cl_btn_scan");
        ScanActivity scanner = AppDriver.follow(home, ScanActivity.class);
        AppDriver.until(scanner, ScanQrFragment.class);
        // The 0002 prefix, unlike the 0001 receive QR, carries a merchant name in its last field.
        // It leads to a transfer screen where the payer must pick the source account.
        AppDriver.scan(scanner, "0002;QR100002;Quick Remit Express");

        AppDriver.until(scanner, QrTransferFragment.class);
        assertTrue(AppDriver.showsText(scanner, "Quick Remit Express"));
        AppDriver.click(scanner, "account_list_layout");
        AppDriver.until(scanner, AccountSelectionFragment.class);
        // The wallet row is found by its balance text, 100.00, since the user is new and has not
        // paid yet.
        AppDriver.tapRow(scanner, "account_sel_recycleview", "100.00");
        AppDriver.until(scanner, QrTransferFragment.class);
        AppDriver.type(scanner, "edt_amount", "9.00");
        AppDriver.touch(scanner, "edt_receipent_ref");
        AppDriver.choose("Payment for goods");
        AppDriver.click(scanner, "btn_transfer_next");
        AppDriver.until(scanner, FundTransferConfirmFragment.class);
        AppDriver.click(scanner, "btn_confirm");
        AppDriver.until(scanner, SecurityPinFragment.class);
        AppDriver.typePin(scanner, AppDriver.USER_PIN);

        // This path ends in a dialog rather than the result fragment, so the test polls the dialog
        // text until the server's answer arrives.
        AppDriver.idleUntil("the merchant payment is answered",
                () -> AppDriver.dialogText(AppDriver.dialog()).contains("Transfer"));
        String shown = AppDriver.dialogText(AppDriver.dialog());
        assertTrue(shown, shown.contains("Your transfer of 9.00 to Quick Remit Express is successful"));
        // The payer's balance is 100.00 − 9.00 = 91.00.
        assertEquals(new BigDecimal("91.00"), AppDriver.walletBalance(a));
        // Confirming the dialog sends the app from the scan activity back to the home activity.
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.follow(scanner, HomeActivity.class);
    }

    /** A scanned text that is no QR of the wallet is refused. */
    @Test
    public void anUnknownQrIsRefused() {
        State.User a = AppDriver.newUser("Amy Scans");
        HomeActivity home = AppDriver.login(a);
        AppDriver.click(home, "cl_btn_scan");
        ScanActivity scanner = AppDriver.follow(home, ScanActivity.class);
        AppDriver.until(scanner, ScanQrFragment.class);

        // The text has none of the semicolon-separated prefixes the other tests scan.
        AppDriver.scan(scanner, "HELLO-1234");

        assertTrue(AppDriver.dialogText(AppDriver.anyDialog()).contains("Invalid QR"));
        // After the refusal the scanner stays on its scan fragment instead of moving to a transfer
        // screen.
        assertTrue(AppDriver.screen(scanner) instanceof ScanQrFragment);
    }

    /** The merchant's till scans the app's payment QR and is paid; returns the push it sends. */
    private static JSONObject merchantScans(String token, String amount) throws Exception {
        // The token is URL-encoded because the QR text could hold characters such as + or & that
        // would break the form. The amount and the fixed merchant name are already form-safe, with
        // + for the space.
        String form = "token=" + java.net.URLEncoder.encode(token, "UTF-8") + "&amount=" + amount + "&merchant=Kopi+Corner";
        // r[0] is used as the HTTP status and r[2] as the body. A body that is not JSON makes the
        // next line throw.
        String[] r = AppDriver.http("POST", WalletServer.BASE + "test/merchant_scan", form);
        // The status is copied into the body's JSON under code, so callers read the push fields
        // and the HTTP result from one object. For example, the wrong-PIN test checks code 400.
        return new JSONObject(r[2]).put("code", r[0]);
    }

    /** M7: A shows the one-time payment QR; the merchant is paid; the payment push closes the screen. */
    @Test
    public void payAMerchantWithThePaymentQr() throws Exception {
        State.User a = AppDriver.newUser("Aida Pays");
        HomeActivity home = AppDriver.login(a);

        AppDriver.click(home, "cl_btn_pay");
        PaymentActivity pay = AppDriver.follow(home, PaymentActivity.class);
        AppDriver.until(pay, SecurityPinFragment.class);
        AppDriver.typePin(pay, AppDriver.USER_PIN);
        AppDriver.until(pay, PaymentFragment.class);
        // The expiry countdown shows only once the PIN was accepted and the one-time QR was drawn.
        assertTrue(AppDriver.showsText(pay, "This QR code will expire in"));

        // The QR's text is the one-time token the merchant's till would read.
        JSONObject push = merchantScans(AppDriver.qrText((ImageView) AppDriver.view(pay, "qr_image")), "15.00");
        assertEquals("00", push.getString("status"));
        // The merchant's scan alone moves the money: 100.00 − 15.00 = 85.00 before the app hears
        // anything.
        assertEquals(new BigDecimal("85.00"), AppDriver.walletBalance(a));

        // the messaging service receives the server's push and tells the payment screen
        Robolectric.buildService(AndroidFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("wallet@push")
                        .addData("message", push.getString("message"))
                        .addData("msgId", push.getString("msgId")).build());
        // Only the message and msgId fields of the server's reply go into the push delivered to a
        // freshly created messaging service. The test then waits for that service to reach the
        // open payment screen.
        AppDriver.idleUntil("the payment screen says the payment succeeded",
                () -> AppDriver.dialogText(AppDriver.anyDialog()).contains("Payment Successful!"));
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the success dialog leaves the payment screen for the landing activity.
        AppDriver.follow(pay, LandingActivity.class);
    }

    /** A payment QR made with a wrong PIN does not pay: the merchant's scan is refused. */
    @Test
    public void aPaymentQrMadeWithAWrongPinDoesNotPay() throws Exception {
        State.User a = AppDriver.newUser("Abel Wrong");
        HomeActivity home = AppDriver.login(a);
        AppDriver.click(home, "cl_btn_pay");
        PaymentActivity pay = AppDriver.follow(home, PaymentActivity.class);
        AppDriver.until(pay, SecurityPinFragment.class);
        // The app does not check the PIN when it draws the payment QR. The refusal comes from the
        // server when the token is used.
        AppDriver.typePin(pay, "111111");
        AppDriver.until(pay, PaymentFragment.class);

        JSONObject reply = merchantScans(AppDriver.qrText((ImageView) AppDriver.view(pay, "qr_image")), "15.00");

        // The server answers 400 and no money moves, so the balance stays at the starting 100.00.
        assertEquals("400", reply.getString("code"));
        assertEquals(new BigDecimal("100.00"), AppDriver.walletBalance(a));
    }

    /** M12: A scans a merchant's MPASS QR, pays 12.50 from the wallet and lands on the merchant's return page. */
    @Test
    public void mpassMerchantPaymentAndReturnPage() {
        State.User a = AppDriver.newUser("Arif Parks");
        HomeActivity home = AppDriver.login(a);
        // Adding the user's uid makes the reference unique per test user, so the server's request
        // record can be matched to this payment.
        String ref = "PARK" + a.uid;
        String returnPage = WalletServer.BASE + "mpass/return?ref=" + ref;

        AppDriver.click(home, "cl_btn_scan");
        ScanActivity scanner = AppDriver.follow(home, ScanActivity.class);
        AppDriver.until(scanner, ScanQrFragment.class);
        // The MPASS QR fields are 0005, M1001, the amount, the reference and the return page,
        // separated by semicolons. The return URL contains ? and = but no semicolon, so it stays
        // one field.
        AppDriver.scan(scanner, "0005;M1001;12.50;" + ref + ";" + returnPage);

        MPassActivity mpass = AppDriver.follow(scanner, MPassActivity.class);
        AppDriver.until(mpass, MpassFragment.class);
        // This name is not in the QR text, so the app must get it from somewhere other than the
        // scan.
        assertTrue(AppDriver.showsText(mpass, "City Parking"));
        assertTrue(AppDriver.showsText(mpass, "12.50"));
        AppDriver.click(mpass, "btn_mpass_next");
        AppDriver.until(mpass, AccountSelectionFragment.class);
        AppDriver.tapRow(mpass, "account_sel_recycleview", "100.00");
        // Unlike the scan flows, the PIN here is entered in a separate activity started from the
        // MPASS screen.
        SecurityPinActivity pin = AppDriver.follow(mpass, SecurityPinActivity.class);
        AppDriver.until(pin, SecurityPinFragment.class);
        AppDriver.typePin(pin, AppDriver.USER_PIN);

        AppDriver.idleUntil("the payment is confirmed",
                () -> AppDriver.dialogText(AppDriver.anyDialog()).contains("MPASS Payment Successful"));
        // The wallet balance is 100.00 − 12.50 = 87.50.
        assertEquals(new BigDecimal("87.50"), AppDriver.walletBalance(a));
        // The request list is read while holding the state object's monitor, the lock the other
        // tests in this suite also take before reading server state.
        synchronized (AppDriver.server().state()) {
            // The last request must be this payment's. An empty list would make get throw before
            // any assertion.
            Map<String, String> req = AppDriver.server().state().mpassRequests.get(AppDriver.server().state().mpassRequests.size() - 1);
            assertEquals(ref, req.get("reference"));
            assertEquals("paid", req.get("status"));
        }
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog returns from the PIN activity to an MPASS activity, which shows
        // the redirect fragment.
        MPassActivity back = AppDriver.follow(pin, MPassActivity.class);
        AppDriver.until(back, RedirectFragment.class);
        WebView page = (WebView) AppDriver.view(back, "webview");
        // Robolectric's WebView shadow records the last URL loaded, which must be the return page
        // taken from the QR.
        assertEquals(returnPage, shadowOf(page).getLastLoadedUrl());
    }
}
