package app.home;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.robolectric.shadows.ShadowDialog;

import mpay.apps.mpaywallet.AppDriver;

/** Small steps of the home-area job tests (H1-H11) that the shared kit has not. */
public final class HomeSteps {

    private HomeSteps() {
    }

    /** Waits until the activity's content frame shows that screen, then settles. */
    public static <T extends Fragment> T until(FragmentActivity a, Class<T> screen) {
        AppDriver.idleUntil(a.getClass().getSimpleName() + " shows " + screen.getSimpleName()
                + " (shows " + AppDriver.screen(a) + ")", () -> screen.isInstance(AppDriver.screen(a)));
        AppDriver.settle();
        return screen.cast(AppDriver.screen(a));
    }

    /** Scrolls the list until a row shows text, then taps that row (a real touch). */
    public static void tapRow(Activity a, String recyclerIdName, String text) {
        RecyclerView rv = (RecyclerView) AppDriver.view(a, recyclerIdName);
        AppDriver.idleUntil("R.id." + recyclerIdName + " has rows", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        for (int i = 0; i < rv.getAdapter().getItemCount() && rowWith(rv, text) == null; i++) {
            rv.scrollToPosition(i);
            layout(rv);
        }
        AppDriver.tapRow(a, recyclerIdName, text);
    }

    /** Taps the row at the adapter position (rows without text, e.g. icon grids). */
    public static void tapPosition(Activity a, String recyclerIdName, int position) {
        View list = AppDriver.view(a, recyclerIdName);
        // a ViewPager2 pages with a RecyclerView inside
        RecyclerView rv = (RecyclerView) (list instanceof RecyclerView ? list : ((ViewGroup) list).getChildAt(0));
        AppDriver.idleUntil("R.id." + recyclerIdName + " has row " + position,
                () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > position);
        rv.scrollToPosition(position);
        layout(rv);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        assertTrue("row " + position + " of R.id." + recyclerIdName + " is not laid out", h != null);
        touch(rv, h.itemView, 50);
    }

    /** Long-presses the row that shows text. */
    public static void longPressRow(Activity a, String recyclerIdName, String text) {
        RecyclerView rv = (RecyclerView) AppDriver.view(a, recyclerIdName);
        AppDriver.idleUntil("a row \"" + text + "\" in R.id." + recyclerIdName, () -> rowWith(rv, text) != null);
        touch(rv, rowWith(rv, text), 800);
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        shadowOf(getMainLooper()).idle();
    }

    private static void touch(RecyclerView rv, View row, long holdMs) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        rv.dispatchTouchEvent(down);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        long u = SystemClock.uptimeMillis();
        MotionEvent up = MotionEvent.obtain(t, u, MotionEvent.ACTION_UP, x, y, 0);
        rv.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        shadowOf(getMainLooper()).idle();
    }

    static View rowWith(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            if (c.getHeight() > 0 && textOf(c).contains(text)) {
                return c;
            }
        }
        return null;
    }

    private static String textOf(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(textOf(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** Taps the clickable text (a row of a shown dialog) that reads exactly text. */
    public static void tapDialogText(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                View v = exact(d.getWindow().getDecorView(), text);
                if (v != null) {
                    v.performClick();
                    shadowOf(getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no dialog shows \"" + text + "\"");
    }

    private static View exact(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isClickable()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = exact(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Taps a bottom-navigation item (its menu id name), then settles. */
    public static void tab(Activity a, String itemIdName) {
        AppDriver.view(a, itemIdName).performClick();
        shadowOf(getMainLooper()).idle();
        AppDriver.settle();
    }

    /** The "from" value the app wrote to the session. */
    public static String from() {
        return app.session.SessionStore.data.get("from");
    }
    /** Touches a field the way a finger does: it takes the focus (its focus listener runs). */
    public static void touch(Activity a, String idName) {
        View v = AppDriver.view(a, idName);
        v.setFocusableInTouchMode(true);
        assertTrue("R.id." + idName + " does not take the focus", v.requestFocus() || v.isFocused());
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the row that shows text in the latest shown choice list (SelectionDialog). */
    public static void choose(String text) {
        Dialog d = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof app.ui.SelectionDialog && shown.isShowing()) {
                d = shown;
            }
        }
        assertTrue("no choice list shows", d != null);
        ViewGroup rows = d.findViewById(mpay.apps.mpaywallet.R.id.selection_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().contains(text)) {
                row.performClick();
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\" in the choice list");
    }
    /** Every shown dialog's class and text (for failure messages). */
    public static String dialogs() {
        StringBuilder sb = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                sb.append(d.getClass().getSimpleName()).append('[')
                        .append(AppDriver.dialogText(d).trim().replace('\n', '|')).append("] ");
            }
        }
        return sb.toString();
    }

    /** Taps OK (the positive button) of the latest app dialog (androidx AlertDialog), then idles. */
    public static void ok() {
        androidx.appcompat.app.AlertDialog d = AppDriver.dialog();
        assertTrue("no app dialog shows: " + dialogs(), d != null);
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }
}
