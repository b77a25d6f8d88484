/*
 * Drives the festive gift screens end to end under Robolectric against the server in stub.server,
 * checking both what the screens show and what the server stores. openGifts logs a user in and
 * reaches the gift history, and compose opens the compose form from the banner and fills it. The
 * tests then follow the preview, the account choice and the PIN, or the not-registered dialog.
 * Server state is read only inside blocks synchronized on server().state(), and wallet() looks up
 * a user's account there. Each test starts from resetDevice() and ends with closeApp(); the first
 * test also resets the device midway so the recipient logs in separately.
 */
package app.intro.event;

import static mpay.apps.mpaywallet.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import mpay.apps.mpaywallet.activities.EventActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import stub.server.State;

/**
 * Job V9: festive gifts (the server's event is "4", Duit Raya): compose and send a gift to a
 * registered user, who sees it as received; an unregistered number gets an invitation.
 */
@RunWith(RobolectricTestRunner.class)
public class FestiveGiftJobTest {

    /**
     * JUnit runs this after every test, passed or failed, so the next test's resetDevice() never
     * meets an app left open.
     */
    @After
    public void closeTheApp() {
        closeApp();
    }

    /**
     * Runs before each test. The provider answers every media source with a 30,000 ms length and
     * no preparation delay, whatever the source is.
     */
    @Before
    public void setUp() {
        resetDevice();
        // the gift screens play the event's song (res/raw); Robolectric's player needs to know its length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30_000, 0));
    }

    /** Logs in and taps the home screen's Duit Raya tile; the gift history has loaded. */
    private static EventActivity openGifts(State.User u) {
        HomeActivity home = login(u);
        tapRow(home, "rv_wallet_services", "Duit Raya");
        EventActivity e = follow(home, EventActivity.class);
        // Callers tap recyclerView rows or rb_sent_list as soon as this returns, so the history
        // has to be loaded before returning.
        settle();
        return e;
    }

    /** Taps the banner (compose), picks the first GIF and fills the form. */
    private static void compose(EventActivity e, String mobile, String cents, String alias, String greeting) {
        // The banner has the id webView, and clicking it opens the compose screen. The wait fails
        // the test if RayaDetailsFragment never appears.
        click(e, "webView");
        idleUntil("the compose screen shows", () -> screen(e) instanceof RayaDetailsFragment);
        settle();
        // The amount is typed as digits: "1000" later shows as 10.00 on the preview, and "500"
        // makes a 5.00 gift.
        type(e, "edt_receipient_account", mobile);
        type(e, "edt_amount", cents);
        type(e, "edt_alias", alias);
        type(e, "edt_greeting_msg", greeting);
        settle();
        click(e, "btn_next");
    }

    /**
     * Scans accounts.values() and returns the first account that belongs to u and has groupId "1".
     * Callers hold the state lock around the call. A missing account throws AssertionError instead
     * of returning null, so the test fails at the lookup itself.
     */
    private static State.Account wallet(State.User u) {
        for (State.Account a : server().state().accounts.values()) {
            if (a.uid.equals(u.uid) && a.groupId.equals("1")) {
                return a;
            }
        }
        throw new AssertionError("no wallet");
    }

    @Test
    public void sendsAGiftThatTheRecipientSeesAsReceived() {
        State.User sender = newUser("Rahman Sender");
        State.User receiver = newUser("Rosli Receiver");
        EventActivity e = openGifts(sender);
        compose(e, receiver.mobile, "1000", "Pak Cik Rahman", "Selamat Hari Raya");

        idleUntil("the gift card preview shows", () -> screen(e) instanceof EventResultFragment);
        assertEquals("From", ((TextView) view(e, "tv_from")).getText().toString());
        assertEquals("Pak Cik Rahman", ((TextView) view(e, "tv_from_result")).getText().toString());
        assertEquals("Selamat Hari Raya", ((TextView) view(e, "tv_greeting_msg_result")).getText().toString());
        // The preview shows the "1000" typed in compose as 10.00, next to the alias and the
        // greeting as they were entered.
        assertEquals("10.00", ((TextView) view(e, "tv_amount_result")).getText().toString());
        click(e, "btn_send");
        // Pays from the row labelled MPay Wallet. The PIN screen is a separate activity, and
        // follow() picks it up from what e started.
        tapRow(e, "account_sel_recycleview", "MPay Wallet");
        SecurityPinActivity pin = follow(e, SecurityPinActivity.class);
        typePin(pin, USER_PIN);
        idleUntil("the gift's result is shown", () -> dialog() != null && dialogText(dialog()).contains("Send Duit Raya Successful"));
        assertTrue(dialogText(dialog()), dialogText(dialog()).contains("RM10.00 to Rosli Receiver"));
        // Both users come from newUser, and the checks expect each to start at 100.00, so the
        // 10.00 gift leaves 100.00 − 10.00 = 90.00 and 100.00 + 10.00 = 110.00.
        synchronized (server().state()) {
            assertEquals(new BigDecimal("90.00"), wallet(sender).balance);
            assertEquals(new BigDecimal("110.00"), wallet(receiver).balance);
        }
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // OK must start HomeActivity from the PIN activity. The check looks only at intents that
        // pin started and skips any without an explicit component.
        assertTrue("OK leads home", started(pin).stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(HomeActivity.class.getName())));
        settle();

        // the recipient, on their own device, opens the gift from the received list
        resetDevice();
        EventActivity r = openGifts(receiver);
        // The receiver's history lists the gift as a row containing "You received Duit Raya".
        // Tapping it opens the same EventResultFragment that served as the sender's preview.
        tapRow(r, "recyclerView", "You received Duit Raya");
        idleUntil("the received gift shows", () -> screen(r) instanceof EventResultFragment);
        settle();
        assertEquals("From", ((TextView) view(r, "tv_from")).getText().toString());
        assertEquals("Pak Cik Rahman", ((TextView) view(r, "tv_from_result")).getText().toString());
        assertEquals("Selamat Hari Raya", ((TextView) view(r, "tv_greeting_msg_result")).getText().toString());
        // A received gift can only be viewed: btn_send must be hidden, whereas the pending-gift
        // test below expects it shown.
        assertTrue(!view(r, "btn_send").isShown());
        synchronized (server().state()) {
            // Takes the newest gift in the server's list as the one just sent. This holds only
            // while no other gift is added in between.
            State.Gift g = server().state().gifts.get(server().state().gifts.size() - 1);
            assertEquals(receiver.uid, g.receiverUid);
            assertEquals("2", g.status); // opened
        }
    }

    @Test
    public void invitesAnUnregisteredNumberWithAPendingGift() {
        State.User sender = newUser("Ramlah Inviter");
        EventActivity e = openGifts(sender);
        // Mixes the sender's uid hash into the number so it differs between users. For example, a
        // remainder of 4 gives "6019947654321".
        String stranger = "60199" + sender.uid.hashCode() % 10 + "7654321";
        compose(e, stranger, "500", "", "Maaf zahir batin");

        idleUntil("the not-registered question shows", () -> dialog() != null
                && dialogText(dialog()).contains("This phone number is not registered"));
        // The positive button on the not-registered question chooses to send an invitation.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil("the invitation is confirmed", () -> dialog() != null
                && dialogText(dialog()).contains("Invitation sent successfully"));
        // The stored invitation has a receiver mobile but no receiver uid, and the sender's wallet
        // is still 100.00, so sending an invitation charges nothing.
        synchronized (server().state()) {
            State.Gift g = server().state().gifts.get(server().state().gifts.size() - 1);
            assertEquals(sender.uid, g.senderUid);
            assertNull(g.receiverUid);
            assertEquals(stranger, g.receiverMobile);
            assertEquals(new BigDecimal("5.00"), g.amount);
            // The invitation must have produced an SMS whose "to" entry is the stranger's number.
            assertTrue(server().state().sentSms.stream().anyMatch(m -> stranger.equals(m.get("to"))));
            assertEquals(new BigDecimal("100.00"), wallet(sender).balance);
        }
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // back on the history, the Sent tab lists the invitation as pending
        idleUntil("the history shows again", () -> screen(e) instanceof RayaFragment);
        settle();
        // The invitation appears only under the Sent tab, and it is found there by the stranger's
        // number.
        click(e, "rb_sent_list");
        assertTrue(showsText(e, stranger));
    }

    @Test
    public void refusesAnAccountNumberTheServerDoesNotKnow() {
        State.User sender = newUser("Razak Account");
        EventActivity e = openGifts(sender);
        // Counts the gifts before composing so the test can show that the refused account number
        // stored nothing.
        int gifts;
        synchronized (server().state()) {
            gifts = server().state().gifts.size();
        }
        click(e, "webView");
        idleUntil("the compose screen shows", () -> screen(e) instanceof RayaDetailsFragment);
        settle();
        // Switches the recipient field to an account number instead of a mobile. No alias is typed
        // in this test.
        click(e, "radioAccountNo");
        type(e, "edt_receipient_account", "9999888877776666");
        type(e, "edt_amount", "500");
        type(e, "edt_greeting_msg", "Selamat Hari Raya");
        settle();
        click(e, "btn_next");
        settle();

        // The refusal appears as an error on the recipient field. The invitation question must not
        // show, and the compose screen stays open.
        assertEquals("Invalid Account No", String.valueOf(((TextView) view(e, "edt_receipient_account")).getError()));
        assertTrue(dialogText(anyDialog()), !dialogText(anyDialog()).contains("This phone number is not registered"));
        assertTrue(screen(e) instanceof RayaDetailsFragment);
        synchronized (server().state()) {
            assertEquals(gifts, server().state().gifts.size());
        }
    }

    @Test
    public void completesAPendingGiftOnceTheInviteeHasRegistered() {
        State.User sender = newUser("Rashid Patient");
        State.User invitee = newUser("Ratna Newcomer");
        // Builds a pending gift by hand in the shape the invitation test saw stored: status "3", a
        // receiverMobile and no receiverUid. It is added before the sender opens the app.
        State.Gift g = new State.Gift();
        synchronized (server().state()) {
            // an invitation sent to Ratna's number before she registered
            g.id = server().state().id();
            g.typeId = "4";
            g.senderUid = sender.uid;
            g.senderAlias = "Rashid";
            g.receiverMobile = invitee.mobile;
            g.amount = new BigDecimal("8.00");
            g.greeting = "Selamat datang";
            g.gifId = "1";
            g.date = "01 Apr 2026";
            g.status = "3";
            server().state().gifts.add(g);
        }
        // Opening the gifts after the gift is added lets the Sent tab list it, and its row is
        // found by the invitee's mobile.
        EventActivity e = openGifts(sender);
        click(e, "rb_sent_list");
        tapRow(e, "recyclerView", invitee.mobile);
        idleUntil("the pending gift shows", () -> screen(e) instanceof EventResultFragment);
        // Unlike a received gift, a pending gift shows btn_send so the sender can complete it.
        assertTrue(view(e, "btn_send").isShown());
        click(e, "btn_send");
        tapRow(e, "account_sel_recycleview", "MPay Wallet");
        SecurityPinActivity pin = follow(e, SecurityPinActivity.class);
        typePin(pin, USER_PIN);

        idleUntil("the gift's result is shown", () -> dialog() != null && dialogText(dialog()).contains("Send Duit Raya Successful"));
        synchronized (server().state()) {
            // These checks read g itself, the object added above, so they pass only if the server
            // updates that stored gift in place. It gains the invitee's uid and status "1", and
            // 8.00 moves between the wallets: 100.00 − 8.00 = 92.00 and 100.00 + 8.00 = 108.00.
            assertEquals(invitee.uid, g.receiverUid);
            assertEquals("1", g.status);
            assertEquals(new BigDecimal("92.00"), wallet(sender).balance);
            assertEquals(new BigDecimal("108.00"), wallet(invitee).balance);
        }
    }
}
