/*
 * Tests that call AndroidFirebaseMessagingService.onMessageReceived directly with RemoteMessage
 * data maps. They then inspect the shadow NotificationManager's posted notifications, the
 * broadcasts the application sent, and the intent each notification's PendingIntent carries. The
 * tap tests send that PendingIntent, build the HomeActivity it starts, log in through AppDriver
 * against the stub server and follow home to the screen it opens. Server state is edited while
 * holding the state object's lock, and each test starts from resetDevice and ends with closeApp.
 */
package mpay.apps.mpaywallet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import mpay.apps.mpaywallet.AppDriver;
import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.EventActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.InboxActivity;
import mpay.apps.mpaywallet.application.WalletApplication;
import stub.server.State;

/** A push message becomes a notification on the app's channel with its badge, reaches the payment screen, and its tap opens the message. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WalletApplication.class)
public class AndroidFirebaseMessagingServiceTest {

    @After
    public void closeTheApp() {
        AppDriver.closeApp();
    }

    @Before
    public void freshDevice() {
        AppDriver.resetDevice();
    }

    @Test
    public void pushPostsNotificationWithBadgeAndTellsThePaymentScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // a launcher that takes ShortcutBadger's count broadcast
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.BadgeReceiver";
        launcher.resolvePackageName = "com.example.launcher";
        // Without this entry no receiver resolves for the badge intent. The toLauncher assertions
        // below are what prove the badge count was broadcast.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"), launcher);
        // create() runs the service's onCreate with the application as its context. No Firebase
        // delivery takes part; the message is handed straight to onMessageReceived.
        AndroidFirebaseMessagingService service =
                Robolectric.buildService(AndroidFirebaseMessagingService.class).create().get();

        // no "timestamp": the time of receipt is used
        service.onMessageReceived(new RemoteMessage.Builder("wallet@push")
                .addData("message", "QR Payment of RM 5.00 received")
                .addData("msgId", "m-17")
                .addData("badge", "3")
                .build());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // One push posts exactly one notification; the shadow keeps every notification posted
        // since the reset.
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals(app.getString(R.string.channel_id), n.getChannelId());
        // The channel must exist in the manager as well as be named on the notification, so the
        // service has to register it, not only refer to it.
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals("QR Payment of RM 5.00 received", shadowOf(n).getContentText().toString());
        // The "badge" data value, the string "3", ends up as the notification's number 3.
        assertEquals(3, n.number);
        // With no "timestamp" in the data, any positive time passes, which is how the receipt-time
        // fallback is checked.
        assertTrue(n.when > 0);
        // getSavedIntent returns the Intent wrapped in the PendingIntent, so the tap is checked
        // without sending it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("m-17", tap.getStringExtra("msgId"));

        Intent toPayment = null;
        Intent toLauncher = null;
        // Keeps the last intent of each action, so a repeated broadcast does not fail the test.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("MyGcmListenerService".equals(i.getAction())) toPayment = i;
            if ("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE".equals(i.getAction())) toLauncher = i;
        }
        assertNotNull("no badge count for the launcher", toLauncher);
        assertEquals(3, toLauncher.getIntExtra("badge_count", -1));
        assertNotNull("no broadcast to the payment screen", toPayment);
        // The payment-screen broadcast must be limited to the app's own package.
        assertEquals(app.getPackageName(), toPayment.getPackage());
        assertEquals("QR Payment of RM 5.00 received", toPayment.getStringExtra("message"));
        assertEquals("m-17", toPayment.getStringExtra("msgId"));
    }

    /** B1: of two pushes not yet tapped, the later one's tap carries its own message, not the first's. */
    @Test
    public void laterPushTapCarriesItsOwnMessage() {
        AndroidFirebaseMessagingService service =
                Robolectric.buildService(AndroidFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("wallet@push")
                .addData("message", "First news").addData("msgId", "m-1").build());
        service.onMessageReceived(new RemoteMessage.Builder("wallet@push")
                .addData("message", "Second news").addData("msgId", "m-2").build());

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Two notifications mean the second push did not replace the first one.
        assertEquals(2, posted.size());
        for (Notification n : posted) {
            // The notifications are matched by text, not by list position: "Second news" must
            // carry m-2 and anything else m-1. PendingIntents that differ only in extras count as
            // the same one, so a shared PendingIntent updated by the second push would fail here
            // for the first.
            String expected = "Second news".equals(shadowOf(n).getContentText().toString()) ? "m-2" : "m-1";
            assertEquals(expected, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("msgId"));
        }
    }

    /** B1: tapping the push of an inbox message, then logging in, opens that message as the server holds it; a push tapped while logged in opens the inbox once. */
    @Test
    public void tappingAMessagePushOpensThatMessageAfterLogin() throws Exception {
        State.User u = AppDriver.newUser("Nadia Inbox");
        State.Message m;
        synchronized (AppDriver.server().state()) {
            // The message's server id becomes the push's msgId, so the tap can lead to this stored
            // message.
            m = AppDriver.server().state().message(u, "Hari Raya reload bonus", "Reload RM 50 and get RM 5 back.");
        }
        Robolectric.buildService(AndroidFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("wallet@push")
                        .addData("message", "Hari Raya reload bonus")
                        .addData("msgId", m.id)
                        .addData("badge", "1")
                        .build());

        // the user taps the notification: the app is not logged in, so home sends it to the start
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent tap = shadowOf(nm).getAllNotifications().get(0).contentIntent;
        // Sending the PendingIntent records the activity start on the application shadow instead
        // of launching anything.
        tap.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        // Home is built from the tap's own intent, so the message extras reach it before the login
        // below.
        Robolectric.buildActivity(HomeActivity.class, started).setup();

        HomeActivity home = AppDriver.login(u);
        InboxActivity inbox = AppDriver.follow(home, InboxActivity.class);
        // Waits for the body text, which only the server holds; the push carried just the title.
        // So the message shown must have been fetched.
        AppDriver.idleUntil("the message is shown", () -> AppDriver.showsText(inbox, "Reload RM 50 and get RM 5 back."));
        assertTrue(AppDriver.showsText(inbox, "Hari Raya reload bonus"));

        // logged in now: the next message's push, tapped, opens the inbox once
        synchronized (AppDriver.server().state()) {
            m = AppDriver.server().state().message(u, "Weekend cashback", "5% back on bills this weekend.");
        }
        Robolectric.buildService(AndroidFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("wallet@push")
                        .addData("message", "Weekend cashback").addData("msgId", m.id).build());
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // The newest notification is the last one posted, which belongs to the "Weekend cashback"
        // push.
        posted.get(posted.size() - 1).contentIntent.send();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Lets pending work finish before counting, so a second inbox start made late would still
        // be counted.
        AppDriver.settle();
        long inboxes = AppDriver.started(again).stream()
                .filter(i -> i.getComponent() != null && i.getComponent().getClassName().equals(InboxActivity.class.getName())).count();
        // Exactly one InboxActivity start among those home made: zero or two both fail.
        assertEquals(1, inboxes);
    }

    /** B1: tapping the push of a Duit Raya gift, then logging in, opens the gifts screen listing it (the user is verified). */
    @Test
    public void tappingAGiftPushOpensTheGiftsAfterLogin() throws Exception {
        State.User sender = AppDriver.newUser("Rahim Giver");
        State.User u = AppDriver.newUser("Rina Gifted");
        State.Gift g = new State.Gift();
        synchronized (AppDriver.server().state()) {
            // The gift takes a fresh id from the server state; this id is what the push's
            // ReferenceID refers to.
            g.id = AppDriver.server().state().id();
            g.typeId = "4";
            g.senderUid = sender.uid;
            g.senderAlias = "Pak Rahim";
            g.receiverUid = u.uid;
            g.receiverMobile = u.mobile;
            g.amount = new BigDecimal("10.00");
            g.greeting = "Selamat Hari Raya";
            g.gifId = "1";
            g.date = "01 Apr 2026";
            g.status = "1";
            // Adding the gift to the server's list is what lets the gifts screen find it after
            // login.
            AppDriver.server().state().gifts.add(g);
        }
        Robolectric.buildService(AndroidFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("wallet@push")
                        .addData("message", "Pak Rahim sent you Duit Raya")
                        .addData("Action", "duit_raya")
                        .addData("ReferenceID", g.id)
                        .build());

        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        Robolectric.buildActivity(HomeActivity.class, shadowOf(app).getNextStartedActivity()).setup();

        HomeActivity home = AppDriver.login(u);
        EventActivity gifts = AppDriver.follow(home, EventActivity.class);
        // Passes once the gifts screen shows the raya_receive_duit text, i.e. the received gift
        // has been loaded and listed.
        AppDriver.idleUntil("the gift is listed", () -> AppDriver.showsText(gifts, app.getString(R.string.raya_receive_duit)));
    }
}
