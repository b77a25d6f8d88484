/*
 * Robolectric tests of sign-in settings: account reset on a new device (S4), wallet and card PIN
 * changes (S5), biometric sign-in on and off (S6) and the first-login slides (S7). Each test
 * starts on a reset device and closes the app afterwards. The PIN flows share `newPin`: the PIN is
 * typed on one PinCreateActivity, a prompt is confirmed, and a second PinCreateActivity takes the
 * repeat. The account-tab flows enter through `fromAccountTab`, which leads to the PIN screen.
 * Outcomes are checked against server user records read under `synchronized (server().state())`,
 * and against stored preferences.
 */
package app.accountselection;

import static mpay.apps.mpaywallet.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.biometric.BiometricPrompt;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.otp.OtpPreferences;
import app.register.personal.RegisterTacFragment;
import app.session.SessionStore;
import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.IntroActivity;
import mpay.apps.mpaywallet.activities.LandingActivity;
import mpay.apps.mpaywallet.activities.PinCreateActivity;
import mpay.apps.mpaywallet.activities.ReloginActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import stub.server.State;

/**
 * S4 account reset on a new device, S5 wallet PIN change, S6 biometric sign-in on and off, S7 the
 * onboarding slides after the first login: from the welcome screen or the logged-in home's account
 * tab, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInSettingsJobTest {

    @After
    public void closeTheApp() {
        closeApp();
    }

    @Before
    public void freshDevice() {
        resetDevice();
    }

    // ------------------------------------------------------------------ S4

    @Test
    public void onANewDeviceTheUserResetsTheAccountWithTheSmsCodeAndANewPin() {
        State.User u = newUser("New Phone");
        // The old OTP secret is kept to show that the reset issues a new one.
        String oldSecret = u.secret;
        ReloginActivity r = toResetScreen();
        typeAccount(r, u);
        click(r, "btn_relogin_next");
        settle();
        assertTrue("no code screen", screen(r) instanceof RegisterTacFragment);

        String code;
        synchronized (server().state()) {
            // The reset code is looked up on the server by the account's username.
            code = server().state().lastCode(u.username);
        }
        type(r, "edt_tac_code", code);
        click(r, "btn_register_step3_continue");
        // `newPin` handles the first entry and its prompt; the returned screen takes the repeat
        // typed below.
        PinCreateActivity confirm = newPin(follow(r, PinCreateActivity.class), "975310");
        type(confirm, "edt_pin_create", "975310");
        click(confirm, "btn_register_continue");
        settle();
        assertTrue(dialogText(dialog()), dialogText(dialog()).contains(confirm.getString(R.string.pin_setup_successful_message)));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The first button closes the success dialog; the next dialog, declined here, is the
        // biometric offer.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE); // no biometric sign-in
        settle();

        follow(confirm, IntroActivity.class);
        assertNotNull(SessionStore.session);
        synchronized (server().state()) {
            assertEquals("975310", u.pin);
            // After the reset the server holds a new secret, and the device's OTP store must hold
            // that same value.
            assertNotEquals(oldSecret, u.secret);
            assertEquals(u.secret, OtpPreferences.getSecret(RuntimeEnvironment.getApplication()));
            assertEquals(u.username, server().state().sessionUser(SessionStore.sessionId).username);
        }
        assertEquals(u.username, prefs("username"));
    }

    @Test
    public void detailsThatDoNotMatchTheAccountAreRefused() {
        State.User u = newUser("Not Me");
        ReloginActivity r = toResetScreen();
        typeAccount(r, u);
        // Replaces the IC number typed by `typeAccount`, so only the IC fails to match the
        // account.
        type(r, "edt_relogin_ic", "770707070707");
        click(r, "btn_relogin_next");
        settle();

        assertTrue(dialogText(dialog()).contains("Invalid Account Info"));
        assertFalse(screen(r) instanceof RegisterTacFragment);
        synchronized (server().state()) {
            // A refused lookup must not send any code to the account.
            assertNull(server().state().lastCode(u.username));
        }
    }

    // ------------------------------------------------------------------ S5

    @Test
    public void theUserChangesTheWalletPinFromTheAccountTab() {
        State.User u = newUser("Pin Changer");
        SecurityPinActivity pin = fromAccountTab(login(u), "Change Wallet PIN");
        typePin(pin, USER_PIN); // the old PIN
        PinCreateActivity confirm = newPin(follow(pin, PinCreateActivity.class), "864202");

        type(confirm, "edt_pin_create", "864202");
        click(confirm, "btn_register_continue");
        settle();

        assertTrue(dialogText(dialog()), dialogText(dialog()).contains("6-digit Security PIN Setup Successful"));
        synchronized (server().state()) {
            assertEquals("864202", u.pin);
        }
    }

    @Test
    public void theUserChangesThePrepaidCardPinFromTheCardsTab() {
        State.User u = newUser("Card Pin");
        State.Account card;
        synchronized (server().state()) {
            // The card and its PIN are created on the server before login, so the cards tab has
            // one page to open.
            card = server().state().newAccount(u, "2", "MPay MasterCard", "11", "MPay Prepaid MasterCard", "535501");
            card.expDate = "12/29";
            card.cardPin = "424242";
        }
        HomeActivity h = login(u);
        click(h, "cards_fragment");
        settle();
        // Opens the first card page's account view; the short idle lets its click handler show the
        // change-PIN option.
        h.cardsFragment.pagerAdapter.getItem(0).requireView().findViewById(R.id.cl_account).performClick();
        idleFor(50);
        clickText(h, h.getString(R.string.btn_card_change_pin));
        SecurityPinActivity pin = follow(h, SecurityPinActivity.class);
        typePin(pin, "424242"); // the card's PIN
        PinCreateActivity confirm = newPin(follow(pin, PinCreateActivity.class), "515151");

        type(confirm, "edt_pin_create", "515151");
        click(confirm, "btn_register_continue");
        settle();

        assertTrue(dialogText(dialog()), dialogText(dialog()).contains("has been successfully changed"));
        synchronized (server().state()) {
            assertEquals("515151", card.cardPin);
            // Changing the card PIN must leave the wallet PIN untouched.
            assertEquals(USER_PIN, u.pin);
        }
    }

    @Test
    public void aWrongOldPinLeavesThePinUnchanged() {
        State.User u = newUser("Forgot Old");
        SecurityPinActivity pin = fromAccountTab(login(u), "Change Wallet PIN");
        // A wrong old PIN is not rejected at this screen; the flow reaches the new-PIN screens and
        // the server refuses at the end with 401.
        typePin(pin, "999999");
        PinCreateActivity confirm = newPin(follow(pin, PinCreateActivity.class), "864202");

        type(confirm, "edt_pin_create", "864202");
        click(confirm, "btn_register_continue");
        settle();

        assertTrue(dialogText(dialog()), dialogText(dialog()).contains("Error Code: 401"));
        synchronized (server().state()) {
            assertEquals(USER_PIN, u.pin);
        }
    }

    // ------------------------------------------------------------------ S6

    @Test
    public void theUserTurnsBiometricSignInOnAndOff() {
        State.User u = newUser("Finger Print");
        HomeActivity h = login(u);

        SecurityPinActivity on = fromAccountTab(h, "Biometric Login");
        typePin(on, USER_PIN);
        settle();
        // the fingerprint sensor accepts the user's finger
        BiometricPrompt.AuthenticationCallback sensor = (BiometricPrompt.AuthenticationCallback) field(screen(on), "myAuthCallback");
        sensor.onAuthenticationSucceeded(null);
        settle();
        assertTrue(dialogText(dialog()), dialogText(dialog()).contains(on.getString(R.string.message_biometric_setup_successful)));
        assertEquals("true", prefs("setBioLogin"));
        synchronized (server().state()) {
            // Enabling stores a biometric PIN on the server, and the device keeps the same value
            // under "pincode".
            assertFalse(u.bioPin.isEmpty());
            assertEquals(u.bioPin, prefs("pincode"));
        }
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The same row toggles the feature, so entering the PIN again turns it off.
        SecurityPinActivity off = fromAccountTab(h, "Biometric Login");
        typePin(off, USER_PIN);
        settle();
        assertTrue(dialogText(dialog()).contains("You have disabled your Biometric Login"));
        assertEquals("false", prefs("setBioLogin"));
    }

    // ------------------------------------------------------------------ S7

    @Test
    public void theFirstLoginShowsTheOnboardingSlidesThenHome() {
        State.User u = newUser("First Login");
        // A saved username and OTP secret make the welcome screen treat the device as known, so
        // its button goes to PIN sign-in instead of reset.
        setPref("username", u.username);
        OtpPreferences.saveSecret(RuntimeEnvironment.getApplication(), u.secret);
        LandingActivity l = openLanding();
        click(l, "btn_login");
        SecurityPinActivity pin = follow(l, SecurityPinActivity.class);
        typePin(pin, USER_PIN);

        IntroActivity intro = follow(pin, IntroActivity.class);
        ViewPager2 slides = (ViewPager2) view(intro, "viewpagerIntro");
        assertEquals(5, slides.getAdapter().getItemCount());
        // The start button stays hidden until the last slide.
        assertTrue(view(intro, "btn_start_page").getVisibility() != View.VISIBLE);
        slides.setCurrentItem(4, false); // the user swipes to the last slide
        idleFor(50);
        click(intro, "btn_start_page");

        follow(intro, HomeActivity.class);
        settle();
        // Finishing the slides records "intro_popup" as "true".
        assertEquals("true", prefs("intro_popup"));
    }

    // ------------------------------------------------------------------ steps

    /** A new device's welcome screen: "Reset Account" opens the account lookup. */
    static ReloginActivity toResetScreen() {
        LandingActivity l = openLanding();
        // With no account saved on the device, the welcome button reads "Reset Account".
        assertTrue(((android.widget.TextView) view(l, "btn_login")).getText().toString().contains("Reset Account"));
        click(l, "btn_login");
        return follow(l, ReloginActivity.class);
    }

    static void typeAccount(ReloginActivity r, State.User u) {
        type(r, "edt_relogin_email", u.username);
        type(r, "edt_relogin_ic", u.idno);
        type(r, "edt_relogin_mobile", u.mobile);
    }

    /** Types the new PIN once and confirms the prompt; returns the confirmation screen. */
    static PinCreateActivity newPin(PinCreateActivity create, String pin) {
        type(create, "edt_pin_create", pin);
        click(create, "btn_register_continue");
        // The re-enter prompt must appear before the confirmation screen opens.
        assertTrue(dialogText(dialog()).contains(create.getString(R.string.pin_reenter_text)));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        return follow(create, PinCreateActivity.class);
    }

    /** The account tab of the home screen, then the settings row with that title. */
    static SecurityPinActivity fromAccountTab(HomeActivity h, String row) {
        click(h, "account_fragment");
        tapRow(h, "recyclerview_menu_settings", row);
        return follow(h, SecurityPinActivity.class);
    }
}
