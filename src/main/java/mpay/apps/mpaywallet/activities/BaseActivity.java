package mpay.apps.mpaywallet.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiRequests;
import app.session.SessionStore;

import mpay.apps.mpaywallet.R;

/**
 * Base of every activity of the app. It owns the host layout conventions (a FrameLayout
 * {@code content_frame} for fragments, an optional Toolbar {@code toolbar} with a TextView
 * {@code toolbar_title}), the one shared progress dialog, the permission codes, the KYC and
 * fund-transfer gates and the session-ending route back to the landing screen.
 */
public class BaseActivity extends AppCompatActivity {

    /** Permission request codes used by callers of {@link #ensurePermission(int)}. */
    public static final int PERMISSION_STORAGE = 2;
    public static final int PERMISSION_CAMERA = 3;
    public static final int PERMISSION_LOCATION = 6;
    public static final int PERMISSION_CALL_PHONE = 7;

    /** Asked for by LandingActivity on every start (request code 8). */
    public String[] requiredPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private AlertDialog progressDialog;
    private CharSequence pendingTitle;
    private boolean barHiddenUntilTitle;

    // ------------------------------------------------------------------ lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiRequests.currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApiRequests.currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        // ApiRequests.currentActivity keeps this screen until the next one resumes: a late reply's
        // dialog is then skipped (isDestroyed) instead of failing on a null activity.
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initToolbarFromLayout();
        if (layoutResID == R.layout.content_initial && pendingTitle == null) {
            // The entry screens show their bar once they have a title (the landing screen has none).
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
                barHiddenUntilTitle = true;
            }
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initToolbarFromLayout();
    }

    /**
     * Makes the layout's {@code toolbar} the action bar (title text goes to {@code toolbar_title}),
     * with an up arrow that acts as back, unless this activity is the root of its task.
     */
    private void initToolbarFromLayout() {
        View toolbarView = findViewById(R.id.toolbar);
        if (toolbarView instanceof Toolbar) {
            try {
                setSupportActionBar((Toolbar) toolbarView);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayShowTitleEnabled(false);
                    boolean up = !isTaskRoot();
                    actionBar.setDisplayHomeAsUpEnabled(up);
                }
            } catch (RuntimeException e) {
                Log.w("BaseActivity", "toolbar not set as action bar", e);
            }
        }
        if (pendingTitle != null) {
            applyToolbarTitle(pendingTitle);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Common set-up for activities that build their own layout (HomeActivity). */
    public void initBaseActivity() {
        ApiRequests.currentActivity = this;
        if (pendingTitle != null) {
            applyToolbarTitle(pendingTitle);
        }
    }

    // ------------------------------------------------------------------ navigation

    /**
     * Starts {@code intent}. With {@code clearTask} the new screen replaces the whole task (used to
     * go home or back to the landing screen); otherwise it opens on top of this one.
     */
    public void startActivityClearTask(Intent intent, boolean clearTask) {
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
    }

    /** As {@link #startActivityClearTask(Intent, boolean)}, and closes this screen when asked. */
    public void startActivityWithFlags(Intent intent, boolean clearTask, boolean finishCurrent) {
        startActivityClearTask(intent, clearTask);
        if (finishCurrent) {
            finish();
        }
    }

    /** Puts {@code fragment} into {@code content_frame}, optionally on the back stack. */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        showFragmentWithTag(fragment, addToBackStack, fragment.getClass().getName());
    }

    public void showFragmentWithTag(Fragment fragment, boolean addToBackStack, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        if (getSupportFragmentManager().isStateSaved()) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    /**
     * Ends the login (session expired, 401/503, blocked account): every login marker of the session
     * store is cleared and the landing screen replaces the task.
     */
    public void navigateToLanding() {
        dismissProgressDialog();
        clearLoginState();
        startActivityClearTask(new Intent(this, LandingActivity.class), true);
        finish();
    }

    /** The login state that {@link #navigateToLanding()} clears. */
    public static void clearLoginState() {
        SessionStore.clearLogin();
        // The ended session's data (user, accounts, flow keys) must not reach the next login.
        SessionStore.data.clear();
    }

    /**
     * Reads the app's deep link (a VIEW intent whose data carries query parameters, e.g.
     * {@code scheme://host?PID=...&page_name=...}) into the session map, so the screens that look
     * for those keys find them. A {@code PID} (the partner product that sent the user here) becomes
     * the pending redirect the wallet home carries out after login ({@code pendingPid}, with
     * {@code mytvPending} when a {@code page_name} is given), and the link is kept as
     * {@code launchSource} so that leaving the flow returns to the calling app.
     */
    public void handleIntentData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Uri uri = intent.getData();
        if (uri == null || uri.isOpaque()) {
            return;
        }
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            return;
        }
        for (String name : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(name);
            if (value != null && !isGateKey(name)) {
                SessionStore.data.put(name, value);
            }
        }
        String pid = uri.getQueryParameter("PID");
        if (pid != null && !pid.isEmpty()) {
            SessionStore.pendingPid = pid;
            SessionStore.launchSource = uri.toString();
            if (uri.getQueryParameter("page_name") != null) {
                SessionStore.mytvPending = true;
            }
        }
    }

    /** Keys the KYC and fund-transfer gates read; only the wallet home writes them. */
    private static boolean isGateKey(String name) {
        return "KYCStatusLookup_id".equals(name) || "DocStatusLookup_id".equals(name)
                || "accountverification_flag".equals(name) || "fundtransfer_en".equals(name)
                || "P2Pfundtransfer_en".equals(name);
    }

    // ------------------------------------------------------------------ toolbar

    /** Sets the toolbar title; called before setContentView it is kept and applied later. */
    public void setToolbarTitle(String title) {
        pendingTitle = title;
        applyToolbarTitle(title);
        ActionBar actionBar = getSupportActionBar();
        if (barHiddenUntilTitle && actionBar != null) {
            barHiddenUntilTitle = false;
            actionBar.show();
        }
    }

    private void applyToolbarTitle(CharSequence title) {
        View view = findViewById(R.id.toolbar_title);
        if (view instanceof TextView) {
            ((TextView) view).setText(title);
        }
    }

    public void hideBackButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
    }

    public void showBackButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    // ------------------------------------------------------------------ gates

    /**
     * True when the account's identity check (KYC) is complete: {@code KYCStatusLookup_id} "1",
     * {@code DocStatusLookup_id} "4" or {@code accountverification_flag} "1" in the session map
     * (written by the wallet home). Otherwise a dialog tells the user; for an unverified account it
     * offers to start the verification. The argument is kept for the callers' two forms; both show
     * the dialog.
     */
    public boolean checkKycStatus(boolean showDialog) {
        String kyc = SessionStore.data.get("KYCStatusLookup_id");
        String doc = SessionStore.data.get("DocStatusLookup_id");
        String flag = SessionStore.data.get("accountverification_flag");
        if ("1".equals(kyc) || "4".equals(doc) || "1".equals(flag)) {
            return true;
        }
        if ("2".equals(kyc) || "5".equals(doc)) {
            showAlertDialogWithNeutral("", getString(R.string.msg_account_blocked), true,
                    getString(R.string.btn_base_ok), false, "", true, false, "", null);
        } else if ("2".equals(flag)) {
            showAlertDialogWithNeutral("", getString(R.string.msg_verification_pending), true,
                    getString(R.string.btn_base_ok), false, "", true, false, "", null);
        } else {
            showAlertDialogWithNeutral(getString(R.string.title_verification_required),
                    getString(R.string.msg_verification_required), true,
                    getString(R.string.btn_verify_now), true, getString(R.string.btn_base_later),
                    true, false, "", (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            startActivityClearTask(new Intent(this, AccountVerificationActivity.class), false);
                        }
                    });
        }
        return false;
    }

    /**
     * True when transfers are enabled for this account ({@code fundtransfer_en}, and for transfers
     * to other people ({@code peerToPeer}) also {@code P2Pfundtransfer_en}, not "0"). When
     * disabled a dialog says so.
     */
    public boolean checkFundTransferEnabled(boolean peerToPeer) {
        boolean enabled = !"0".equals(SessionStore.data.get("fundtransfer_en"));
        if (peerToPeer) {
            enabled = enabled && !"0".equals(SessionStore.data.get("P2Pfundtransfer_en"));
        }
        if (!enabled) {
            showAlertDialogWithNeutral("", getString(R.string.msg_fund_transfer_disabled), true,
                    getString(R.string.btn_base_ok), false, "", true, false, "", null);
        }
        return enabled;
    }

    // ------------------------------------------------------------------ permissions

    private static String permissionFor(int code) {
        switch (code) {
            case PERMISSION_STORAGE:
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            case PERMISSION_CAMERA:
                return Manifest.permission.CAMERA;
            case PERMISSION_LOCATION:
                return Manifest.permission.ACCESS_FINE_LOCATION;
            case PERMISSION_CALL_PHONE:
                return Manifest.permission.CALL_PHONE;
            default:
                return null;
        }
    }

    /**
     * True when the permission behind {@code code} (2 storage, 3 camera, 6 fine location, 7 phone
     * call) is granted; otherwise it is requested with {@code code} as the request code and false
     * is returned. The result also reaches the fragments of this activity.
     */
    public boolean ensurePermission(int code) {
        String permission = permissionFor(code);
        if (permission == null) {
            Log.w("BaseActivity", "unknown permission code " + code);
            return false;
        }
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the app's own files need no storage permission.
            return true;
        }
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{permission}, code);
        return false;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Requests made through ensurePermission belong to the activity; the fragments that asked
        // for them (e.g. the QR scanner, code 3) wait for the result in their own callback.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isAdded()) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    // ------------------------------------------------------------------ keyboard

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = getWindow().getDecorView();
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (imm != null) {
            if (view != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            } else {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    public void disableAutofill() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setImportantForAutofill(
                    View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    // ------------------------------------------------------------------ progress and dialogs

    /** Shows the one modal progress dialog of this screen (no-op when it already shows). */
    public void showProgressDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::showProgressDialog);
            return;
        }
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (progressDialog == null) {
            View content = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
            progressDialog = new AlertDialog.Builder(this)
                    .setView(content)
                    .setCancelable(false)
                    .create();
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /** Same as {@link #showProgressDialog()}. */
    public void showProgress() {
        showProgressDialog();
    }

    public void dismissProgressDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::dismissProgressDialog);
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public boolean isProgressDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * A dialog with up to three buttons; the listener gets BUTTON_POSITIVE, BUTTON_NEGATIVE or
     * BUTTON_NEUTRAL.
     */
    public void showAlertDialogWithNeutral(String title, String message, boolean showPositive,
                                           String positiveText, boolean showNegative,
                                           String negativeText, boolean cancelable,
                                           boolean showNeutral, String neutralText,
                                           DialogInterface.OnClickListener listener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> showAlertDialogWithNeutral(title, message, showPositive,
                    positiveText, showNegative, negativeText, cancelable, showNeutral, neutralText,
                    listener));
            return;
        }
        if (isFinishing() || isDestroyed()) {
            return;
        }
        buildDialog(this, title, message, showPositive, positiveText, showNegative, negativeText,
                cancelable, showNeutral, neutralText, listener, null).show();
    }

    /** Builds the app's standard dialog (also used by the fragments' confirm dialogs). */
    public static AlertDialog buildDialog(Context context, String title, String message,
                                          boolean showPositive, String positiveText,
                                          boolean showNegative, String negativeText,
                                          boolean cancelable, boolean showNeutral,
                                          String neutralText,
                                          DialogInterface.OnClickListener listener, View content) {
        DialogInterface.OnClickListener clicks = (dialog, which) -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onClick(dialog, which);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        if (message != null && !message.isEmpty()) {
            builder.setMessage(message);
        }
        if (content != null) {
            builder.setView(content);
        }
        builder.setCancelable(cancelable);
        if (showPositive) {
            builder.setPositiveButton(positiveText == null || positiveText.isEmpty()
                    ? context.getString(R.string.btn_base_ok) : positiveText, clicks);
        }
        if (showNegative) {
            builder.setNegativeButton(negativeText, clicks);
        }
        if (showNeutral) {
            builder.setNeutralButton(neutralText, clicks);
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
    }

    // ------------------------------------------------------------------ misc

    public int dpToPx(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public int getScreenDensityDpi() {
        return getResources().getDisplayMetrics().densityDpi;
    }

    public boolean isAppInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
