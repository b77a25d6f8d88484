package mpay.apps.mpaywallet.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.qr.PaymentFragment;
import app.session.SessionStore;
import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.LandingActivity;
import mpay.apps.mpaywallet.activities.PaymentActivity;
import mpay.apps.mpaywallet.application.WalletApplication;
import mpay.apps.mpaywallet.AppDriver;

/** The push that reports a QR payment reaches the payment QR screen, which then closes to the landing screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WalletApplication.class)
public class PaymentPushTest {

    @After
    public void clearSession() {
        SessionStore.data.clear();
    }

    @Test
    public void paymentPushClosesThePaymentQrScreen() {
        WalletApplication.instance = (WalletApplication) RuntimeEnvironment.getApplication();
        AppDriver.server();
        SessionStore.data.put("from", "ScanQRPay");
        SessionStore.data.put("accountNo", "5000123412341234");
        SessionStore.data.put("amount", "25.00");
        SessionStore.data.put("accountGroupID", "1");
        SessionStore.data.put("QRTOKEN", "token-for-the-till");
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        activity.showFragment(new PaymentFragment(), false);
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PaymentFragment);

        AndroidFirebaseMessagingService service =
                Robolectric.buildService(AndroidFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("wallet@push")
                .addData("message", "QR Payment of RM 12.00 to Kedai Runcit successful")
                .addData("msgId", "m-42")
                .addData("timestamp", "1700000000000")
                .build());
        shadowOf(getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog on the payment screen", dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Payment Successful!",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
