package mpay.apps.mpaywallet.activities;

import static mpay.apps.mpaywallet.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.session.SessionStore;
import stub.server.State;

/**
 * S3, the extra selfie check the server asks for: the selfie taken with the camera is decoded,
 * scaled and sent by the app, compared by the server with the user's photo on record, and the
 * login goes on. Real pixels: native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAndSignInSelfieTest {

    @Before
    public void freshDevice() {
        resetDevice();
    }

    @Test
    public void whenTheServerAsksForASelfieAMatchingOneLogsIn() {
        State.User u = newUser("Selfie Check");
        byte[] face = greyPicture(120, 160, 128);
        synchronized (server().state()) {
            u.extraAuth = true;
            u.selfie = face;
        }
        SecurityPinActivity pin = StartAndSignInTest.toPinScreen(u);

        typePin(pin, USER_PIN);
        idleUntil("the extra check is asked for", () -> dialog() != null);
        assertTrue(dialogText(dialog()).contains("Extra Authentication Required"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue("no selfie dialog", showsText(pin, "Take Selfie") && showsText(pin, "Verify"));
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        takePhoto(pin, face);
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE); // Verify

        follow(pin, HomeActivity.class);
        assertNotNull(SessionStore.session);
        synchronized (server().state()) {
            assertTrue(server().lastRequest("api/faceverification").get("selfie_Base64").length() > 100);
            assertEquals(u.username, server().state().sessionUser(SessionStore.sessionId).username);
        }
    }
}
