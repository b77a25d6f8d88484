/*
 * Enrols a first bank account through the fund transfer screens, including a statement photo taken
 * with the camera. The test goes from the transfer button to the own-account option. It accepts
 * the empty bank list dialog, fills the enrolment form through its pickers, and answers the camera
 * request with a small JPEG. It then confirms with the PIN and checks the enrolled account and its
 * stored document on the stub server. pick sets a NumberPicker by its displayed text rather than
 * by a fixed index.
 */
package app.fundtransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.accountselection.SecurityPinFragment;
import mpay.apps.mpaywallet.AppDriver;
import mpay.apps.mpaywallet.activities.FundTransferActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import stub.server.State;

/** Job M4: enrol a bank account with a photo of its statement. */
@RunWith(RobolectricTestRunner.class)
public class BankAccountTest {

    @After
    public void closeTheApp() {
        // Closes the app after the test.
        AppDriver.closeApp();
    }

    @Before
    public void freshDevice() {
        // Starts from a reset device, so the new user has no bank account.
        AppDriver.resetDevice();
    }

    /** Scrolls a picker to the row that shows text and taps Done. */
    private static void pick(FundTransferActivity a, String pickerId, String fieldId, String text) {
        // Touching the field opens its picker.
        AppDriver.touch(a, fieldId);
        NumberPicker picker = (NumberPicker) AppDriver.view(a, pickerId);
        // The row's position among the displayed values. A missing text gives -1, which the next
        // assertion catches.
        int row = Arrays.asList(picker.getDisplayedValues()).indexOf(text);
        assertTrue(text + " not in " + Arrays.toString(picker.getDisplayedValues()), row >= 0);
        // A picker's values start at its minimum, so with a minimum of 1, row 1 is value 2.
        picker.setValue(picker.getMinValue() + row);
        AppDriver.click(a, "btn_select");
    }

    /** M4: A has no bank account yet, enrols a CIMB savings account with a statement photo and the PIN. */
    @Test
    public void enrolABankAccountWithAStatementPhoto() throws Exception {
        State.User a = AppDriver.newUser("Aisyah Enrols");
        HomeActivity home = AppDriver.login(a);
        // The account number ends in "3456", the digits the success dialog is checked for.
        String accNo = "70" + a.uid + "3456";

        AppDriver.click(home, "cl_btn_transfer");
        FundTransferActivity transfer = AppDriver.follow(home, FundTransferActivity.class);
        AppDriver.until(transfer, FundTransferOptionFragment.class);
        AppDriver.tapRow(transfer, "fundtransfer_recycleview", "To Own Bank Account");
        AppDriver.until(transfer, BankAccountSelectionFragment.class);
        // A user with no bank account first sees the empty list dialog, and accepting it leads to
        // the enrolment form.
        assertTrue(AppDriver.dialogText(AppDriver.dialog()).contains("Bank list empty"));
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        AppDriver.until(transfer, EnrolBankAccountFragment.class);
        pick(transfer, "picker_bank_sel", "edt_recipient_bank", "CIMB Bank");
        pick(transfer, "picker_account_type", "edt_bank_account_type", "Savings");
        AppDriver.type(transfer, "edt_bank_account_description", "Salary");
        AppDriver.type(transfer, "edt_bank_account_no", accNo);
        AppDriver.click(transfer, "btn_next");

        AppDriver.until(transfer, BankStatementFragment.class);
        AppDriver.click(transfer, "btn_bank_account_statement");
        AlertDialog options = AppDriver.dialog();
        assertNotNull("no photo options", options);
        // Clicks the first photo option, which the next lines expect to open the camera.
        options.getListView().performItemClick(options.getListView().getChildAt(0), 0, 0);
        AppDriver.idleFor(50);

        // the camera app takes the photo into the place the app asked for
        ShadowActivity.IntentForResult camera = shadowOf(transfer).getNextStartedActivityForResult();
        // The camera request asks for the photo to be written to the address in EXTRA_OUTPUT, so
        // the test supplies the image there.
        assertNotNull("the camera was not opened", camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A white 60 by 80 bitmap, compressed as JPEG at quality 90, serves as the photo.
        Bitmap page = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Registers those bytes as the content at the photo's address, so the app can read the
        // image when it opens that address.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
        // Returns RESULT_OK with no data intent, since the photo is already at the requested
        // address.
        shadowOf(transfer).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppDriver.idleFor(50);

        AppDriver.click(transfer, "btn_submit");
        SecurityPinActivity pin = AppDriver.follow(transfer, SecurityPinActivity.class);
        AppDriver.until(pin, SecurityPinFragment.class);
        AppDriver.typePin(pin, AppDriver.USER_PIN);

        AppDriver.idleUntil("the enrolment is answered",
                () -> AppDriver.dialogText(AppDriver.dialog()).contains("Bank Account"));
        // The success text quotes the account number's last digits, 3456.
        assertTrue(AppDriver.dialogText(AppDriver.dialog()), AppDriver.dialogText(AppDriver.dialog()).contains("3456) has been enrolled"));
        synchronized (AppDriver.server().state()) {
            State st = AppDriver.server().state();
            State.BankAccount enrolled = null;
            // The last bank account that belongs to the user is the one enrolled.
            for (State.BankAccount b : st.bankAccounts) {
                if (b.uid.equals(a.uid)) {
                    enrolled = b;
                }
            }
            assertNotNull("no bank account enrolled on the server", enrolled);
            assertEquals(accNo, enrolled.accNo);
            // The server stores CIMB Bank as bank id "2" and Savings as account type "1".
            assertEquals("2", enrolled.bankId);
            assertEquals("1", enrolled.accTypeId);
            assertEquals("1", enrolled.docStatusId);
            // The statement document is stored under the account's document name and is not empty.
            assertTrue("no statement photo on the server", !st.documents.get(enrolled.docName).isEmpty());
        }
    }
}
