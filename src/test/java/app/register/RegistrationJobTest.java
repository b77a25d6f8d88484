/*
 * Runs the registration journey of a new device under Robolectric. The journey goes from the
 * welcome screen through the two detail steps, the texted code, PIN entry and confirmation, and
 * the biometric offer, ending on the completed screen. Each test then checks the session, the
 * saved preferences and the user record on the server. The static helpers build on each other in
 * order: applicant, toMobileStep, toCodeScreen, toPinConfirmation, register. Each test stops the
 * journey at the step it examines. The helpers also supply choose, which picks a list row, and
 * deliverPdu, which builds an SMS. Server state is only read while holding its monitor.
 * SessionStore is static, so a freshly reset device is needed before every test.
 */
package app.register;

import static mpay.apps.mpaywallet.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.register.personal.RegisterCompletedFragment;
import app.register.personal.RegisterStep2Fragment;
import app.register.personal.RegisterTacFragment;
import app.session.SessionStore;
import app.ui.SelectionDialog;
import account.verification.IdVerificationFragment;
import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.AccountVerificationActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.LandingActivity;
import mpay.apps.mpaywallet.activities.PinCreateActivity;
import mpay.apps.mpaywallet.activities.RegisterActivity;
import mpay.apps.mpaywallet.services.SmsReceiver;
import stub.server.State;

/**
 * S2 register, S8 the choice of verification after registering, B2 the SMS code read into the
 * code screen: from the welcome screen of a new device, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobTest {

    /** The details a new user types in. */
    static final class Applicant {
        /**
         * Typed as the full name on step 1. applicant also derives the email from it.
         */
        String name;
        /**
         * The email is unique per applicant and is the key used to look up the user on the server.
         */
        String email;
        /**
         * Always 6013 followed by eight digits from the server's id counter, so each applicant
         * gets a fresh number unless a test overwrites it.
         */
        String mobile;
        /**
         * Always 850505 followed by six digits. For this prefix the test expects the server to
         * record 19850505 as the date of birth.
         */
        String idno;
        boolean noMarketing; // reads the privacy policy on step 2 and declines marketing messages
    }

    @Before
    public void freshDevice() {
        // SessionStore and the saved preferences outlive a test, so the device is reset before
        // each one.
        resetDevice();
    }

    // ------------------------------------------------------------------ S2

    @Test
    public void aNewUserRegistersWithTheSmsCodeAndAPinAndIsLoggedIn() {
        Applicant p = applicant("Nur Aisyah");
        // Declining marketing makes the test expect a marketing flag of 0 on the server.
        p.noMarketing = true;

        PinCreateActivity done = register(p, "246810");

        assertTrue(screen(done) instanceof RegisterCompletedFragment);
        assertNotNull("not logged in after registering", SessionStore.session);
        // Server state is read while holding its monitor, like every other read of it in this
        // class.
        synchronized (server().state()) {
            State.User u = server().state().user(p.email);
            assertNotNull("the server holds no such user", u);
            assertEquals("246810", u.pin);
            assertEquals(p.mobile, u.mobile);
            assertEquals(p.idno, u.idno);
            assertEquals("19850505", u.dob);
            assertEquals("0", u.marketingFlag);
            // The session the app now holds belongs to the user just created, which proves
            // registering also logged in.
            assertEquals(u.username, server().state().sessionUser(SessionStore.sessionId).username);
        }
        // The email is saved as the username preference for later sign-ins.
        assertEquals(p.email, prefs("username"));
    }

    @Test
    public void aSecondAccountWithTheSameMobileIsRefused() {
        State.User first = newUser("First Owner");
        Applicant p = applicant("Second Owner");
        // Reusing the first user's mobile is what triggers the server's duplicate-number refusal.
        p.mobile = first.mobile;

        RegisterActivity r = toMobileStep(p);
        click(r, "btn_register_continue");
        settle();

        assertTrue(dialogText(anyDialog()), dialogText(anyDialog()).contains("This mobile number is already registered"));
        // After the refusal the app stays on step 2.
        assertTrue(screen(r) instanceof RegisterStep2Fragment);
        synchronized (server().state()) {
            // No user record was made for the second applicant's email.
            assertNull(server().state().user(p.email));
        }
    }

    @Test
    public void aWrongSmsCodeIsRefusedOnTheCodeScreen() {
        Applicant p = applicant("Wrong Code");
        RegisterActivity r = toCodeScreen(p);

        // The typed code always differs from the one texted: if the real code is 000000 it types
        // 111111, otherwise 000000.
        type(r, "edt_tac_code", "000000".equals(code(p)) ? "111111" : "000000");
        click(r, "btn_register_step3_continue");
        settle();

        // The refusal shows as an error on the code field itself, not as a dialog.
        assertEquals(r.getString(R.string.error_invalid_tac), ((EditText) view(r, "edt_tac_code")).getError().toString());
        // started(r) recorded nothing, so no next screen was opened.
        assertTrue(started(r).isEmpty());
    }

    @Test
    public void aConfirmationThatDiffersFromThePinIsRefused() {
        Applicant p = applicant("Two Pins");
        PinCreateActivity confirm = toPinConfirmation(p, "135790");

        // Differs from 135790 only in the last digit.
        type(confirm, "edt_pin_create", "135791");
        click(confirm, "btn_register_continue");

        assertTrue(dialogText(dialog()).contains(confirm.getString(R.string.pin_mismatch_text)));
        synchronized (server().state()) {
            // The mismatch is caught on the device, so no user exists on the server.
            assertNull(server().state().user(p.email));
        }
    }

    @Test
    public void aUserWhoCancelsTheFingerprintPromptIsStillLoggedIn() {
        Applicant p = applicant("No Finger");
        PinCreateActivity confirm = toPinConfirmation(p, "135790");
        type(confirm, "edt_pin_create", "135790");
        click(confirm, "btn_register_continue");
        settle();
        // Dismisses the PIN-success dialog. The biometric offer follows it.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogText(dialog()).contains(confirm.getString(R.string.message_setup_biometric)));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE); // yes, then the user cancels the prompt
        // Takes the fragment's biometricHelper field through the field helper and uses it as the
        // prompt's callback, so the test can report what the sensor would.
        BiometricPrompt.AuthenticationCallback sensor = (BiometricPrompt.AuthenticationCallback) field(screen(confirm), "biometricHelper");
        // ERROR_NEGATIVE_BUTTON is the error BiometricPrompt reports when the user taps the
        // prompt's cancel button.
        sensor.onAuthenticationError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Cancel");
        settle();

        idleUntil("the choice screen shows", () -> screen(confirm) instanceof RegisterCompletedFragment);
        assertNotNull("not logged in after registering", SessionStore.session);
        // A cancelled prompt stores false for biometric sign-in but still finishes registration.
        assertEquals("false", prefs("setBioLogin"));
    }

    // ------------------------------------------------------------------ S8

    @Test
    public void afterRegisteringTheUserChoosesDueDiligenceOrSkipsToHome() {
        Applicant p = applicant("Choose Later");
        PinCreateActivity done = register(p, "112233");

        click(done, "btn_cdd");
        // Due diligence opens the ID verification screen in its own activity.
        AccountVerificationActivity v = follow(done, AccountVerificationActivity.class);
        assertTrue(screen(v) instanceof IdVerificationFragment);
        // SessionStore.data carries the ID number and mobile from registration into verification.
        assertEquals(p.idno, SessionStore.data.get("IDno"));
        assertEquals(p.mobile, SessionStore.data.get("mobileNo"));

        // The skip button is tapped on the same completed screen, now leading to home.
        click(done, "btn_skip_later");
        HomeActivity h = follow(done, HomeActivity.class);
        settle();
        // The home screen shows a wallet balance of 0.00 for a just-registered user.
        assertTrue("the new wallet is not shown", showsText(h, "0.00"));
    }

    // ------------------------------------------------------------------ B2

    @Test
    public void theSmsWithTheCodeFillsTheCodeField() {
        Applicant p = applicant("Sms Reader");
        RegisterActivity r = toCodeScreen(p);

        // Uses the intent action and the pdus and format extras that the platform's SMS delivery
        // uses, with format 3gpp matching the GSM PDU that deliverPdu builds.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{deliverPdu("62003", "Your MPay TAC is " + code(p) + ". Do not share it.")});
        sms.putExtra("format", "3gpp");
        // The receiver is called directly with the application context instead of through a
        // broadcast.
        new SmsReceiver().onReceive(r.getApplicationContext(), sms);
        idleFor(50);

        // The receiver has put the texted code into the code field with no typing.
        assertEquals(code(p), ((EditText) view(r, "edt_tac_code")).getText().toString());
        click(r, "btn_register_step3_continue");
        follow(r, PinCreateActivity.class);
        synchronized (server().state()) {
            // Once the code is used, the server holds no code for that mobile any more.
            assertNull("the code was not used", server().state().smsCodes.get(p.mobile));
        }
    }

    // ------------------------------------------------------------------ steps

    static Applicant applicant(String name) {
        // Every applicant field comes from one number n taken from the server's id counter, so
        // applicants in a test never collide.
        Applicant p = new Applicant();
        int n;
        synchronized (server().state()) {
            // The server's id must be numeric, or parseInt throws.
            n = Integer.parseInt(server().state().id());
        }
        p.name = name;
        p.email = name.toLowerCase(Locale.ROOT).replace(" ", "") + "." + n + "@signup.example";
        // With n = 42 this gives 601300000042. An n over eight digits makes the number longer.
        p.mobile = String.format(Locale.ROOT, "6013%08d", n);
        // With n = 42 this gives 850505000042.
        p.idno = String.format(Locale.ROOT, "850505%06d", n);
        return p;
    }

    /** The code the server texted to the applicant's phone. */
    static String code(Applicant p) {
        synchronized (server().state()) {
            // Returns the latest code the server sent to that mobile, so a resent code replaces an
            // older one.
            return server().state().lastCode(p.mobile);
        }
    }

    /** Welcome screen → Register → step 1 (personal and job details) → step 2 with the mobile typed. */
    static RegisterActivity toMobileStep(Applicant p) {
        // The helper starts from the welcome screen of the freshly reset device.
        LandingActivity l = openLanding();
        click(l, "btn_reg");
        RegisterActivity r = follow(l, RegisterActivity.class);
        settle();
        type(r, "edt_fullname", p.name);
        type(r, "edt_email", p.email);
        // This is this class's three-argument choose, which opens the field's pick list and taps
        // the exact row.
        choose(r, "edt_nationality", "MALAYSIA");
        type(r, "edt_identity_card", p.idno);
        choose(r, "edt_job_level", "Executive");
        choose(r, "edt_job_specialisation", "Engineering");
        type(r, "edt_company_name", "Acme Works");
        click(r, "btn_next");
        // Step 1 must accept all the fields above before step 2 opens.
        assertTrue("step 2 did not open", screen(r) instanceof RegisterStep2Fragment);
        // The privacy policy page is where the marketing consent box lives. Ticking it declines
        // marketing, and done returns to step 2.
        if (p.noMarketing) {
            click(r, "txt_register_privacy_policy");
            assertTrue(showsText(r, r.getString(R.string.signin_txt_privacy_policy_title)));
            click(r, "cb_marketing_consent");
            click(r, "btn_privacy_policy_done");
            assertTrue(screen(r) instanceof RegisterStep2Fragment);
        }
        // The mobile is typed but not submitted, so callers decide whether to continue or test the
        // refusal.
        type(r, "edt_mobile_number", p.mobile);
        return r;
    }

    /**
     * The helper submits the mobile, waits until the server's reply opens the code screen, and
     * checks that a code was really texted before handing the activity back.
     */
    static RegisterActivity toCodeScreen(Applicant p) {
        RegisterActivity r = toMobileStep(p);
        click(r, "btn_register_continue");
        idleUntil("the code screen opens", () -> screen(r) instanceof RegisterTacFragment);
        settle();
        assertNotNull("no code was texted", code(p));
        return r;
    }

    /** Up to the PIN confirmation: the code typed from the phone, the PIN typed once. */
    static PinCreateActivity toPinConfirmation(Applicant p, String pin) {
        RegisterActivity r = toCodeScreen(p);
        // The code is read from the server's record rather than from an SMS.
        type(r, "edt_tac_code", code(p));
        click(r, "btn_register_step3_continue");
        PinCreateActivity create = follow(r, PinCreateActivity.class);
        type(create, "edt_pin_create", pin);
        click(create, "btn_register_continue");
        // The first PIN entry asks for the PIN again. Confirming that dialog starts a new
        // PinCreateActivity for the second entry, which follow returns.
        assertTrue(dialogText(dialog()).contains(create.getString(R.string.pin_reenter_text)));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        return follow(create, PinCreateActivity.class);
    }

    /** The whole registration; returns the PIN screen's activity once the choice screen shows. */
    static PinCreateActivity register(Applicant p, String pin) {
        // The confirmation activity is the second PinCreateActivity, not the one used for the
        // first entry.
        PinCreateActivity confirm = toPinConfirmation(p, pin);
        type(confirm, "edt_pin_create", pin);
        click(confirm, "btn_register_continue");
        settle();
        // The dialog text is the failure message, so an unexpected dialog is shown in the report.
        assertTrue(dialogText(dialog()), dialogText(dialog()).contains(confirm.getString(R.string.pin_setup_successful_message)));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue("biometric sign-in was not offered", dialogText(dialog()).contains(confirm.getString(R.string.message_setup_biometric)));
        // The negative button declines biometric sign-in, so register always ends without
        // biometrics.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE); // not now
        settle();
        // The completed screen appears in the same confirmation activity after the server has
        // answered.
        idleUntil("the choice screen shows", () -> screen(confirm) instanceof RegisterCompletedFragment);
        return confirm;
    }

    /** Focuses (or taps) a pick-list field and taps the row that reads exactly {@code value}. */
    public static void choose(Activity a, String idName, String value) {
        View field = view(a, idName);
        // Focus comes first because, in this flow, focusing the field can open its pick list by
        // itself.
        if (!field.isFocused()) {
            field.requestFocus();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // The field is clicked only when no SelectionDialog is showing, so a list already opened
        // by focus is not opened a second time.
        if (!(ShadowDialog.getLatestDialog() instanceof SelectionDialog) || !ShadowDialog.getLatestDialog().isShowing()) {
            field.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no pick list for " + idName, d instanceof SelectionDialog && d.isShowing());
        ViewGroup rows = d.findViewById(R.id.selection_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The match must be exact, so the label MALAYSIA does not match Malaysia.
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(value)) {
                rows.getChildAt(i).performClick();
                shadowOf(android.os.Looper.getMainLooper()).idle();
                // Tapping the row must copy its text into the field; otherwise the pick failed.
                assertEquals(value, ((TextView) field).getText().toString());
                return;
            }
        }
        // Reached only when no row equals value. The message names both the value and the field.
        throw new AssertionError("no row " + value + " for " + idName);
    }

    /** A GSM SMS-DELIVER PDU (no SMSC, 7-bit text), as the phone receives the server's text. */
    static byte[] deliverPdu(String from, String text) {
        // Builds the PDU byte by byte in the SMS-DELIVER order: header, sender address, timestamp,
        // length, then the packed text.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This is the zero-length SMSC part named in the doc comment.
        out.write(0x00);
        out.write(0x04);
        // The address length counts digits, not bytes: 62003 gives 5.
        out.write(from.length());
        out.write(0x81);
        // Digits are packed two to a byte with the first digit in the low nibble. For example,
        // 62003 becomes 0x26, 0x00, 0xF3.
        for (int i = 0; i < from.length(); i += 2) {
            int lo = from.charAt(i) - '0';
            // An odd count pads the last high nibble with 0xF, as the 3 in 62003 shows.
            int hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            out.write((hi << 4) | lo);
        }
        // These are the protocol identifier and the data coding scheme, both zero. In the
        // SMS-DELIVER layout a zero coding scheme means the default 7-bit alphabet that the loop
        // below packs.
        out.write(0x00);
        out.write(0x00);
        // Writes a fixed seven-byte timestamp field, the same for every PDU this builds.
        out.write(new byte[]{0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The length is counted in characters, since each one becomes a 7-bit septet. write keeps
        // only the low eight bits of this count.
        out.write(text.length());
        int acc = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++) {
            // Each character's low seven bits are laid above the bits still waiting. For example,
            // Y (0x59) then o (0x6F) gives acc = 0x37D9 with 14 bits.
            acc |= (text.charAt(i) & 0x7F) << bits;
            bits += 7;
            // Whole bytes are written as soon as eight bits are waiting. In the example, 0xD9 is
            // written and 0x37 is kept with six bits left.
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>>= 8;
                bits -= 8;
            }
        }
        // Leftover bits become one last byte. Five characters make 35 bits: four bytes are written
        // in the loop and the remaining three bits form the fifth byte.
        if (bits > 0) {
            out.write(acc & 0xFF);
        }
        return out.toByteArray();
    }
}
