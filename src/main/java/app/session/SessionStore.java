package app.session;

import android.net.Uri;

import java.util.HashMap;

/**
 * The app's in-memory session: one key/value map shared by every screen, the server session id,
 * the login marker and the one-shot flags the screens pass to each other.
 *
 * The map is one object; {@code data}, {@code values}, {@code sessionData}, {@code SessionData},
 * {@code sessionMap}, {@link SessionData#values} and {@code wallet.app.core.utils.PaymentData.params}
 * are all that same object.
 */
public final class SessionStore {

    private SessionStore() {
    }

    /** The shared key/value map (null values allowed). */
    public static final HashMap<String, String> data = new HashMap<>();
    public static final HashMap<String, String> values = data;
    public static final HashMap<String, String> sessionData = data;
    public static final HashMap<String, String> SessionData = data;
    public static final HashMap<String, String> sessionMap = data;

    /** JSESSIONID cookie of the server session (set by ApiRequests from Set-Cookie). */
    public static String sessionId;

    /** Login marker: non-null while a user is logged in. Set by a successful login, cleared by
     * logout and BaseActivity.navigateToLanding() (see {@link #clearLogin()}). */
    public static String session;

    public static Object tempSession;
    public static Object accountInfo;
    public static boolean keepSession;
    public static boolean sessionChecked;
    public static boolean loggedIn;
    public static boolean inBackground;
    public static boolean pinVerified;
    public static boolean sessionActive;
    public static boolean authNeeded;
    public static boolean exitFlag;
    public static boolean loginInProgress;
    public static Uri returnUri;

    // registration / KYC
    public static boolean newUser;
    public static boolean trackRegistration;
    public static boolean registerCompleted;
    public static boolean registerPending;
    public static boolean f2fTicked;
    public static boolean needsVerification;
    public static boolean occupationPrompted;

    // navigation / one-shot flags
    public static boolean closeOnBack;
    public static boolean directTransfer;
    public static String launchSource;
    public static boolean finishOnBack;
    public static boolean fromInternal;
    public static boolean editing;
    public static boolean openAccountTab;
    public static boolean homeDataChanged;
    public static boolean openDeals;
    public static boolean openHomeMenu;
    public static boolean refreshHome;
    public static boolean dealsPending;
    public static boolean scanPending;
    public static boolean mytvPending;
    public static boolean popupShown;
    /** Third-party product id of a pending deep link. */
    public static String pendingPid;
    public static boolean isFundTransfer;
    public static boolean restrictedMode;
    public static boolean qrTransferVariant;
    public static boolean languageChanged;
    public static boolean languageChanging;
    public static boolean voucherDone;
    public static boolean refreshCart;
    public static boolean introShown;

    /** Marks the user logged in (called on a successful login). */
    public static void markLoggedIn() {
        session = sessionId != null ? sessionId : "";
        loggedIn = true;
    }

    /** Clears the login state (logout, session expiry, navigateToLanding). */
    public static void clearLogin() {
        session = null;
        sessionId = null;
        tempSession = null;
        accountInfo = null;
        loggedIn = false;
        sessionChecked = false;
        needsVerification = false;
        pinVerified = false;
        keepSession = false;
    }
}
