/*
 * Exercises the inbox under Robolectric. loginWith seeds one server message per title, with the
 * body "Message about <title>.", then logs in and switches to the account tab. openInbox taps the
 * Inbox row and waits for the list fragment. Tests build a selection with long presses and taps,
 * run selection-mode menu actions through menu, and compare the titles left on the server, read
 * through serverTitles.
 */
package app.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.view.ActionMode;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mpay.apps.mpaywallet.AppDriver;
import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.InboxActivity;
import stub.server.State;

/** Job H10: the inbox, reached from the account tab's "Inbox" row. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    @After
    public void closeTheApp() {
        AppDriver.closeApp();
    }

    /**
     * Both fields are set by loginWith; openInbox and serverTitles read them, so every test must
     * call loginWith first.
     */
    private HomeActivity home;
    private State.User user;

    @Before
    public void freshDevice() {
        AppDriver.resetDevice();
    }

    private void loginWith(String name, String... titles) {
        user = AppDriver.newUser(name);
        State st = AppDriver.server().state();
        // Messages are seeded under the state lock and before login, so the first inbox load
        // already has them.
        synchronized (st) {
            for (String t : titles) {
                st.message(user, t, "Message about " + t + ".");
            }
        }
        home = AppDriver.login(user);
        AppDriver.tab(home, "account_fragment");
    }

    private InboxActivity openInbox() {
        AppDriver.tapRow(home, "recyclerview_menu", "Inbox");
        InboxActivity inbox = AppDriver.follow(home, InboxActivity.class);
        AppDriver.until(inbox, InboxFragment.class);
        return inbox;
    }

    /**
     * Returns the current user's titles in the server inbox's order, skipping other users'
     * messages, and reads them under the state lock.
     */
    private List<String> serverTitles() {
        List<String> out = new ArrayList<>();
        State st = AppDriver.server().state();
        synchronized (st) {
            for (State.Message m : st.inbox) {
                if (m.uid.equals(user.uid)) {
                    out.add(m.title);
                }
            }
        }
        return out;
    }

    private static void menu(InboxActivity inbox, int itemId) {
        // Reads the screen's actionMode field by reflection; a null value means no selection is in
        // progress, and the helper fails.
        ActionMode mode = (ActionMode) AppDriver.field(AppDriver.screen(inbox), "actionMode");
        assertTrue("no selection mode", mode != null);
        Menu m = mode.getMenu();
        // performIdentifierAction returns false if no item handled the id, so a missing menu
        // action fails here; settle then lets any resulting server call run.
        assertTrue(m.performIdentifierAction(itemId, 0));
        AppDriver.settle();
    }

    /** H10: two of three messages selected (a third one selected and unselected again) and deleted; one is left. */
    @Test
    public void multiSelectDeleteLeavesOne() {
        loginWith("Ina Inbox", "Alpha news", "Beta news", "Gamma news");
        InboxActivity inbox = openInbox();

        // The long press starts the selection with Alpha. Tapping Beta and then Gamma adds both,
        // and tapping Beta again removes it, leaving Alpha and Gamma, which is 2 items.
        AppDriver.longPressRow(inbox, "recyclerview_inbox", "Alpha news");
        AppDriver.tapRow(inbox, "recyclerview_inbox", "Beta news");
        AppDriver.tapRow(inbox, "recyclerview_inbox", "Gamma news");
        AppDriver.tapRow(inbox, "recyclerview_inbox", "Beta news");
        assertEquals("2 item(s) selected", ((ActionMode) AppDriver.field(AppDriver.screen(inbox), "actionMode")).getTitle().toString());
        menu(inbox, R.id.action_clear_inbox);

        // Deleting Alpha and Gamma must leave only Beta on the server.
        assertEquals(List.of("Beta news"), serverTitles());
        assertTrue("the inbox closes after the delete", inbox.isFinishing());
        // The delete finishes the inbox, so the list is reopened from home to check what it now
        // shows.
        InboxActivity again = openInbox();
        AppDriver.idleUntil("the list shows Beta news", () -> AppDriver.showsText(again, "Beta news"));
        assertFalse(AppDriver.showsText(again, "Alpha news"));
        assertFalse(AppDriver.showsText(again, "Gamma news"));
    }

    /** H10: a message is opened (read on the server) and deleted from its page. */
    @Test
    public void readAndDeleteOneMessage() {
        loginWith("Rita Reader", "Your receipt", "Other");
        InboxActivity inbox = openInbox();

        // Opening the message must show its seeded body and mark it read on the server; the check
        // runs under the state lock.
        AppDriver.tapRow(inbox, "recyclerview_inbox", "Your receipt");
        AppDriver.until(inbox, InboxDetailFragment.class);
        assertTrue(AppDriver.showsText(inbox, "Message about Your receipt."));
        State st = AppDriver.server().state();
        synchronized (st) {
            for (State.Message m : st.inbox) {
                if (m.uid.equals(user.uid) && m.title.equals("Your receipt")) {
                    assertFalse("read on the server", m.unread);
                }
            }
        }

        // Deleting from the message page, followed by settle, must leave only "Other" on the
        // server.
        AppDriver.click(inbox, "imgbtn_delete");
        AppDriver.settle();
        assertEquals(List.of("Other"), serverTitles());
    }

    /** H10: after a "select all" selection is ended by unselecting its rows, "select all" in the next selection selects every row. */
    @Test
    public void selectAllWorksInTheNextSelection() {
        loginWith("Sam Select", "One", "Two");
        InboxActivity inbox = openInbox();

        // First round: the long press selects One, select all adds Two, and tapping both rows
        // unselects them, which ends that selection.
        AppDriver.longPressRow(inbox, "recyclerview_inbox", "One");
        menu(inbox, R.id.action_select_all);
        AppDriver.tapRow(inbox, "recyclerview_inbox", "One");
        AppDriver.tapRow(inbox, "recyclerview_inbox", "Two");
        // Second round: a new long press on One, then select all, must select both rows, so
        // nothing left over from the first round's select all may interfere.
        AppDriver.longPressRow(inbox, "recyclerview_inbox", "One");
        menu(inbox, R.id.action_select_all);

        assertEquals("2 item(s) selected", ((ActionMode) AppDriver.field(AppDriver.screen(inbox), "actionMode")).getTitle().toString());
    }

    /** H10 rule: "select all" pressed twice clears the selection; a later delete removes only what is then selected. */
    @Test
    public void selectAllTwiceLeavesNoStaleSelection() {
        loginWith("Sal Select", "One", "Two", "Three");
        InboxActivity inbox = openInbox();

        AppDriver.longPressRow(inbox, "recyclerview_inbox", "One");
        // Pressing select all twice must end with nothing selected. The long press on Two then
        // selects only Two, so the delete must remove Two alone.
        menu(inbox, R.id.action_select_all);
        menu(inbox, R.id.action_select_all);
        AppDriver.longPressRow(inbox, "recyclerview_inbox", "Two");
        menu(inbox, R.id.action_clear_inbox);

        List<String> left = serverTitles();
        // Sorted first, so the check does not depend on the server's order.
        java.util.Collections.sort(left);
        assertEquals(List.of("One", "Three"), left);
    }
}
