package mpay.apps.mpaywallet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.api.ApiRequests;
import app.otp.OtpPreferences;
import app.session.SessionStore;
import app.ui.SelectionDialog;
import app.util.Prefs;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.LandingActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import mpay.apps.mpaywallet.application.WalletApplication;
import stub.server.State;
import stub.server.WalletServer;

/**
 * The shared test kit of the job tests: drives the app the way a user does (from LandingActivity,
 * against the server stand-in) and reads what the screen shows. Call {@link #resetDevice()} in
 * {@code @Before}; make users with {@link #newUser(String)}; {@link #login(State.User)} returns the
 * started home screen (login closes what the user closes first: the promotion overlay and Google's
 * "no Play services" dialog; the app's own dialogs, e.g. the opt-in prompt, stay for the test).
 *
 * Members beyond PLAN.md's list:
 * - {@code settle()}: idles until every server call made so far (Volley) has been answered and
 *   delivered, and none is started for a few more looper turns (10 s at most).
 * - {@code find(a, idName)}: as view(), but null when missing.
 * - {@code loginAsIs(u)}: as login(u), but leaves the home screen exactly as it opened (the
 *   promotion overlay and the Play services dialog, which login(u) closes, stay; H1 tests of it).
 * - {@code openLanding()}: launches LandingActivity as the launcher does, idled.
 * - {@code pressDialogButton(which)}: taps DialogInterface.BUTTON_POSITIVE/NEGATIVE/NEUTRAL of the
 *   latest shown dialog (androidx or android), then idles.
 * - {@code dialogText(d)}: every text the dialog shows (title, message, buttons, its views), joined.
 * - {@code anyDialog()}: the latest shown dialog of any type (android.app.Dialog), or null.
 * - {@code tapRow(a, recyclerIdName, text)}: scrolls a RecyclerView to the row that shows text and
 *   taps it (a real touch, so OnItemTouchListener row clicks work); {@code tapPosition},
 *   {@code longPressRow} alike. {@code tapDialogText(text)}: taps a dialog's row; {@code choose(text)}:
 *   a choice list's row; {@code touch(a, idName)}: focuses a field as a finger does.
 * - {@code until(a, fragmentClass)}: waits until the content frame shows that screen; {@code tab},
 *   {@code from()} (the session's "from"), {@code walletAccount(u)}.
 * - {@code scan}, {@code qrText}, {@code http}: the camera's decoder, a QR reader, another party's call.
 * - {@code takePhoto(a, bytes)}: the camera / picker the screen started returns that picture
 *   (needs @GraphicsMode(NATIVE) on the test when the app decodes and re-encodes it);
 *   {@code greyPicture(w, h, level)} makes a PNG for it.
 * - {@code clickText(a, text)}: taps the shown text (or its clickable parent); {@code pressBack(a)}.
 * - {@code toast()}: the text of the latest toast, or null.
 * - {@code leaveAndReturn(a)}: the user switches away from a screen built here and back (pause,
 *   stop, restart, start, resume), e.g. to make the wallet home refresh; then settles.
 * - {@code closePlayServicesDialog()}: backs out of Google's "no Play services" dialog that the
 *   wallet home shows on this device after each refresh (login() and leaveAndReturn() call it).
 * - {@code started(from)}: the intents of the activities started since the last follow (consumed).
 * - {@code prefs(key)} / {@code setPref(key, value)}: the app's saved settings (app.util.Prefs).
 * - {@code field(obj, name)}: a field of an app object by reflection (package-private state).
 * - {@code USER_PIN} "123456": the PIN newUser gives.
 * Server: one per JVM on 127.0.0.1:18089; tests must not call WalletServer.start() themselves (the
 * port is taken). Its state lives across tests: make fresh users, and restore any setting changed.
 * Several test runs at once on one machine queue for the port; to run in parallel, give the run its
 * own network: unshare -rn sh -c 'ip link set lo up; mvn -B -q -o test -Dbuild.dir=... -Dtest=...'.
 */
public final class AppDriver {

    public static final String USER_PIN = "123456";
    private static final long WAIT_MS = 10_000;
    private static final String REGISTRY_KEY = "mpay.test.walletServer";

    private static WalletServer server;
    private static final AtomicInteger inFlight = new AtomicInteger();
    private static RequestQueue watchedQueue;
    private static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<>();

    private AppDriver() {
    }

    // ------------------------------------------------------------------ server and users

    /** The server stand-in, started once per JVM on 127.0.0.1:18089. */
    public static synchronized WalletServer server() {
        if (server != null && System.getProperties().get(REGISTRY_KEY) != server) {
            server = null; // another sandbox's AppDriver took the port over (and closed this one)
        }
        if (server == null) {
            // A server started by another Robolectric sandbox (another class loader's AppDriver)
            // holds the port: it is closed, its tests are over (classes run one after another).
            Object other = System.getProperties().get(REGISTRY_KEY);
            if (other instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) other).close();
                } catch (Exception e) {
                    // already closed
                }
            }
            // Another test JVM on this machine may hold the port: wait for it (about 6 min).
            long end = System.currentTimeMillis() + 360_000;
            while (server == null) {
                try {
                    server = WalletServer.start();
                } catch (IllegalStateException e) {
                    if (System.currentTimeMillis() > end) {
                        throw e;
                    }
                }
            }
            System.getProperties().put(REGISTRY_KEY, server);
            final WalletServer s = server;
            Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        }
        return server;
    }

    /**
     * A fresh registered, verified user (KYC "1", documents "4", opted in, occupation and address
     * set) with a wallet of 100.00 and PIN "123456". {@code name} is the display name; the login
     * name is made unique: "{name}.{uid}@test.example" (lower case, letters and digits of name).
     */
    public static State.User newUser(String name) {
        State st = server().state();
        synchronized (st) {
            State.User u = new State.User();
            u.uid = st.id();
            int n = Integer.parseInt(u.uid);
            String base = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            u.username = (base.isEmpty() ? "user" : base) + "." + u.uid + "@test.example";
            u.name = name;
            u.mobile = String.format(Locale.ROOT, "6011%08d", n);
            u.idno = String.format(Locale.ROOT, "900101%06d", n);
            u.nationality = "130";
            u.country = "130";
            u.dob = "19900101";
            u.pin = USER_PIN;
            u.secret = State.newSecret();
            u.kycStatus = "1";
            u.docStatus = "4";
            u.optIn = "1";
            u.occupation = "Accounting-Senior Manager"; // job specialisation 1, level 1
            u.jobSpecialization = "1";
            u.jobLevel = "1";
            u.employer = "Test Sdn Bhd";
            u.address = "1 Jalan Ujian";
            u.postcode = "47300";
            u.city = "Petaling Jaya";
            u.state = "12";
            u.motherMaidenName = "Siti";
            st.users.put(u.username, u);
            State.Account w = st.newAccount(u, "1", "MPay Balance", "13", "MPay Wallet", "888801");
            w.balance = new BigDecimal("100.00");
            w.closeLoop = "0";
            return u;
        }
    }

    // ------------------------------------------------------------------ device

    /**
     * A fresh device: the app's saved settings (Prefs, OTP secret) cleared, the app's permissions
     * granted (camera, location, storage, phone call), the session store
     * emptied (map, login marker, every flag), the request watch and WalletApplication.instance
     * pointed at this test's application, the server's request log (lastRequest) emptied. Starts
     * the server if needed.
     */
    public static void resetDevice() {
        synchronized (server().state()) {
            server().state().requests.clear();
        }
        Application app = RuntimeEnvironment.getApplication();
        if (WalletApplication.instance != null && WalletApplication.instance != app
                && WalletApplication.instance.requestQueue != null) {
            WalletApplication.instance.requestQueue.stop();
        }
        if (app instanceof WalletApplication) {
            WalletApplication.instance = (WalletApplication) app;
        }
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().clear().commit();
        // the user has allowed what the app asks for (camera, location, storage, phone calls)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        OtpPreferences.saveSecret(app, "");
        SessionStore.clearLogin();
        SessionStore.data.clear();
        for (Field f : SessionStore.class.getFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) || Modifier.isFinal(m)) {
                continue;
            }
            try {
                f.set(null, f.getType() == boolean.class ? (Object) false : null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        ApiRequests.currentActivity = null;
        ApiRequests.lastResponse = "";
        try {
            com.bumptech.glide.Glide.tearDown();
        } catch (RuntimeException e) {
            // not started
        }
        controllers.clear();
        // screens started before this point are not the user's next screen
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue;
        }
        watchRequests();
    }

    /** Counts this application's Volley calls in flight (queued, not yet delivered). */
    private static void watchRequests() {
        inFlight.set(0);
        WalletApplication app = WalletApplication.getInstance();
        if (app == null) {
            watchedQueue = null;
            return;
        }
        RequestQueue q = app.getRequestQueue();
        if (q != watchedQueue) {
            watchedQueue = q;
            q.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    inFlight.incrementAndGet();
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    inFlight.decrementAndGet();
                }
            });
        }
    }

    /** A saved setting of the app ("" when missing). */
    public static String prefs(String key) {
        return Prefs.getString(RuntimeEnvironment.getApplication(), key);
    }

    public static void setPref(String key, String value) {
        Prefs.putString(RuntimeEnvironment.getApplication(), key, value);
    }

    // ------------------------------------------------------------------ journeys

    /** Launches LandingActivity the way the launcher does and idles until its calls are answered. */
    public static LandingActivity openLanding() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LandingActivity.class.getName());
        LandingActivity a = build(LandingActivity.class, intent);
        settle();
        return a;
    }

    /**
     * From the app's start: the device knows {@code u} (username and OTP secret stored as after
     * registration, onboarding slides already seen), the user taps Log In on the welcome screen
     * once the version check has answered, types the PIN on SecurityPinActivity, and the started
     * HomeActivity is built and idled until its home calls are answered. Google's "no Play
     * services" dialog and a promotion overlay, if the home shows them, are closed as the user would.
     */
    public static HomeActivity login(State.User u) {
        HomeActivity h = loginAsIs(u);
        closePlayServicesDialog();
        View overlay = find(h, "cl_advertisement");
        if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
            click(h, "imgbtn_close_advertisement");
        }
        return h;
    }

    /** As {@link #login}, leaving the home screen as it opened (promotion overlay included). */
    public static HomeActivity loginAsIs(State.User u) {
        String pin;
        synchronized (server().state()) {
            pin = u.pin;
        }
        Application app = RuntimeEnvironment.getApplication();
        Prefs.putString(app, "username", u.username);
        OtpPreferences.saveSecret(app, u.secret);
        Prefs.putString(app, "intro_popup", "true");
        LandingActivity landing = openLanding();
        Fragment intro = screen(landing);
        idleUntil("the welcome screen's version check was answered",
                () -> intro != null && field(intro, "minimumVersion") != null);
        click(landing, "btn_login");
        SecurityPinActivity pinScreen = follow(landing, SecurityPinActivity.class);
        typePin(pinScreen, pin);
        HomeActivity home = follow(pinScreen, HomeActivity.class);
        idleUntil("the home screen's account info was answered", () -> !prefs("pref_home_info").isEmpty());
        settle();
        return home;
    }

    /**
     * Builds (create, start, resume, visible) the next activity started since the last follow whose
     * class is {@code expected}, waiting up to 10 s for it; started activities of other classes are
     * passed over (the failure lists them).
     */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(expected.getName())) {
                    T a = build(expected, next);
                    idleFor(50);
                    return a;
                }
                if (isPermissionRequest(next)) {
                    continue;
                }
                seen.add(next.getComponent() != null ? next.getComponent().getShortClassName() : next.toString());
            }
            if (System.currentTimeMillis() > end) {
                fail(expected.getSimpleName() + " was not started from " + from.getClass().getSimpleName()
                        + " (started: " + seen + ")" + shownDialogSummary());
            }
            step();
        }
    }

    /** The user's wallet balance as the server holds it. */
    public static BigDecimal walletBalance(State.User u) {
        synchronized (server().state()) {
            return server().state().wallet(u).balance;
        }
    }

    /** The user's wallet account on the server. */
    public static State.Account walletAccount(State.User u) {
        synchronized (server().state()) {
            return server().state().wallet(u);
        }
    }

    /** Idles until the activity's content frame shows a fragment of that class, settles, and returns it. */
    public static <T extends Fragment> T until(FragmentActivity a, Class<T> screen) {
        idleUntil(a.getClass().getSimpleName() + " shows " + screen.getSimpleName()
                + " (shows " + screen(a) + ")", () -> screen.isInstance(screen(a)));
        settle();
        return screen.cast(screen(a));
    }

    /** Taps a bottom-navigation item (its menu id name), then settles. */
    public static void tab(Activity a, String itemIdName) {
        view(a, itemIdName).performClick();
        shadowOf(getMainLooper()).idle();
        settle();
    }

    /** The "from" value the app wrote to the session. */
    public static String from() {
        return SessionStore.data.get("from");
    }

    /** The user closes the app: every screen built by this kit is destroyed (its timers stop). */
    public static void closeApp() {
        for (ActivityController<?> c : controllers.values()) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished or destroyed by the app itself
            }
        }
        controllers.clear();
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.put(c.get(), c);
        return c.get();
    }

    /** The user leaves the screen (another app comes up) and returns to it; then settles. */
    public static void leaveAndReturn(Activity a) {
        ActivityController<?> c = controllers.get(a);
        assertNotNull(a.getClass().getSimpleName() + " was not built by AppDriver", c);
        c.pause().stop();
        shadowOf(getMainLooper()).idle();
        c.restart().start().resume();
        settle();
        closePlayServicesDialog();
    }

    /**
     * The test device has no Google Play services: the wallet home's push-token step shows Google's
     * "won't run without Google Play services" dialog after each home refresh. The user backs out of
     * it (login and leaveAndReturn do this); the app's own dialogs under it stay.
     */
    public static void closePlayServicesDialog() {
        for (Dialog d : shownDialogs()) {
            if (dialogText(d).contains("Google Play services")) {
                d.cancel();
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The intents started since the last follow or started() call (consumed); the system's
     * permission requests are left out.
     */
    public static List<Intent> started(Activity from) {
        List<Intent> out = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (!isPermissionRequest(next)) {
                out.add(next);
            }
        }
        return out;
    }

    private static boolean isPermissionRequest(Intent i) {
        return "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction());
    }

    // ------------------------------------------------------------------ time

    private static void step() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main looper (server replies, UI posts; the clock moves on) until c holds, 10 s at most. */
    public static void idleUntil(String what, BooleanSupplier c) {
        long end = System.currentTimeMillis() + WAIT_MS;
        shadowOf(getMainLooper()).idle();
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what + shownDialogSummary());
            }
            step();
        }
    }

    /** Idles the main looper for ms of real time (the looper clock moves on alike). */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Idles until every server call made so far has been answered and delivered (10 s at most). */
    public static void settle() {
        long end = System.currentTimeMillis() + WAIT_MS;
        int quiet = 0;
        while (quiet < 5) {
            step();
            quiet = inFlight.get() <= 0 ? quiet + 1 : 0;
            if (System.currentTimeMillis() > end) {
                fail("server calls still unanswered after 10 s: " + inFlight.get());
            }
        }
    }

    // ------------------------------------------------------------------ views

    private static int id(Context c, String idName) {
        return c.getResources().getIdentifier(idName, "id", c.getPackageName());
    }

    /** The view of that id (a shown one first), in the activity or the shown dialogs; null if none. */
    public static View find(Activity a, String idName) {
        int id = id(a, idName);
        if (id == 0) {
            return null;
        }
        List<View> found = new ArrayList<>();
        collect(a.getWindow().getDecorView(), id, found);
        for (Dialog d : shownDialogs()) {
            if (d.getWindow() != null) {
                collect(d.getWindow().getDecorView(), id, found);
            }
        }
        for (View v : found) {
            if (v.isShown()) {
                return v;
            }
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), id, out);
            }
        }
    }

    /** findViewById by resource name (a shown view first; also in shown dialogs); fails when missing. */
    public static View view(Activity a, String idName) {
        View v = find(a, idName);
        assertNotNull("no view R.id." + idName + " on " + a.getClass().getSimpleName(), v);
        return v;
    }

    /** Taps the view, then idles. */
    public static void click(Activity a, String idName) {
        View v = view(a, idName);
        assertTrue("R.id." + idName + " is disabled", v.isEnabled());
        v.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Replaces the text of a text field, then idles. */
    public static void type(Activity a, String idName, String text) {
        View v = view(a, idName);
        assertTrue("R.id." + idName + " is no text field", v instanceof TextView);
        v.requestFocus();
        ((TextView) v).setText(text);
        shadowOf(getMainLooper()).idle();
    }

    /** Types a PIN on the app's PIN pad (btn_zero ... btn_nine). */
    public static void typePin(Activity a, String pin) {
        String[] keys = {"btn_zero", "btn_one", "btn_two", "btn_three", "btn_four", "btn_five", "btn_six",
                "btn_seven", "btn_eight", "btn_nine"};
        for (char ch : pin.toCharArray()) {
            click(a, keys[ch - '0']);
        }
    }

    /**
     * Taps the shown text: the first shown TextView (activity first, then shown dialogs) whose text
     * contains {@code text}, or its nearest clickable parent; then idles. Fails when none shows.
     */
    public static void clickText(Activity a, String text) {
        List<View> roots = new ArrayList<>();
        roots.add(a.getWindow().getDecorView());
        for (Dialog d : shownDialogs()) {
            if (d.getWindow() != null) {
                roots.add(d.getWindow().getDecorView());
            }
        }
        for (View root : roots) {
            View hit = shownTextView(root, text);
            if (hit != null) {
                View target = hit;
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                (target.isClickable() ? target : hit).performClick();
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        fail("no shown text \"" + text + "\" on " + a.getClass().getSimpleName() + shownDialogSummary());
    }

    private static View shownTextView(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = shownTextView(g.getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** The user presses back, then idles. */
    public static void pressBack(Activity a) {
        a.onBackPressed();
        shadowOf(getMainLooper()).idle();
    }

    /** Scrolls the list until a row shows text, then taps that row (a real touch). */
    public static void tapRow(Activity a, String recyclerIdName, String text) {
        RecyclerView rv = (RecyclerView) view(a, recyclerIdName);
        press(rv, scrollToRow(rv, recyclerIdName, text), 50);
    }

    /** Scrolls the list until a row shows text, then long-presses that row. */
    public static void longPressRow(Activity a, String recyclerIdName, String text) {
        RecyclerView rv = (RecyclerView) view(a, recyclerIdName);
        press(rv, scrollToRow(rv, recyclerIdName, text), 800);
    }

    /** Scrolls the list (10 s at most) until a row shows text, and returns that row. */
    private static View scrollToRow(RecyclerView rv, String recyclerIdName, String text) {
        long end = System.currentTimeMillis() + WAIT_MS;
        shadowOf(getMainLooper()).idle();
        int next = 0;
        while (rowWith(rv, text) == null) {
            if (System.currentTimeMillis() > end) {
                List<String> rows = new ArrayList<>();
                for (int i = 0; i < rv.getChildCount(); i++) {
                    rows.add(textsOf(rv.getChildAt(i), false).trim().replace('\n', '|'));
                }
                fail("no row \"" + text + "\" in R.id." + recyclerIdName + "; rows: " + rows + shownDialogSummary());
            }
            if (rv.getAdapter() != null && next < rv.getAdapter().getItemCount()) {
                rv.scrollToPosition(next++);
                layout(rv);
            } else {
                step();
            }
        }
        return rowWith(rv, text);
    }

    /** Taps the row at the adapter position (rows without text, e.g. icon grids; a ViewPager2's pages). */
    public static void tapPosition(Activity a, String recyclerIdName, int position) {
        View list = view(a, recyclerIdName);
        RecyclerView rv = (RecyclerView) (list instanceof RecyclerView ? list : ((ViewGroup) list).getChildAt(0));
        idleUntil("R.id." + recyclerIdName + " has row " + position,
                () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > position);
        rv.scrollToPosition(position);
        layout(rv);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        assertTrue("row " + position + " of R.id." + recyclerIdName + " is not laid out", h != null);
        press(rv, h.itemView, 50);
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        shadowOf(getMainLooper()).idle();
    }

    /** A finger on the row for holdMs, then lifted; then idles. */
    private static void press(RecyclerView rv, View row, long holdMs) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        rv.dispatchTouchEvent(down);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        MotionEvent up = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        rv.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        shadowOf(getMainLooper()).idle();
    }

    /** Touches a field the way a finger does: it takes the focus (its focus listener runs). */
    public static void touch(Activity a, String idName) {
        View v = view(a, idName);
        v.setFocusableInTouchMode(true);
        assertTrue("R.id." + idName + " does not take the focus", v.requestFocus() || v.isFocused());
        shadowOf(getMainLooper()).idle();
    }

    private static View rowWith(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            if (c.getHeight() > 0 && textsOf(c, false).contains(text)) {
                return c;
            }
        }
        return null;
    }

    /** True when a visible TextView of the activity or of a shown dialog contains text. */
    public static boolean showsText(Activity a, String text) {
        if (textsOf(a.getWindow().getDecorView(), true).contains(text)) {
            return true;
        }
        for (Dialog d : shownDialogs()) {
            if (d.isShowing() && d.getWindow() != null && textsOf(d.getWindow().getDecorView(), true).contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static String textsOf(View v, boolean shownOnly) {
        StringBuilder sb = new StringBuilder();
        texts(v, shownOnly, sb);
        return sb.toString();
    }

    private static void texts(View v, boolean shownOnly, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && (!shownOnly || v.isShown())) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), shownOnly, sb);
            }
        }
    }

    // ------------------------------------------------------------------ dialogs and toasts

    private static List<Dialog> shownDialogs() {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                out.add(d);
            }
        }
        return out;
    }

    /**
     * The latest shown (still showing) dialog of any type that says something: an alert dialog with
     * a title, message or button (so the progress dialog is skipped), another dialog with text; or null.
     */
    public static Dialog anyDialog() {
        List<Dialog> shown = shownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (saysSomething(shown.get(i))) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static boolean saysSomething(Dialog d) {
        if (d.getWindow() == null) {
            return false;
        }
        View root = d.getWindow().getDecorView();
        if (d instanceof AlertDialog || d instanceof android.app.AlertDialog) {
            for (int id : new int[]{android.R.id.button1, android.R.id.button2, android.R.id.button3,
                    android.R.id.message, R.id.alertTitle, android.R.id.title}) {
                List<View> vs = new ArrayList<>();
                collect(root, id, vs);
                for (View v : vs) {
                    if (v instanceof TextView && v.getVisibility() == View.VISIBLE
                            && ((TextView) v).getText().length() > 0) {
                        return true;
                    }
                }
            }
            return false;
        }
        return !textsOf(root, false).trim().isEmpty();
    }

    /** The latest shown androidx AlertDialog (the app's dialogs; the progress dialog skipped), or null. */
    public static AlertDialog dialog() {
        List<Dialog> shown = shownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && saysSomething(d)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Every text the dialog shows (title, message, buttons, custom views), one per line. */
    public static String dialogText(Dialog d) {
        return d == null || d.getWindow() == null ? "" : textsOf(d.getWindow().getDecorView(), false);
    }

    /** Taps BUTTON_POSITIVE / BUTTON_NEGATIVE / BUTTON_NEUTRAL of the latest dialog, then idles. */
    public static void pressDialogButton(int which) {
        Dialog d = anyDialog();
        assertNotNull("no dialog shows", d);
        View b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
                : d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which) : null;
        assertTrue("the dialog has no button " + which + ": " + dialogText(d), b != null && b.isShown());
        b.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the row that shows text in the latest shown choice list (SelectionDialog), then idles. */
    public static void choose(String text) {
        Dialog d = null;
        for (Dialog shown : shownDialogs()) {
            if (shown instanceof SelectionDialog) {
                d = shown;
            }
        }
        assertNotNull("no choice list shows", d);
        ViewGroup rows = d.findViewById(R.id.selection_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().contains(text)) {
                row.performClick();
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        fail("no row \"" + text + "\" in the choice list");
    }

    /** Taps the clickable text (a row of a shown dialog) that reads exactly text, then idles. */
    public static void tapDialogText(String text) {
        for (Dialog d : shownDialogs()) {
            if (d.getWindow() != null) {
                View v = exactText(d.getWindow().getDecorView(), text);
                if (v != null) {
                    v.performClick();
                    shadowOf(getMainLooper()).idle();
                    return;
                }
            }
        }
        fail("no dialog shows \"" + text + "\"");
    }

    private static View exactText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isClickable()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = exactText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static String shownDialogSummary() {
        Dialog d = anyDialog();
        return d == null ? "" : " [dialog shows: " + dialogText(d).trim().replace('\n', '|') + "]";
    }

    /**
     * The camera (or picker) that the screen started answers with this picture: the next started
     * IMAGE_CAPTURE / pick intent is found, its EXTRA_OUTPUT (file or content Uri) made to hold
     * {@code image} (a content Uri is written through its provider, as a camera does, and reads it
     * through the content resolver; a picker's result Uri is
     * served the same way), and RESULT_OK is delivered to the activity; then idles.
     */
    public static void takePhoto(Activity a, byte[] image) {
        Intent[] camera = new Intent[1];
        idleUntil("a camera or picker was started", () -> {
            Intent next;
            while (camera[0] == null && (next = shadowOf(a).getNextStartedActivity()) != null) {
                String action = next.getAction();
                if ("android.media.action.IMAGE_CAPTURE".equals(action) || Intent.ACTION_PICK.equals(action)
                        || Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_CHOOSER.equals(action)) {
                    camera[0] = next;
                }
            }
            return camera[0] != null;
        });
        Intent intent = camera[0];
        android.net.Uri out = intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        Intent result = new Intent();
        if (out == null) {
            out = android.net.Uri.parse("content://media/external/images/media/" + (9000 + image.length % 1000));
            result.setData(out);
        }
        if ("file".equals(out.getScheme())) {
            try {
                java.nio.file.Files.write(new java.io.File(out.getPath()).toPath(), image);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // a file provider's Uri: the camera writes the picture through it (into the provider's file)
        if ("content".equals(out.getScheme()) && intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT) != null) {
            try (java.io.OutputStream os = a.getContentResolver().openOutputStream(out)) {
                os.write(image);
            } catch (RuntimeException | java.io.IOException e) {
                // no provider takes a picture there
            }
        }
        // a media-store Uri may stand for a file (its _data column): the camera writes that file too
        try (android.database.Cursor c = a.getContentResolver().query(out,
                new String[]{android.provider.MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getColumnIndex(android.provider.MediaStore.MediaColumns.DATA) >= 0) {
                String path = c.getString(c.getColumnIndex(android.provider.MediaStore.MediaColumns.DATA));
                if (path != null) {
                    java.io.File f = new java.io.File(path);
                    f.getParentFile().mkdirs();
                    java.nio.file.Files.write(f.toPath(), image);
                }
            }
        } catch (RuntimeException | java.io.IOException e) {
            // no file behind this Uri
        }
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(out, () -> new java.io.ByteArrayInputStream(image));
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, result);
        shadowOf(getMainLooper()).idle();
    }

    /** A PNG picture of one grey level (w x h), e.g. a stand-in photo for the camera. */
    public static byte[] greyPicture(int w, int h, int level) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int rgb = (level << 16) | (level << 8) | level;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", bytes);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ outside the app

    /**
     * Hands a decoded QR text to the scanner screen the way the camera's decoder thread does: a
     * "decode succeeded" message to the scanner view's result handler.
     */
    public static void scan(FragmentActivity scanner, String text) {
        DecoratedBarcodeView view = (DecoratedBarcodeView) view(scanner, "cameraPreview");
        android.os.Handler handler = (android.os.Handler) field(view.getBarcodeView(), "resultHandler");
        BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
        shadowOf(getMainLooper()).idle();
    }

    /** The text of the QR code an ImageView shows (transparent pixels read as white paper). */
    public static String qrText(ImageView image) {
        assertNotNull("no QR picture", image.getDrawable());
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int w = b.getWidth();
        int h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            if ((px[i] >>> 24) < 0x80) {
                px[i] = 0xFFFFFFFF;
            }
        }
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
        } catch (Exception e) {
            throw new AssertionError("the picture is no readable QR code: " + e);
        }
    }

    /**
     * What another party (a merchant's till, the bank's web page in a browser) sends the server:
     * one HTTP call, redirects not followed. Returns {status code, Location header, body}.
     */
    public static String[] http(String method, String url, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            String body = "";
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                if (in != null) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    in.transferTo(buf);
                    body = buf.toString(StandardCharsets.UTF_8);
                }
            }
            return new String[]{Integer.toString(code), c.getHeaderField("Location"), body};
        } catch (java.io.IOException e) {
            throw new AssertionError(method + " " + url + ": " + e);
        }
    }

    /** The text of the latest toast, or null. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The fragment in R.id.content_frame. */
    public static Fragment screen(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** A field of an object (any visibility, declared in its class or a superclass); fails if none. */
    public static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("no field " + name + " in " + o.getClass().getName());
        return null;
    }
}
