package app.accountselection;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.otp.OtpPreferences;
import app.session.SessionStore;
import app.util.Prefs;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

/**
 * Base of every fragment of the app ({@link BaseFragment} is the same type under its other name).
 * Screens are hosted in the activity's {@code content_frame}; the helpers here show the app's
 * dialogs and its one progress dialog (owned by {@link BaseActivity}), move between screens, and
 * hold the small shared routines (masks, file names, OTP, biometrics, contacts).
 */
public class AppFragment extends Fragment {

    /** Request code of {@link #pickContact()}; callers check it in onActivityResult. */
    public static final int REQUEST_PICK_CONTACT = 0;

    /** Length of one OTP time step, in milliseconds. */
    public static final long OTP_STEP_MILLIS = 30_000L;

    // ------------------------------------------------------------------ host

    /** The host activity (same as getActivity()). */
    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    /** The host activity (same as getActivity()). */
    public FragmentActivity getMyActivity() {
        return getActivity();
    }

    /** The app's resources (same as getResources()). */
    public Resources getScrumbler() {
        return getResources();
    }

    private BaseActivity baseActivity() {
        FragmentActivity activity = getActivity();
        return activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }

    // ------------------------------------------------------------------ dialogs

    /**
     * The app's dialog with up to three buttons: positive, negative and neutral, each shown when
     * its flag is set; {@code cancelable} lets back or an outside tap close it. The listener gets
     * DialogInterface.BUTTON_POSITIVE / BUTTON_NEGATIVE / BUTTON_NEUTRAL.
     */
    public void showConfirmDialog(String title, String message, boolean showPositive,
                                  String positiveText, boolean showNegative, String negativeText,
                                  boolean cancelable, boolean showNeutral, String neutralText,
                                  DialogInterface.OnClickListener listener) {
        showDialog(title, message, showPositive, positiveText, showNegative, negativeText,
                cancelable, showNeutral, neutralText, listener, null);
    }

    /** Same as {@link #showConfirmDialog}. */
    public void showMessageDialog(String title, String message, boolean showPositive,
                                  String positiveText, boolean showNegative, String negativeText,
                                  boolean cancelable, boolean showNeutral, String neutralText,
                                  DialogInterface.OnClickListener listener) {
        showConfirmDialog(title, message, showPositive, positiveText, showNegative, negativeText,
                cancelable, showNeutral, neutralText, listener);
    }

    /**
     * As {@link #showConfirmDialog}, with a custom view under the message (e.g. a "don't show
     * again" check box) and an optional icon.
     */
    public void showCheckboxDialog(String title, String message, boolean showPositive,
                                   String positiveText, boolean showNegative, String negativeText,
                                   boolean cancelable, boolean showNeutral, String neutralText,
                                   View content, boolean showIcon, int iconRes,
                                   DialogInterface.OnClickListener listener) {
        if (content != null && content.getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) content.getParent()).removeView(content);
        }
        androidx.appcompat.app.AlertDialog dialog = createDialog(title, message, showPositive,
                positiveText, showNegative, negativeText, cancelable, showNeutral, neutralText,
                listener, content);
        if (dialog == null) {
            return;
        }
        if (showIcon && iconRes != 0) {
            dialog.setIcon(iconRes);
        }
        dialog.show();
    }

    /** A message with one OK button. */
    public void showInfoDialog(String title, String message) {
        showDialog(title, message, true, getString(R.string.btn_base_ok), false, "", true, false,
                "", null, null);
    }

    /** Same as {@link #showInfoDialog}. */
    public void showAlert(String title, String message) {
        showInfoDialog(title, message);
    }

    private void showDialog(String title, String message, boolean showPositive,
                            String positiveText, boolean showNegative, String negativeText,
                            boolean cancelable, boolean showNeutral, String neutralText,
                            DialogInterface.OnClickListener listener, View content) {
        FragmentActivity activity = getActivity();
        if (activity != null && Looper.myLooper() != Looper.getMainLooper()) {
            // e.g. a WebView's JavaScript bridge thread
            activity.runOnUiThread(() -> showDialog(title, message, showPositive, positiveText,
                    showNegative, negativeText, cancelable, showNeutral, neutralText, listener, content));
            return;
        }
        androidx.appcompat.app.AlertDialog dialog = createDialog(title, message, showPositive,
                positiveText, showNegative, negativeText, cancelable, showNeutral, neutralText,
                listener, content);
        if (dialog != null) {
            dialog.show();
        }
    }

    private androidx.appcompat.app.AlertDialog createDialog(String title, String message,
                                                            boolean showPositive,
                                                            String positiveText,
                                                            boolean showNegative,
                                                            String negativeText,
                                                            boolean cancelable,
                                                            boolean showNeutral,
                                                            String neutralText,
                                                            DialogInterface.OnClickListener listener,
                                                            View content) {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w("AppFragment", "dialog not shown, no host: " + title + " " + message);
            return null;
        }
        return BaseActivity.buildDialog(activity, title, message, showPositive, positiveText,
                showNegative, negativeText, cancelable, showNeutral, neutralText, listener, content);
    }

    // ------------------------------------------------------------------ progress

    /** Shows the host's progress dialog (called before every server request). */
    public void popAndResetStack() {
        BaseActivity activity = baseActivity();
        if (activity != null) {
            activity.showProgressDialog();
        }
    }

    /** Dismisses the host's progress dialog if it shows (first thing in every reply). */
    public void popIfNeeded() {
        BaseActivity activity = baseActivity();
        if (activity != null) {
            activity.dismissProgressDialog();
        }
    }

    public void showLoading() {
        popAndResetStack();
    }

    public void hideLoading() {
        popIfNeeded();
    }

    public void showProgress() {
        popAndResetStack();
    }

    public void hideProgress() {
        popIfNeeded();
    }

    // ------------------------------------------------------------------ navigation

    private FragmentManager hostFragmentManager() {
        FragmentActivity activity = getActivity();
        return activity != null ? activity.getSupportFragmentManager() : getParentFragmentManager();
    }

    private void commit(FragmentTransaction transaction) {
        if (hostFragmentManager().isStateSaved()) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    /** Replaces the screen in the host's {@code content_frame}, optionally on the back stack. */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = hostFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment, fragment.getClass().getName());
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        commit(transaction);
    }

    /**
     * Replaces the screen in {@code content_frame} and puts the step on the back stack under
     * {@code backStackName}, so a later popBackStack(name, INCLUSIVE) returns before it.
     */
    public void openFragment(Fragment fragment, String backStackName) {
        FragmentTransaction transaction = hostFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment, fragment.getClass().getName());
        transaction.addToBackStack(backStackName);
        commit(transaction);
    }

    /** Same as {@link #openFragment}. */
    public void switchFragment(Fragment fragment, String backStackName) {
        openFragment(fragment, backStackName);
    }

    /** Shows or hides the toolbar's back arrow. */
    public void showBackButton(boolean show) {
        BaseActivity activity = baseActivity();
        if (activity == null) {
            return;
        }
        if (show) {
            activity.showBackButton();
        } else {
            activity.hideBackButton();
        }
    }

    // ------------------------------------------------------------------ text helpers

    /** True when the trimmed text of {@code field} matches {@code regex} completely. */
    public boolean matchesPattern(EditText field, String regex) {
        if (field == null || regex == null) {
            return false;
        }
        return Pattern.compile(regex).matcher(field.getText().toString().trim()).matches();
    }

    /**
     * Lays {@code value} over {@code mask}: each '#' takes the next character of the value, every
     * other mask character (space, '*', 'x') is written as it is. "" for a null value; characters
     * of the value beyond the mask are dropped.
     */
    public static String formatMask(String value, String mask) {
        if (value == null || mask == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length(); i++) {
            char m = mask.charAt(i);
            if (m == '#') {
                if (next >= value.length()) {
                    break;
                }
                out.append(value.charAt(next++));
            } else {
                if (next >= value.length() && m == ' ') {
                    break;
                }
                out.append(m);
                if (m != ' ' && next < value.length()) {
                    // A masked position hides the value's character at that place.
                    next++;
                }
            }
        }
        return out.toString();
    }

    /** An input filter that refuses leading whitespace and a second whitespace in a row. */
    public InputFilter createWhitespaceFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                boolean changed = false;
                char previous = dstart > 0 ? dest.charAt(dstart - 1) : 0;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    boolean atStart = dstart == 0 && kept.length() == 0;
                    if (Character.isWhitespace(c)
                            && (atStart || Character.isWhitespace(previous))) {
                        changed = true;
                        continue;
                    }
                    kept.append(c);
                    previous = c;
                }
                return changed ? kept.toString() : null;
            }
        };
    }

    /** True for an http:// or https:// link. */
    public boolean isHttpUrl(String text) {
        if (text == null) {
            return false;
        }
        String t = text.trim().toLowerCase(Locale.ROOT);
        return t.startsWith("http://") || t.startsWith("https://");
    }

    /** "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd") as "dd MMM yyyy"; other text is returned as it is. */
    public String formatDate(String date) {
        if (date == null) {
            return "";
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
                in.setLenient(false);
                Date parsed = in.parse(date.trim());
                if (parsed != null) {
                    return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(parsed);
                }
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        return date;
    }

    /** Age in whole years today of someone born on year-month(1-12)-day, as text. */
    public String calculateAge(int year, int month, int day) {
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - year;
        int thisMonth = today.get(Calendar.MONTH) + 1;
        int thisDay = today.get(Calendar.DAY_OF_MONTH);
        if (thisMonth < month || (thisMonth == month && thisDay < day)) {
            age--;
        }
        return Integer.toString(Math.max(age, 0));
    }

    /**
     * Name of an uploaded image: {@code <idNo>_<kind>_<yyyyMMddHHmmss>.jpg} where kind is ic,
     * utility, selfie or bankstatement (the first flag set).
     */
    public String buildFileName(String idNo, boolean idImage, boolean utilityImage,
                                boolean selfieImage, boolean bankStatement) {
        String kind;
        if (idImage) {
            kind = "ic";
        } else if (utilityImage) {
            kind = "utility";
        } else if (selfieImage) {
            kind = "selfie";
        } else if (bankStatement) {
            kind = "bankstatement";
        } else {
            kind = "image";
        }
        String id = idNo == null ? "" : idNo.replaceAll("[^A-Za-z0-9]", "");
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        return id + "_" + kind + "_" + stamp + ".jpg";
    }

    // ------------------------------------------------------------------ device

    /**
     * Lets {@code file://} Uris be handed to the camera app (the photo is written to a file of
     * this app).
     */
    public void enableStrictMode() {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    /** Same as {@link #enableStrictMode()}. */
    public void prepareImageCapture() {
        enableStrictMode();
    }

    /** When location services are off, asks the user to turn them on (opens the settings). */
    public void checkLocationEnabled() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        if (lm != null) {
            try {
                enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (RuntimeException e) {
                Log.w("AppFragment", "location state unknown", e);
            }
        }
        if (!enabled) {
            showConfirmDialog(getString(R.string.title_location_off),
                    getString(R.string.msg_location_off), true,
                    getString(R.string.btn_location_settings), true, getString(R.string.btn_base_later),
                    true, false, "", (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE && getActivity() != null) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
        }
    }

    /** True when the device can authenticate with an enrolled fingerprint (or other biometric). */
    public boolean canUseFingerprint() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        return BiometricManager.from(context).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /** Starts {@code prompt} with the app's fingerprint prompt (the negative button cancels). */
    public void createPromptInfo(BiometricPrompt prompt) {
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.title_biometric_login))
                .setSubtitle(getString(R.string.msg_biometric_login))
                .setNegativeButtonText(getString(R.string.btn_base_cancel))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .build();
        prompt.authenticate(info);
    }

    /** Runs on the main thread (for BiometricPrompt callbacks). */
    public Executor getMainExecutor() {
        return ContextCompat.getMainExecutor(requireContext());
    }

    /** Same as {@link #getMainExecutor()}. */
    public Executor getMainThreadExecutor() {
        return getMainExecutor();
    }

    /** True when the installed version is lower than {@code minVersion} (dotted numbers). */
    public boolean isAppVersionOutdated(String minVersion) {
        Context context = getContext();
        if (context == null || minVersion == null || minVersion.trim().isEmpty()) {
            return false;
        }
        String installed;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            installed = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return compareVersions(installed, minVersion) < 0;
    }

    private static int compareVersions(String a, String b) {
        String[] pa = a == null ? new String[0] : a.trim().split("[.\\-]");
        String[] pb = b.trim().split("[.\\-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? leadingNumber(pa[i]) : 0;
            int y = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        int value = 0;
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
            value = value * 10 + (part.charAt(i) - '0');
        }
        return value;
    }

    // ------------------------------------------------------------------ OTP

    /**
     * The one-time password sent with PIN actions: a 6-digit TOTP (RFC 6238, HMAC-SHA1, 30 s
     * steps) keyed by the OTP secret the server issued at registration (OtpPreferences) joined
     * with the PIN, for the time step of the server time fetched before the action (Prefs
     * "serverTime", milliseconds; the device clock when that is missing).
     */
    public String generateOtp(String pin) {
        Context context = getContext();
        String secret = context == null ? "" : OtpPreferences.getSecret(context);
        long time = System.currentTimeMillis();
        if (context != null) {
            String serverTime = Prefs.getValue(context, "serverTime");
            try {
                if (serverTime != null && !serverTime.trim().isEmpty()) {
                    time = Long.parseLong(serverTime.trim());
                }
            } catch (NumberFormatException e) {
                Log.w("AppFragment", "bad serverTime " + serverTime);
            }
        }
        return totp(secret, pin, time);
    }

    /** The code of {@link #generateOtp(String)} for a given secret, PIN and time. */
    private static String totp(String secret, String pin, long timeMillis) {
        byte[] key = ((secret == null ? "" : secret) + (pin == null ? "" : pin))
                .getBytes(StandardCharsets.UTF_8);
        if (key.length == 0) {
            key = new byte[]{0};
        }
        byte[] counter = ByteBuffer.allocate(8).putLong(timeMillis / OTP_STEP_MILLIS).array();
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(counter);
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format(Locale.US, "%06d", binary % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA1 unavailable", e);
        }
    }

    // ------------------------------------------------------------------ accounts and contacts

    /**
     * Shows the account chosen on the account selection screen (session keys accountGroupID,
     * acc_type_id, accountType, sender_balance, expDate): its card picture in {@code logo}, its type in
     * {@code type} and its balance in {@code balance}. Any view may be null.
     */
    public void setCardImage(ImageView logo, TextView type, TextView balance) {
        String group = SessionStore.data.get("accountGroupID");
        String typeId = SessionStore.data.get("acc_type_id");
        if (type != null) {
            String accountType = SessionStore.data.get("accountType");
            type.setText(accountType == null ? "" : accountType);
        }
        if (balance != null) {
            String value = "3".equals(group) ? SessionStore.data.get("expDate")
                    : SessionStore.data.get("sender_balance");
            balance.setText(value == null ? "" : value);
        }
        if (logo != null) {
            String name = cardDrawableName(group, typeId);
            if (name != null && getContext() != null) {
                int id = getResources().getIdentifier(name, "drawable",
                        requireContext().getPackageName());
                if (id != 0) {
                    logo.setImageResource(id);
                }
            }
        }
    }

    /** Same as {@link #setCardImage}. */
    public void showBalanceCard(ImageView logo, TextView type, TextView balance) {
        setCardImage(logo, type, balance);
    }

    /** The card picture of an account group and type, as on the account selection list. */
    private static String cardDrawableName(String group, String typeId) {
        if (group == null) {
            return null;
        }
        String t = typeId == null ? "" : typeId;
        switch (group) {
            case "1":
                switch (t) {
                    case "19":
                        return "mai_lifestyle_2";
                    case "13":
                        return "kash_front";
                    default:
                        return "balance_original";
                }
            case "2":
                switch (t) {
                    case "11":
                        return "kash_gold_front_rotate";
                    case "12":
                        return "kash_gold_johor_rotate";
                    case "6":
                        return "mpay_virtual_card";
                    case "16":
                        return "negaraku_vcn_front";
                    default:
                        return "mastercard_design_mc_rotate";
                }
            case "3":
                if ("8".equals(t)) {
                    return "ic_visa_logo";
                } else if ("7".equals(t)) {
                    return "ic_mastercard_logo";
                }
                return null;
            default:
                return null;
        }
    }

    /** Opens the contacts' phone picker; the reply comes to onActivityResult with code 0. */
    @SuppressWarnings("deprecation")
    public void pickContact() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, REQUEST_PICK_CONTACT);
    }

    /** The phone number (digits only) of the contact picked by {@link #pickContact()}. */
    public String getContactPhoneNumber(Intent data) {
        if (data == null || data.getData() == null || getContext() == null) {
            return "";
        }
        Uri uri = data.getData();
        ContentResolver resolver = requireContext().getContentResolver();
        String number = "";
        try (Cursor cursor = resolver.query(uri,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                number = value == null ? "" : value;
            }
        } catch (RuntimeException e) {
            Log.w("AppFragment", "contact not readable", e);
        }
        return number.replaceAll("[^0-9]", "");
    }
}
