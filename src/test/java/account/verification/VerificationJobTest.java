/*
 * Robolectric tests of the account verification flow, each run on a freshly reset device and
 * closed afterwards. Every test creates a not yet verified user on the test server and opens the
 * ID screen with `toVerification`. It then chains the step helpers: `idPhoto`, `selfie`, the
 * address form, then either `humanCheck` for adults or the parent screens for minors. Results are
 * checked three ways: the fragment currently shown, entries in the shared SessionStore.data map,
 * and the server's user records. Those records are read and written only inside `synchronized
 * (server().state())`.
 */
package account.verification;

import static mpay.apps.mpaywallet.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.accountselection.Camera2Fragment;
import app.accountselection.RecaptchaFragment;
import app.register.RegistrationJobTest;
import app.register.personal.RegisterTacFragment;
import app.session.SessionStore;
import mpay.apps.mpaywallet.activities.AccountVerificationActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import stub.server.State;

/**
 * K1-K5 account verification, from the logged-in home of a user not yet verified (account tab,
 * "Account Verification", "Verify Now"), against the server stand-in. Photos are real pixels
 * (native graphics): the server's face match compares the ID photo with the selfie.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerificationJobTest {

    @After
    public void closeTheApp() {
        closeApp();
    }

    /**
     * The same picture serves as both ID photo and selfie, so the server's face match passes; the
     * refused case uses a picture that differs in the last argument.
     */
    private static final byte[] FACE = greyPicture(120, 160, 128);

    @Before
    public void freshDevice() {
        resetDevice();
    }

    // ------------------------------------------------------------------ K1

    @Test
    public void theUserChoosesTheIdTypeAndPhotographsTheId() {
        AccountVerificationActivity v = toVerification(unverified("Id Photo", 30));

        idPhoto(v, "Passport");

        assertTrue(screen(v) instanceof SelfieVerificationFragment);
        // The chosen label is stored as the code sent to the server, not as the label text.
        assertEquals("3", SessionStore.data.get("idType_id"));
        assertFalse(SessionStore.data.get("idImgString").isEmpty());
        // The uploaded image name is checked to embed the user's ID number.
        assertTrue(SessionStore.data.get("idImageName").contains(SessionStore.data.get("IDno")));
    }

    @Test
    public void submittingWithoutAnIdPhotoIsRefused() {
        AccountVerificationActivity v = toVerification(unverified("No Photo", 30));
        // The ID type is chosen but no photo is taken, so Submit must stop on the ID screen.
        RegistrationJobTest.choose(v, "edt_id_type", "MyKad");

        click(v, "btn_acc_info_verify_submit");

        assertTrue(dialogText(dialog()).contains("Please Select Your ID Image"));
        assertTrue(screen(v) instanceof IdVerificationFragment);
    }

    @Test
    public void theIdPhotoStillCountsAfterTheUserLeavesAndReturns() {
        AccountVerificationActivity v = toVerification(unverified("Id Return", 30));
        RegistrationJobTest.choose(v, "edt_id_type", "MyKad");
        click(v, "btn_upload_photo");
        click(v, "btn_camera_capture");
        takePhoto(v, FACE);
        assertTrue(screen(v) instanceof IdVerificationFragment);

        // The photo taken before leaving must survive the activity going to the background and
        // coming back, or Submit would raise the missing-photo dialog.
        leaveAndReturn(v);
        click(v, "btn_acc_info_verify_submit");

        assertTrue(screen(v) instanceof SelfieVerificationFragment);
    }

    // ------------------------------------------------------------------ K2

    @Test
    public void aSelfieThatMatchesTheIdPassesTheFaceMatch() {
        State.User u = unverified("Face Match", 30);
        AccountVerificationActivity v = toVerification(u);
        idPhoto(v, "MyKad");

        selfie(v, FACE);

        assertTrue(screen(v) instanceof UtilityVerificationFragment);
        // The server result and the session entry must agree on the same eKYC record.
        synchronized (server().state()) {
            assertEquals("passed", u.docs.get("ekyc"));
            assertEquals(u.ekycId, SessionStore.data.get("ekyc_id"));
        }
    }

    @Test
    public void aSelfieOfSomeoneElseIsRefused() {
        State.User u = unverified("Other Face", 30);
        AccountVerificationActivity v = toVerification(u);
        idPhoto(v, "MyKad");

        click(v, "btn_upload_photo");
        // Repeats the steps of `selfie` by hand, because that helper waits for the address screen,
        // which a refused match never opens.
        takePhoto(v, greyPicture(120, 160, 10));
        click(v, "btn_cancel");
        settle();

        assertTrue(dialogText(dialog()).contains("The selfie does not match the ID photo"));
        synchronized (server().state()) {
            assertEquals("failed", u.docs.get("ekyc"));
        }
    }

    // ------------------------------------------------------------------ K3

    @Test
    public void theAddressReadFromTheIdIsOfferedAndConfirmed() {
        State.User u = unverified("Address Check", 30);
        AccountVerificationActivity v = toVerification(u);
        idPhoto(v, "MyKad");
        selfie(v, FACE);

        // Settling first lets the server's reading of the ID reach the form before its fields are
        // read.
        settle();
        assertEquals("1 Jalan Ujian", text(v, "edt_address_line_1"));
        assertEquals("47300", text(v, "edt_postcode"));
        assertEquals("Petaling Jaya", text(v, "edt_city"));
        assertEquals("MALAYSIA", text(v, "edt_nation"));
        type(v, "edt_mother_maiden", "Siti Aminah");
        click(v, "btn_kyc_finish");

        assertTrue(screen(v) instanceof RecaptchaFragment);
        assertEquals("Siti Aminah", SessionStore.data.get("motherMaidenName"));
        // These session values come from the confirmed address, and the age check marks this
        // 30-year-old as an adult; K5 expects "0" for a 15-year-old.
        assertEquals("130", SessionStore.data.get("add_country"));
        assertEquals("12", SessionStore.data.get("state"));
        assertEquals("1", SessionStore.data.get("isAdult"));
    }

    // ------------------------------------------------------------------ K4

    @Test
    public void anAdultPassesTheHumanCheckAndTheDocumentsAreUploaded() throws Exception {
        State.User u = unverified("Adult Upload", 30);
        AccountVerificationActivity v = toVerification(u);
        idPhoto(v, "MyKad");
        selfie(v, FACE);
        settle();
        type(v, "edt_mother_maiden", "Siti Aminah");
        click(v, "btn_kyc_finish");
        String idNo = SessionStore.data.get("IDno");
        assertNotNull(idNo);

        humanCheck(v);

        // The dialog text doubles as the failure message, so an unexpected server reply is shown
        // in the report.
        assertTrue(dialogText(dialog()), dialogText(dialog()).contains("File uploaded Successfully."));
        // Every Robolectric log line written during the run is scanned, so the ID number must not
        // appear in any tag's message.
        for (org.robolectric.shadows.ShadowLog.LogItem line : org.robolectric.shadows.ShadowLog.getLogs()) {
            assertFalse("the ID number was written to the log: " + line.tag, line.msg.contains(idNo));
        }
        synchronized (server().state()) {
            assertEquals("1", u.kycStatus);
            assertEquals("4", u.docStatus);
            assertEquals("Siti Aminah", u.motherMaidenName);
        }
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        follow(v, HomeActivity.class);
    }

    // ------------------------------------------------------------------ K5

    @Test
    public void aMinorConfirmsAKnownParentWithTheParentsSmsCode() {
        // The parent is an ordinary registered user, so their IC number is already known to the
        // server.
        State.User parent = newUser("Known Parent");
        State.User minor = unverified("Young Saver", 15);
        AccountVerificationActivity v = toVerification(minor);
        idPhoto(v, "MyKad");
        selfie(v, FACE);
        settle();
        type(v, "edt_mother_maiden", "Siti Aminah");
        click(v, "btn_kyc_finish");
        assertTrue(screen(v) instanceof ParentIdFragment);
        assertEquals("0", SessionStore.data.get("isAdult"));

        type(v, "edt_parents_ic", parent.idno);
        click(v, "btn_next");
        settle();
        // A known IC leads to a confirmation screen that shows the parent's name on record.
        assertTrue(showsText(v, parent.name));
        click(v, "btnYes");
        settle();
        assertTrue(screen(v) instanceof RegisterTacFragment);
        String code;
        synchronized (server().state()) {
            // The SMS code goes to the parent's mobile, not the minor's, and is read back from the
            // server's record for that number.
            code = server().state().lastCode(parent.mobile);
        }
        assertNotNull("no code was texted to the parent", code);
        type(v, "edt_tac_code", code);
        click(v, "btn_register_step3_continue");
        settle();

        assertEquals("ID Image Uploaded Successfully", toast());
        follow(v, HomeActivity.class);
        synchronized (server().state()) {
            assertNotNull("no parent on record", minor.parent);
            assertEquals(parent.idno, minor.parent.get("parentIdNo"));
            assertEquals(parent.mobile, minor.parent.get("parentMobileNo"));
        }
    }

    @Test
    public void aMinorRegistersANewParentWithTheParentsIdPhotoAndSmsCode() {
        State.User minor = unverified("Young Starter", 14);
        String parentIc;
        String parentMobile;
        synchronized (server().state()) {
            // The server's next numeric id makes the parent's IC and mobile unique across tests: n
            // = 42 gives "700202000042" and "601700000042".
            int n = Integer.parseInt(server().state().id());
            parentIc = String.format(java.util.Locale.ROOT, "700202%06d", n);
            parentMobile = String.format(java.util.Locale.ROOT, "6017%08d", n);
        }
        AccountVerificationActivity v = toVerification(minor);
        idPhoto(v, "MyKad");
        selfie(v, FACE);
        settle();
        type(v, "edt_mother_maiden", "Siti Aminah");
        click(v, "btn_kyc_finish");
        type(v, "edt_parents_ic", parentIc);
        click(v, "btn_next");
        settle();

        // An IC the server does not know opens the new-parent form with that IC already filled in.
        assertTrue(screen(v) instanceof ParentVerificationFragment);
        assertEquals(parentIc, text(v, "edt_parent_ic"));
        type(v, "edt_parents_info_name", "Hassan Ali");
        type(v, "edt_parents_mobile_no", parentMobile);
        type(v, "edt_parents_email", "hassan." + parentIc + "@parent.example");
        click(v, "btn_photo_parents");
        pickItem(0); // Take Photo
        takePhoto(v, greyPicture(160, 120, 90));
        click(v, "btn_submit");
        settle();
        String code;
        synchronized (server().state()) {
            code = server().state().lastCode(parentMobile);
        }
        assertNotNull("no code was texted to the parent", code);
        type(v, "edt_tac_code", code);
        click(v, "btn_register_step3_continue");
        settle();

        assertEquals("ID Image Uploaded Successfully", toast());
        follow(v, HomeActivity.class);
        synchronized (server().state()) {
            assertEquals("Hassan Ali", minor.parent.get("parentName"));
            assertEquals(parentMobile, minor.parent.get("parentMobileNo"));
            // The parent's ID image must be stored on the server under the name recorded for the
            // parent.
            assertTrue(server().state().documents.containsKey(minor.parent.get("idImageName")));
        }
    }

    // ------------------------------------------------------------------ steps

    /** A registered user whose account is not verified yet, {@code age} years old today. */
    static State.User unverified(String name, int age) {
        State.User u = newUser(name);
        synchronized (server().state()) {
            u.kycStatus = "0";
            u.docStatus = "0";
            // LocalDate.toString gives yyyy-MM-dd, so removing the dashes leaves eight digits. The
            // extra ten days put the birthday safely in the past, so the user has turned `age` but
            // not `age + 1`.
            u.dob = LocalDate.now().minusYears(age).minusDays(10).toString().replace("-", "");
        }
        return u;
    }

    /** Logs in; account tab, "Account Verification", "Verify Now": the ID screen. */
    static AccountVerificationActivity toVerification(State.User u) {
        HomeActivity h = login(u);
        click(h, "account_fragment");
        tapRow(h, "recyclerview_menu", "Account Verification");
        // The prompt must offer "Verify Now" before its positive button is pressed.
        assertTrue(dialogText(dialog()), dialogText(dialog()).contains("Verify Now"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        AccountVerificationActivity v = follow(h, AccountVerificationActivity.class);
        assertTrue(screen(v) instanceof IdVerificationFragment);
        return v;
    }

    /** K1: the ID type, then the camera screen's photo of the ID, then Submit. */
    static void idPhoto(AccountVerificationActivity v, String idType) {
        RegistrationJobTest.choose(v, "edt_id_type", idType);
        click(v, "btn_upload_photo");
        assertTrue(screen(v) instanceof Camera2Fragment);
        click(v, "btn_camera_capture");
        takePhoto(v, FACE);
        assertTrue(screen(v) instanceof IdVerificationFragment);
        assertEquals(idType, text(v, "edt_id_type"));
        click(v, "btn_acc_info_verify_submit");
    }

    /** K2: the selfie taken with the camera, then Next (the server's face match). */
    static void selfie(AccountVerificationActivity v, byte[] picture) {
        assertTrue(screen(v) instanceof SelfieVerificationFragment);
        click(v, "btn_upload_photo");
        takePhoto(v, picture);
        click(v, "btn_cancel");
        settle();
        // A single settle may not be enough for the face-match reply, so this waits until the
        // address screen is shown, using the text as its description.
        idleUntil("the address screen opens", () -> screen(v) instanceof UtilityVerificationFragment);
    }

    /**
     * K4: the human-check page, ticked by the user; Continue hands the page's answer to the app.
     * (Robolectric's WebView runs no JavaScript: the page is fetched as the WebView loaded it and
     * its checkRecaptcha() answer, the token for the ticked box, is given to the page's bridge.)
     */
    static void humanCheck(AccountVerificationActivity v) throws Exception {
        assertTrue(screen(v) instanceof RecaptchaFragment);
        WebView web = (WebView) view(v, "recaptcha_wv");
        // The page URL is captured before Continue, because Continue replaces the last loaded URL
        // with the javascript: call checked next.
        String url = shadowOf(web).getLastLoadedUrl();
        click(v, "btnContinue");
        assertEquals("javascript:Android.onData(checkRecaptcha())", shadowOf(web).getLastLoadedUrl());
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        String page;
        try (InputStream in = c.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Pulls the quoted value that the page's script returns when the box is checked, that is,
        // the text between quotes after `checked ? `.
        Matcher m = Pattern.compile("checked \\? '([^']+)'").matcher(page);
        assertTrue("no human-check answer on the page", m.find());
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        // The bridge's class is not visible here, so `onData` is found and invoked by reflection
        // with the page's answer.
        bridge.getClass().getMethod("onData", String.class).invoke(bridge, m.group(1));
        settle();
    }

    /** Taps item {@code position} of the shown list dialog. */
    static void pickItem(int position) {
        android.app.Dialog d = anyDialog();
        // Handles both AppCompat and framework dialogs, since either kind may show the list.
        android.widget.ListView list = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        // Uses the laid-out child at that position, so the item must be on screen. Idling the main
        // looper afterwards runs the click's handlers before the test goes on.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String text(AccountVerificationActivity v, String idName) {
        return ((android.widget.TextView) view(v, idName)).getText().toString();
    }
}
