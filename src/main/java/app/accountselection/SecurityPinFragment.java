/*
 * Collects a six-digit wallet PIN on a custom keypad and turns it into the one server request
 * named by the current flow, which is read from SessionStore.data under "from". Each sixth digit
 * first triggers a server-time request that writes the "serverTime" preference, and only that
 * callback calls handlePinEntered to pick a request method. Each request method builds a parameter
 * map, mostly around generateOtp(pinNumber), and reads the reply through a StatusCallback:
 * onStatusUpdate handles error status codes and onMessage parses the body. Biometric login,
 * stored-PIN login and a selfie-based extra authentication step share the same fields and feed
 * back into the two login requests. Results are passed on through SessionStore.data, dialogs and
 * activity or fragment changes.
 */
package app.accountselection;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricPrompt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import app.api.ApiRequests;
import app.auth.BiometricCallback;
import app.auth.StatusCallback;
import app.biometric.AuthCallback;
import app.biometric.BitmapUtils;
import app.biometric.FilePathResolver;
import app.entertainment.EntertainmentCompletedFragment;
import app.fundtransfer.TransactionResultFragment;
import app.otp.OtpGenerator;
import app.otp.OtpPreferences;
import app.jalbezo.JalbeZoResultFragment;
import app.qr.PaymentFragment;
import app.util.Prefs;
import app.session.SessionStore;
import app.voucher.ui.VoucherResultFragment;

import com.android.volley.Request;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.IntroActivity;
import mpay.apps.mpaywallet.activities.MPassActivity;
import mpay.apps.mpaywallet.activities.MyTVActivity;
import mpay.apps.mpaywallet.activities.PinCreateActivity;
import mpay.apps.mpaywallet.activities.RegisterActivity;
import mpay.apps.mpaywallet.activities.ReloginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the typed PIN, the login failure count, the biometric prompt and the selfie capture state
 * as instance fields. This lets the keypad listeners, the network callbacks and the camera result
 * all work on the same values within one fragment instance.
 */
public class SecurityPinFragment extends BaseFragment {

    public ConstraintLayout layout_security;
    /**
     * Prompt line under the dots, whose text setupViews picks per flow; flows not listed there
     * leave the layout's own text.
     */
    public TextView txt_pin_prompt;
    /**
     * Digits typed so far, from zero to six characters. buttonClick appends, actionClick trims or
     * empties, resetPin empties, and every request method reads it once the length has reached
     * six.
     */
    public String pinNumber = "";
    /**
     * The six indicators in keypad order. Dot n is filled when the PIN reaches n digits and is
     * cleared again by updatePinDots(n).
     */
    public ImageView img_dotOne, img_dotTwo, img_dotThree, img_dotFour, img_dotFive, img_dotSix;
    /**
     * Counts 401 login replies in this fragment instance, across both loginWithPin and
     * syncServerTimeAndLogin. Zero selects the single-button invalid PIN dialog and anything
     * higher selects the three-button help dialog; an Authenticated reply sets it back to zero.
     */
    public int failedAttempts = 0;
    /**
     * Built once in setupViews with myAuthCallback, then reused by checkBiometricLogin and
     * pinChallenge, which both pass it to createPromptInfo.
     */
    public BiometricPrompt myBiometricPrompt;
    public AuthCallback myAuthCallback;
    /**
     * Holds the last dialog created by pinChallenge or setupBiometric, so onPause can dismiss it.
     * Dialogs built with builder.create().show() elsewhere in this class are not stored here.
     */
    public AlertDialog alertDialog;
    /**
     * Read once when the fragment object is built, so takeSelfiePhoto sees the external storage
     * state of that moment rather than a fresh reading at capture time.
     */
    public final String state = Environment.getExternalStorageState();
    /**
     * takeSelfiePhoto points the camera at capturedImageUri on API 21 to 28 and at mediaUri
     * otherwise. onActivityResult reads mediaUri from API 29 up and capturedImageUri below that.
     */
    public Uri mediaUri, capturedImageUri;
    /**
     * Base64 form of the last selfie, which verifyFace sends as selfie_Base64. It stays empty
     * until a capture has been decoded in onActivityResult.
     */
    public String base64String = "";
    /**
     * Thumbnail of the last selfie. When it is non-null, showSelfieDialog shows it in imageGP
     * instead of the placeholder.
     */
    public Bitmap bmp = null;
    /**
     * Reassigned each time showSelfieDialog inflates a new view, so they always refer to the
     * newest selfie dialog.
     */
    public ImageView imageIV, imageGP;

    /**
     * Shared by all ten digit keys. Taps are ignored once six digits are held, so the keypad stays
     * locked while the request started by the sixth digit runs, and until resetPin, back or delete
     * shortens the PIN.
     */
    public View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (pinNumber.length() < 6) {
                // Maps the key's view id to its digit. A view id not listed leaves the PIN
                // unchanged, but the dot and length checks below still run on the current length.
                switch (v.getId()) {
                    case R.id.btn_one:
                        pinNumber = pinNumber.concat("1");
                        break;
                    case R.id.btn_two:
                        pinNumber = pinNumber.concat("2");
                        break;
                    case R.id.btn_three:
                        pinNumber = pinNumber.concat("3");
                        break;
                    case R.id.btn_four:
                        pinNumber = pinNumber.concat("4");
                        break;
                    case R.id.btn_five:
                        pinNumber = pinNumber.concat("5");
                        break;
                    case R.id.btn_six:
                        pinNumber = pinNumber.concat("6");
                        break;
                    case R.id.btn_seven:
                        pinNumber = pinNumber.concat("7");
                        break;
                    case R.id.btn_eight:
                        pinNumber = pinNumber.concat("8");
                        break;
                    case R.id.btn_nine:
                        pinNumber = pinNumber.concat("9");
                        break;
                    case R.id.btn_zero:
                        pinNumber = pinNumber.concat("0");
                        break;
                }
                // Only the dot for the new length is filled, since the earlier ones were filled on
                // earlier taps. For example, going from "12" to "123" fills dot three.
                switch (pinNumber.length()) {
                    case 1:
                        img_dotOne.setImageResource(R.drawable.pin_dot_filled);
                        break;
                    case 2:
                        img_dotTwo.setImageResource(R.drawable.pin_dot_filled);
                        break;
                    case 3:
                        img_dotThree.setImageResource(R.drawable.pin_dot_filled);
                        break;
                    case 4:
                        img_dotFour.setImageResource(R.drawable.pin_dot_filled);
                        break;
                    case 5:
                        img_dotFive.setImageResource(R.drawable.pin_dot_filled);
                        break;
                    case 6:
                        img_dotSix.setImageResource(R.drawable.pin_dot_filled);
                        break;
                }


                // The sixth digit starts the submission. The server time is fetched first, and its
                // callback then calls handlePinEntered, so no request uses pinNumber before
                // serverTime has been written.
                if (pinNumber.length() == 6) {
                    fetchServerTime();
                }


            }
        }
    };


    /**
     * Handles the two editing keys, told apart by view id. Delete empties the whole PIN and clears
     * every dot; back removes one digit.
     */
    public View.OnClickListener actionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_delete:
                    pinNumber = "";
                    updatePinDots(0);
                    break;
                case R.id.btn_back:
                    // On an empty PIN, back does nothing, so substring is never called with a
                    // negative end.
                    if (pinNumber.length() > 0) {
                        // clear the dot of the last digit
                        switch (pinNumber.length()) {
                            case 6:
                                updatePinDots(6);
                                break;
                            case 5:
                                updatePinDots(5);
                                break;
                            case 4:
                                updatePinDots(4);
                                break;
                            case 3:
                                updatePinDots(3);
                                break;
                            case 2:
                                updatePinDots(2);
                                break;
                            case 1:
                                updatePinDots(1);
                                break;
                        }
                        // The dot is cleared before the digit is dropped because updatePinDots
                        // takes the length before removal. For "1234", dot four is cleared and the
                        // PIN becomes "123", which also lets the keypad accept digits again after
                        // a full six.
                        pinNumber = pinNumber.substring(0, pinNumber.length() - 1);

                    }
                    break;
            }
        }
    };

    /**
     * Inflates the keypad layout and wires views, listeners, biometric prompt and flow texts in
     * setupViews before the view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_security_pin, container, false);
        setupViews(view);
        return view;
    }

    /**
     * checkLocationEnabled from the base class runs each time the fragment starts, not only on
     * first display.
     */
    @Override
    public void onStart() {
        super.onStart();
        checkLocationEnabled();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Only the dialog held in alertDialog is dismissed here; whether it is showing is checked
     * first, so a null or closed dialog is skipped.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Binds the dots and keypad, builds the biometric prompt, and sets the toolbar title and
     * prompt text for the flow in SessionStore.data "from". That key must be set before the view
     * is created: a null value makes the equals call and the string switch below throw
     * NullPointerException.
     */
    public final void setupViews(View view) {
        txt_pin_prompt = view.findViewById(R.id.txt_pin_prompt);
        img_dotOne = view.findViewById(R.id.img_pin_dot_one);
        img_dotTwo = view.findViewById(R.id.img_pin_dot_two);
        img_dotThree = view.findViewById(R.id.img_pin_dot_three);
        img_dotFour = view.findViewById(R.id.img_pin_dot_four);
        img_dotFive = view.findViewById(R.id.img_pin_dot_five);
        img_dotSix = view.findViewById(R.id.img_pin_dot_six);

        // All ten digit keys share buttonClick; back and delete share actionClick.
        view.findViewById(R.id.btn_one).setOnClickListener(buttonClick);
        view.findViewById(R.id.btn_two).setOnClickListener(buttonClick);
        view.findViewById(R.id.btn_three).setOnClickListener(buttonClick);
        view.findViewById(R.id.btn_four).setOnClickListener(buttonClick);
        view.findViewById(R.id.btn_five).setOnClickListener(buttonClick);
        view.findViewById(R.id.btn_six).setOnClickListener(buttonClick);
        view.findViewById(R.id.btn_seven).setOnClickListener(buttonClick);
        view.findViewById(R.id.btn_eight).setOnClickListener(buttonClick);
        view.findViewById(R.id.btn_nine).setOnClickListener(buttonClick);
        view.findViewById(R.id.btn_zero).setOnClickListener(buttonClick);
        view.findViewById(R.id.btn_back).setOnClickListener(actionClick);
        view.findViewById(R.id.btn_delete).setOnClickListener(actionClick);

        layout_security = view.findViewById(R.id.security_layout);

        // Of the three callbacks, only success moves the flow on. A plain failed match does
        // nothing, so the prompt stays up for another try.
        myAuthCallback = new AuthCallback(new BiometricCallback() {
            @Override
            public void onAuthenticationError(final int errorCode, final CharSequence errString) {
                // Error 13 cancels the prompt explicitly and error 7 shows the system text as a
                // long toast. Every error code, these two included, is then logged.
                if (errorCode == 13) {
                    // Negative button pressed
                    myBiometricPrompt.cancelAuthentication();
                } else if (errorCode == 7) {
                    // Too many attempts
                    Toast.makeText(getActivity(), errString, Toast.LENGTH_LONG).show();
                }
                Log.i("error", errorCode + " : " + errString);
            }

            @Override
            public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
                // "login" goes to a stored-PIN login after a server-time sync. "pinChallenge",
                // which pinChallenge sets just before it shows the prompt, goes on to register
                // biometric login. Any other value of "from" does nothing here.
                switch (SessionStore.data.get("from")) {
                    case "login":
                        syncServerTimeAndLogin();
                        break;
                    case "pinChallenge":
                        setupBiometric();
                        break;
                }
            }

            @Override
            public void onAuthenticationFailed() {
            }
        });

        // Created once per view with the executor from getMainThreadExecutor, and tied to this
        // fragment as its host.
        myBiometricPrompt = new BiometricPrompt(SecurityPinFragment.this, getMainThreadExecutor(), myAuthCallback);

        // Both branches set the same background. Only the login flow goes on to offer the
        // biometric prompt as soon as the screen is built.
        if (!SessionStore.data.get("from").equals("login")) {
            layout_security.setBackground(getResources().getDrawable(R.drawable.background_gradient));
        } else {
            layout_security.setBackground(getResources().getDrawable(R.drawable.background_gradient));
            checkBiometricLogin();
        }

        // Update UI
        switch (SessionStore.data.get("from")) {
            // Titles and prompts per flow. Flows that handlePinEntered serves but this switch does
            // not list, such as mytv, mpass, ScanQuickRemit and deletebank, keep whatever toolbar
            // title and prompt text were there before.
            case "FundTransferOther":
            case "FundTransferOwn":
            case "make_payment":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_send_money));
                txt_pin_prompt.setText(getString(R.string.message_enter_pin_send_money));
                break;
            case "donate":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_enter_security_pin));
                txt_pin_prompt.setText(getString(R.string.message_enter_pin_donate));
                break;
            case "event_send":
            case "event":
                // Only event ids "3" and "4" change the texts, and any other id leaves them as
                // they were. A missing id throws here, because a string switch on null throws
                // NullPointerException.
                switch (SessionStore.data.get("event_id")) {
                    case "3":
                        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_send_ang_pow));
                        txt_pin_prompt.setText(getString(R.string.message_enter_pin_send_ang_pow));
                        break;
                    case "4":
                        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_send_duit_raya));
                        txt_pin_prompt.setText(getString(R.string.message_enter_pin_send_duit_raya));
                        break;
                }
                break;
            case "FundTransferQuickash":
            case "ScanQRTransfer":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_send_money));
                txt_pin_prompt.setText(getString(R.string.message_enter_pin_send_money));
                break;
            case "delete_bank_card":
                txt_pin_prompt.setText(getString(R.string.message_enter_pin_remove_bank_card));
                break;
            case "FundTransferBank":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_send_money));
                txt_pin_prompt.setText(getString(R.string.message_enter_pin_send_money));
                break;
            case "repayment":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_enter_security_pin));
                txt_pin_prompt.setText(getString(R.string.subtitle_enter_pin_pay_loan));
                break;
            case "changeCardPin":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_mastercard_change_pin));
                txt_pin_prompt.setText(getString(R.string.message_enter_current_mpay_mastercard_pin));
                break;
            case "changePin":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_change_wallet_pin));
                txt_pin_prompt.setText(getString(R.string.message_enter_current_mpay_walet_pin));
                break;
            case "ScanQRPay":
                ((BaseActivity) getActivity()).setToolbarTitle("Pay");
                txt_pin_prompt.setText(getString(R.string.message_enter_pin_start_payment));
                break;
            case "billpayment":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_enter_security_pin));
                txt_pin_prompt.setText(getString(R.string.message_enter_pin_start_payment));
                break;
            case "insurance_purchase":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_enter_security_pin));
                txt_pin_prompt.setText(getString(R.string.message_enter_pin_purchase_insurance));
                break;
            case "entertainment":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_enter_security_pin));
                txt_pin_prompt.setText(getString(R.string.message_enter_pin_start_payment));
                break;
            case "EnrolBankAcc":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_enter_security_pin));

                // The null check comes first, so a missing bank id falls to the general enrolment
                // prompt. Only the exact id "9000" picks the other message.
                if (SessionStore.data.get("recipientbank_id") != null && SessionStore.data.get("recipientbank_id").equals("9000")) {
                    txt_pin_prompt.setText(getString(R.string.message_enter_pin_enroll_account));
                } else {
                    txt_pin_prompt.setText(getString(R.string.message_enter_pin_enroll_bank_account));
                }
                break;
            case "EnrolMpayVirtualCard":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_enter_security_pin));
                txt_pin_prompt.setText(getString(R.string.message_enter_pin_enroll_virtual_card));
                break;
            case "float":
                ((BaseActivity) getActivity()).setToolbarTitle("Transfer");
                txt_pin_prompt.setText("Enter your 6-Digit PIN start the transfer.");
                break;
            case "mobiletopup":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_enter_security_pin));
                txt_pin_prompt.setText(getString(R.string.message_enter_pin_start_payment));
                break;
            case "mobiletopupwith_enrolledcard":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_enter_security_pin));
                txt_pin_prompt.setText(getString(R.string.message_enter_pin_start_payment));
                break;
            case "jalbezo":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_enter_security_pin));
                txt_pin_prompt.setText(getString(R.string.message_enter_pin_start_payment));
                break;
            case "voucher_combineqr":
                ((BaseActivity) getActivity()).setToolbarTitle("My Deals");
                txt_pin_prompt.setText(getString(R.string.message_enter_pin_start_payment));
                break;
            case "BuyVoucher":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_enter_security_pin));
                txt_pin_prompt.setText(getString(R.string.message_enter_pin_start_payment));
                break;
        }
    }

    /**
     * Offers the biometric prompt only when the "setBioLogin" preference is exactly "true", a
     * stored "pincode" is non-empty and canUseFingerprint agrees. In every other case the user
     * types the PIN instead.
     */
    public final void checkBiometricLogin() {
        if (Prefs.getValue(getActivity(), "setBioLogin").equals("true") && Prefs.getValue(getActivity(), "pincode").length() > 0) {
            Log.i("Fingerprint Checking", "got pincode");
            if (canUseFingerprint()) {
                createPromptInfo(myBiometricPrompt);
            }
        } else {
            Log.i("Fingerprint Checking", "no virtual pincode store.");
        }
    }

    /**
     * Login path used after a biometric match in the login flow, and after face verification when
     * biometric login is on. It first refreshes "serverTime", then, in the same callback, sends
     * the login request with the PIN saved in the "pincode" preference, so pinNumber plays no part
     * here.
     */
    public void syncServerTimeAndLogin() {
        popAndResetStack();
        // The time request carries no parameters. The endpoint comes from resources, and the
        // "servertime" tag is handed back as code in onMessage.
        HashMap param = new HashMap();

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                // A failed time request is only logged; this path starts no login, and the user
                // stays on the PIN screen.
                popIfNeeded();
                Log.i("error getTime : ", "status code : " + message + "| message : " + message);
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();
                // A null or empty body returns here without writing serverTime or logging in.
                if (content == null || content.length() <= 0) {
                    return;
                }

                try {
                    JSONObject jObj = new JSONObject(content);
                    if (code.equals("servertime")) {
                        // Status "00" stores the server's timeLong as given. Any other status
                        // stores the device clock in milliseconds since the epoch as a decimal
                        // string, so the login below runs with a serverTime written either way.
                        if (jObj.optString("status").equalsIgnoreCase("00")) {
                            Prefs.putValue(getActivity(), "serverTime", jObj.optString("timeLong"));
                        } else {
                            Prefs.putValue(getActivity(), "serverTime", Long.toString(new Date().getTime()));
                        }

                        // log in with the pin stored for biometric login
                        popAndResetStack();
                        // Same fields as loginWithPin sends; only the OTP source differs. Here it
                        // is built from the "pincode" preference that setupBiometric saved, not
                        // from typed digits.
                        HashMap loginParam = new HashMap();
                        loginParam.put("username", Prefs.getValue(getActivity(), "username"));
                        loginParam.put("OTP", generateOtp(Prefs.getValue(getActivity(), "pincode")));
                        loginParam.put("app_version", Prefs.getValue(getActivity(), "version_name"));
                        loginParam.put("platform", "Android");
                        loginParam.put("os_version", Build.VERSION.RELEASE);
                        loginParam.put("phone_model", Build.MODEL);

                        new ApiRequests(new StatusCallback() {
                            @Override
                            public void onStatusUpdate(String content, int type, String message) {
                                popIfNeeded();
                                Log.i("responseCode", String.valueOf(type));
                                // Only 401 gets handling; other error codes are logged above and
                                // leave the screen as it is.
                                if (type == 401) {
                                    // Unauthorized
                                    if (failedAttempts > 0) {
                                        // has already failed before
                                        showConfirmDialog("Having trouble logging in?", "It seems that you are having trouble logging in." +
                                                "You are either register if it's your first time or reset your account or try again.", true, "Try Again", true, "Register", false, true, getString(R.string.btn_reset_account), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Try Again is the positive button and only clears
                                                // the keypad. Register (negative) and reset account
                                                // (neutral) replace the task with RegisterActivity
                                                // or ReloginActivity respectively.
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        resetPin();
                                                        break;
                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), RegisterActivity.class), false);
                                                        break;
                                                    case DialogInterface.BUTTON_NEUTRAL:
                                                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), ReloginActivity.class), false);
                                                        break;
                                                }
                                            }
                                        });
                                    } else {
                                        showConfirmDialog("Login Failed", "Invalid Security Pin", true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        resetPin();
                                                        break;
                                                }
                                            }
                                        });
                                    }
                                    // Incremented after the dialog is chosen. The first 401
                                    // therefore sees zero and gets the simple dialog, and the
                                    // second sees one and gets the help dialog.
                                    failedAttempts++;
                                }
                            }

                            @Override
                            public void onMessage(String content, String code) {
                                popIfNeeded();
                                try {
                                    // Replies are matched to this request by the "Login" tag
                                    // passed as the last-but-one constructor argument; bodies with
                                    // another tag are ignored.
                                    if (code.equalsIgnoreCase("Login")) {
                                        if (content == null) {
                                            return;
                                        }
                                        // After trimming, a body starting with "{" is read as JSON
                                        // asking for extra authentication. The plain text
                                        // "Authenticated", in any case, means success, and any
                                        // other text is reported as an invalid PIN.
                                        if (content.trim().startsWith("{")) {
                                            final JSONObject json = new JSONObject(content);
                                            Log.i("msg", json.optString("msg"));
                                            showConfirmDialog("Extra Authentication ", "Extra Authentication Required !", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    switch (which) {
                                                        case DialogInterface.BUTTON_POSITIVE:
                                                            // Switching "from" to login_2nd_auth keeps a later
                                                            // typed PIN on the login branch of handlePinEntered.
                                                            // The token from extraAuthToken is stored under
                                                            // "doubleauth" before the selfie dialog opens.
                                                            SessionStore.data.put("from", "login_2nd_auth");
                                                            SessionStore.data.put("doubleauth", json.optString("extraAuthToken"));
                                                            showSelfieDialog(true);
                                                            break;
                                                    }
                                                }
                                            });
                                        } else if (content.trim().equalsIgnoreCase("Authenticated")) {
                                            // Success clears the auth-needed flag, marks the
                                            // session logged in and resets the failure count
                                            // before the activity is replaced.
                                            SessionStore.authNeeded = false;
                                            SessionStore.markLoggedIn();
                                            failedAttempts = 0;
                                            // A "intro_popup" preference equal to "false", in any
                                            // case, routes to IntroActivity; every other value
                                            // routes to HomeActivity.
                                            if (Prefs.getValue(getActivity(), "intro_popup").equalsIgnoreCase("false")) {
                                                ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), IntroActivity.class), true, true);
                                            } else {
                                                ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), true, true);
                                            }
                                        } else {
                                            showInfoDialog("Login Failed", "Invalid Security Pin");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, loginParam, getResources().getString(R.string.api_login), "Login", Request.Priority.IMMEDIATE);
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_sntpsvrtime), "servertime", Request.Priority.IMMEDIATE);
    }

    /**
     * Typed-PIN login. handlePinEntered stores pinNumber under "walletpin", and this method builds
     * the OTP from that value. Its reply handling matches the inner login of
     * syncServerTimeAndLogin, except that the extra-authentication branch leaves "from" unchanged.
     */
    public final void loginWithPin() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("username", Prefs.getValue(getActivity(), "username"));
        // The PIN is read from SessionStore rather than pinNumber, so verifyFace can repeat this
        // login after the keypad has been cleared, as long as "walletpin" still holds the earlier
        // value.
        param.put("OTP", generateOtp(SessionStore.data.get("walletpin")));
        param.put("app_version", Prefs.getValue(getActivity(), "version_name"));
        param.put("platform", "Android");
        param.put("os_version", Build.VERSION.RELEASE);
        param.put("phone_model", Build.MODEL);

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));
                // As in the biometric login, the first 401 shows the single-button dialog and
                // later ones show the three-way help dialog, sharing the same failedAttempts
                // counter.
                if (type == 401) {
                    // Unauthorized
                    if (failedAttempts > 0) {
                        // has already failed before
                        showConfirmDialog("Having trouble logging in?", "It seems that you are having trouble logging in." +
                                "You are either register if it's your first time or reset your account or try again.", true, "Try Again", true, "Register", false, true, getString(R.string.btn_reset_account), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        resetPin();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), RegisterActivity.class), false);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), ReloginActivity.class), false);
                                        break;
                                }
                            }
                        });
                    } else {
                        showConfirmDialog("Login Failed", "Invalid Security Pin", true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        resetPin();
                                        break;
                                }
                            }
                        });
                    }
                    failedAttempts++;
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();
                try {
                    if (code.equalsIgnoreCase("Login")) {
                        if (content == null) {
                            return;
                        }
                        if (content.trim().startsWith("{")) {
                            final JSONObject json = new JSONObject(content);
                            Log.i("msg", json.optString("msg"));
                            showConfirmDialog("Extra Authentication ", "Extra Authentication Required !", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // "from" is not changed here. In the typed login flow
                                            // it is already "login", which handlePinEntered treats
                                            // the same as login_2nd_auth.
                                            SessionStore.data.put("doubleauth", json.optString("extraAuthToken"));
                                            showSelfieDialog(true);
                                            break;
                                    }
                                }
                            });
                        } else if (content.trim().equalsIgnoreCase("Authenticated")) {
                            SessionStore.authNeeded = false;
                            SessionStore.markLoggedIn();
                            failedAttempts = 0;
                            if (Prefs.getValue(getActivity(), "intro_popup").equalsIgnoreCase("false")) {
                                ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), IntroActivity.class), true, true);
                            } else {
                                ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), true, true);
                            }
                        } else {
                            showInfoDialog("Login Failed", "Invalid Security Pin");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_login), "Login", Request.Priority.IMMEDIATE);
    }


    /**
     * Checks the typed PIN before toggling biometric login. On a "00" reply with biometric login
     * on, it turns it off and finishes the activity when OK is tapped. With biometric login off
     * and a usable fingerprint sensor, it sets "from" to pinChallenge and shows the prompt, whose
     * success then calls setupBiometric.
     */
    public void pinChallenge() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("otp", generateOtp(pinNumber));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));
                // Only 401 clears the keypad, through the dialog's OK. Other error codes leave all
                // six digits in place, so the keypad stays locked until back or delete is used.
                if (type == 401) {
                    showConfirmDialog("", getString(R.string.message_invalid_security_pin), true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    resetPin();
                                    break;
                            }
                        }
                    });
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();
                if (code.equalsIgnoreCase("PinChallenge")) {
                    // The whole body must be "00", in any case. Any other body, null included,
                    // shows the invalid PIN message and keeps the digits.
                    if (content != null && content.equalsIgnoreCase("00")) {
                        if (Prefs.getValue(getActivity(), "setBioLogin").equals("true")) {
                            Prefs.putValue(getActivity(), "setBioLogin", "false");

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Biometric Disabled");
                            builder.setMessage("You have disabled your Biometric Login");
                            builder.setCancelable(false);
                            builder.setPositiveButton("Ok", (dialog, which) -> {
                                getActivity().finish();
                            });
                            // exitFlag is raised as soon as the dialog is built, before the user
                            // taps OK. setupBiometric, by contrast, raises it inside its OK
                            // handler.
                            SessionStore.exitFlag = true;
                            // create alert dialog
                            alertDialog = builder.create();
                            // show alert dialog
                            alertDialog.show();
                        } else if (canUseFingerprint()) {
                            // Set before the prompt opens, so onAuthenticationSucceeded takes the
                            // setupBiometric branch instead of the login one.
                            SessionStore.data.put("from", "pinChallenge");
                            createPromptInfo(myBiometricPrompt);
                        }
                    } else {
                        showInfoDialog("", getString(R.string.message_invalid_security_pin));
                    }
                }
            }
        }, param, getResources().getString(R.string.api_pinchallenge), "PinChallenge", Request.Priority.IMMEDIATE);
    }

    /**
     * Clears one dot, or all six for 0. The argument is the PIN length before a digit is removed,
     * so n clears dot n; values outside 0 to 6 change nothing.
     */
    public final void updatePinDots(int dot) {
        switch (dot) {
            case 0:
                img_dotOne.setImageResource(R.drawable.pin_dot);
                img_dotTwo.setImageResource(R.drawable.pin_dot);
                img_dotThree.setImageResource(R.drawable.pin_dot);
                img_dotFour.setImageResource(R.drawable.pin_dot);
                img_dotFive.setImageResource(R.drawable.pin_dot);
                // falls through to clear the sixth dot as well
            case 6:
                img_dotSix.setImageResource(R.drawable.pin_dot);
                break;
            case 1:
                img_dotOne.setImageResource(R.drawable.pin_dot);
                break;
            case 2:
                img_dotTwo.setImageResource(R.drawable.pin_dot);
                break;
            case 3:
                img_dotThree.setImageResource(R.drawable.pin_dot);
                break;
            case 4:
                img_dotFour.setImageResource(R.drawable.pin_dot);
                break;
            case 5:
                img_dotFive.setImageResource(R.drawable.pin_dot);
                break;
        }
    }

    /**
     * First step after the sixth digit. handlePinEntered is called only from this reply, after
     * "serverTime" has been written, so every request built from pinNumber follows the time
     * update.
     */
    public void fetchServerTime() {
        // Any exception while building or queueing the request is only printed. The keypad then
        // stays full until back or delete is used.
        try {
            popAndResetStack();
            HashMap param = new HashMap();

            new ApiRequests(new StatusCallback() {
                @Override
                public void onStatusUpdate(String content, int type, String message) {
                    popIfNeeded();
                    Log.i("error getTime : ", "status code : " + message + "| message : " + message);
                }

                @Override
                public void onMessage(String content, String code) {
                    popIfNeeded();
                    // A null or empty body returns without calling handlePinEntered, so nothing is
                    // sent and the six digits stay.
                    if (content == null || content.length() <= 0) {
                        return;
                    }

                    try {
                        JSONObject jObj = new JSONObject(content);
                        if (code.equals("servertime")) {
                            // For example, a reply with status "00" stores its timeLong text
                            // unchanged, while a status of "01" stores the device's current
                            // milliseconds instead.
                            if (jObj.optString("status").equalsIgnoreCase("00")) {
                                Prefs.putValue(getActivity(), "serverTime", jObj.optString("timeLong"));
                            } else {
                                Prefs.putValue(getActivity(), "serverTime", Long.toString(new Date().getTime()));
                            }

                            // Reached only when the body parsed as JSON and the tag was
                            // "servertime". A body that is not JSON goes to the catch below and
                            // never reaches the flow dispatch.
                            handlePinEntered();
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                    }
                }
            }, param, getResources().getString(R.string.api_sntpsvrtime), "servertime", Request.Priority.IMMEDIATE);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    // Sends the entered pin to the request that matches the current flow
    public final void handlePinEntered() {
        // A null "from" throws here. Flows that do not pass pinNumber to generateOtp themselves
        // still depend on it through buildPaymentToken, which voucher_combineqr, mytv, mpass,
        // ScanQRPay, ScanQuickRemit and jalbezo all use.
        switch (SessionStore.data.get("from")) {
            case "FundTransferBank":
                fundTransferBank();
                break;
            case "login_2nd_auth":
            case "login":
                // The typed PIN is copied to "walletpin" because loginWithPin reads it from
                // SessionStore, not from pinNumber.
                SessionStore.data.put("walletpin", pinNumber);
                loginWithPin();
                break;
            case "make_payment":
                payTransfer();
                break;
            case "donate":
                donate();
                break;
            case "mobiletopup":
                // Account group "1" or "2" goes to mobileTopUp, which sends the account number;
                // "3" goes to mobileTopUpEnrolledCard, which sends the card id. Any other group
                // sends nothing, and a missing group throws in this switch.
                switch (SessionStore.data.get("accountGroupID")) {
                    case "1":
                    case "2":
                        mobileTopUp();
                        break;
                    case "3":
                        mobileTopUpEnrolledCard();
                        break;
                }
                break;
            case "FundTransferOther":
            case "FundTransferOwn":
                fundTransferOwn();
                break;
            case "repayment":
                repayment();
                break;
            case "voucher_combineqr":
                // The token is built locally and no request is sent from this fragment; the flow
                // moves on to the voucher result screen at once.
                SessionStore.data.put("QRTOKEN", buildPaymentToken());
                replaceFragment(new VoucherResultFragment(), true);
                break;
            case "changeCardPin":
            case "changePin":
                // The current PIN is kept under "old_pin", the keypad is cleared, and the task is
                // replaced with PinCreateActivity. No request is sent from here.
                SessionStore.data.put("old_pin", pinNumber);
                resetPin();
                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), PinCreateActivity.class), false);
                break;
            case "mytv":
                // Only account group "1" continues, handing MyTVActivity a locally built card
                // token and a new "from" value; other groups do nothing.
                if (SessionStore.data.get("accountGroupID").equals("1")) {
                    SessionStore.data.put("from", "mytv_payment_redirect");
                    SessionStore.data.put("card_token", buildPaymentToken());
                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), MyTVActivity.class), false);
                }
                break;
            case "event_send":
            case "event":
                transferEvent();
                break;
            case "float":
                floatTransfer();
                break;
            case "mpass":
                // Groups "1" and "2" pay with a locally built token. Group "3" first asks the
                // server for a token through genMPassQr, which then calls mpassPayment with it.
                switch (SessionStore.data.get("accountGroupID")) {
                    case "1":
                    case "2":
                        mpassPayment(buildPaymentToken());
                        break;
                    case "3":
                        genMPassQr();
                        break;
                }
                break;
            case "ScanQRPay":
                // Groups "1" and "2" store a local token as "QRTOKEN" and open PaymentFragment.
                // Group "3" gets its token from the server in genCardQr, which ends in the same
                // fragment.
                switch (SessionStore.data.get("accountGroupID")) {
                    case "1":
                    case "2":
                        Prefs.getValue(getActivity(), "groupID");
                        SessionStore.data.put("QRTOKEN", buildPaymentToken());
                        replaceFragment(new PaymentFragment(), false);
                        break;
                    case "3":
                        genCardQr();
                        break;
                }
                break;
            case "entertainment":
                switch (SessionStore.data.get("accountGroupID")) {
                    case "1":
                    case "2":
                        purchaseEntertainment();
                        break;
                    case "3":
                        purchaseEntertainmentEnrollCard();
                        break;
                }
                break;
            case "pinChallenge":
                pinChallenge();
                break;
            case "ScanQuickRemit":
                merchantQrPay();
                break;
            case "EnrolBankAcc":
                enrolBankAccount();
                break;
            case "insurance_purchase":
                buyInsurance();
                break;
            case "FundTransferQuickash":
                fundTransferQuickash();
                break;
            case "BuyVoucher":
                buyVoucher();
                break;
            case "billpayment":
                payBill();
                break;
            case "deletebank":
                removeBankAccount();
                break;
            case "delete_bank_card":
                removeEnrolledCard();
                break;
            case "ScanQRTransfer":
                payByScan();
                break;
            case "jalbezo":
                jalbeZoConfirmation();
                break;
            case "EnrolMpayVirtualCard":
                enrolVirtualCard();
                break;
            // Unlisted flows send nothing and leave the six digits in place. This includes
            // mobiletopupwith_enrolledcard, which the title switch in setupViews does know.
            default:
                break;
        }
    }

    /**
     * Registers biometric login after pinChallenge and a biometric match. The request sends no
     * parameters. A non-empty reply is saved as the "pincode" preference, which
     * syncServerTimeAndLogin later passes to generateOtp as the PIN, and "setBioLogin" is set to
     * "true" so checkBiometricLogin offers the prompt at the next login.
     */
    public void setupBiometric() {
        popAndResetStack();
        HashMap param = new HashMap();
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();
                // An empty reply changes no preference and shows nothing.
                if (code.equalsIgnoreCase("setBioLogin") && content.length() > 0) {
                    // save pin and enable biometric login
                    Prefs.putValue(getActivity(), "pincode", content);
                    Prefs.putValue(getActivity(), "setBioLogin", "true");

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.title_biometric_setup_successful));
                    builder.setMessage(getString(R.string.message_biometric_setup_successful));
                    builder.setCancelable(false);
                    // Here exitFlag is raised only when OK is tapped, right before the activity
                    // finishes.
                    builder.setPositiveButton(getString(R.string.defaultDialogButton_OK), (dialog, which) -> {
                        SessionStore.exitFlag = true;
                        getActivity().finish();
                    });
                    // create alert dialog
                    alertDialog = builder.create();
                    // show alert dialog
                    alertDialog.show();
                }
            }
        }, param, getResources().getString(R.string.api_setbiologin), "setBioLogin", Request.Priority.IMMEDIATE);
    }

    /**
     * Starts the camera for the extra-authentication selfie with request code 1, which
     * onActivityResult checks. It asks for the front camera when one exists and picks the output
     * location by API level: the file from BitmapUtils.createImageFile on 21 to 28, or a gallery
     * entry from BitmapUtils.saveToGallery otherwise.
     */
    public final void takeSelfiePhoto() {
        enableStrictMode();
        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");

        // Prefer the front camera
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            // The facing extra is added only when the device reports a front camera; otherwise the
            // camera app chooses.
            cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
        }

        File photoFile = null;
        try {
            photoFile = BitmapUtils.createImageFile();

            // With storage neither mounted nor read-only, a plain file URI is used. With storage
            // available, API 24 and up uses a FileProvider URI under the package name plus
            // ".provider", because file URIs cannot be handed to another app there. Older versions
            // keep the file URI.
            if (!(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
                capturedImageUri = Uri.fromFile(photoFile);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                capturedImageUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", photoFile);
            } else {
                capturedImageUri = Uri.fromFile(photoFile);
            }
            // A null result from the branches above still ends as a file URI, so capturedImageUri
            // is set whenever the file was created.
            if (capturedImageUri == null) {
                capturedImageUri = Uri.fromFile(photoFile);
            }
        } catch (IOException ex) {
            // A failed file creation leaves photoFile null. On API 21 to 28 that ends the method
            // below before the camera starts; on other levels the gallery path still runs.
            Log.d("unable to make file", "take photo");
            ex.printStackTrace();
        }

        Uri outputUri;
        // Continue only if the File was successfully created
        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 28) {
            if (photoFile == null) {
                return;
            }
            outputUri = capturedImageUri;
        } else {
            // Outside 21 to 28, for example on API 30, the capture target is a new gallery entry.
            // The file created above is then not passed as the output.
            mediaUri = BitmapUtils.saveToGallery(getActivity(), null);
            Log.i("URI path2", mediaUri.getPath());
            outputUri = mediaUri;
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // Request code 1 is the only one that onActivityResult turns into a selfie.
        startActivityForResult(cameraIntent, 1);
    }

    /**
     * Empties the PIN and clears all six dots, which unlocks the keypad again. Error dialogs use
     * it so the user can retype, and flows that leave this screen use it before navigating.
     */
    public final void resetPin() {
        updatePinDots(0);
        pinNumber = "";
    }

    /**
     * Only RESULT_OK is handled. A cancelled capture leaves base64String and bmp from any earlier
     * selfie, and no dialog is reopened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            try {
                String path = null;
                // The URI read must match where takeSelfiePhoto sent the image: mediaUri from API
                // 29, and capturedImageUri below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    path = FilePathResolver.getPath(getActivity(), mediaUri);
                    MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), mediaUri);
                } else {
                    path = FilePathResolver.getPath(getActivity(), capturedImageUri);
                    BitmapUtils.loadScaledBitmap(getActivity(), path);
                }
                // For the selfie request, the scaled bitmap is encoded to Base64 for verifyFace
                // and shrunk to a thumbnail for the dialog. The encoded string and a file name
                // built from "IDno" are also stored in SessionStore.
                if (requestCode == 1) {
                    Bitmap bitmap = BitmapUtils.loadScaledBitmap(getActivity(), path);
                    base64String = BitmapUtils.encodeBase64(bitmap);
                    bmp = BitmapUtils.scaleThumbnail(bitmap);
                    SessionStore.data.put("selfieImageName", buildFileName(SessionStore.data.get("IDno"), false, false, true, false));
                    SessionStore.data.put("selfieImgString", base64String);

                    // The dialog opens again with Verify, so the user can see the photo and either
                    // submit it or take another.
                    showSelfieDialog(true);
                }
            } catch (Exception e) {
                // Any failure in resolving, loading or encoding is only printed, and the selfie
                // dialog is not reopened.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a dialog with a take-photo button and, when verify is true, a Verify button that
     * calls verifyFace. All three calls in this class pass true. Each call inflates a fresh view
     * and reassigns imageIV and imageGP.
     */
    public final void showSelfieDialog(boolean verify) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_face_matching_selfie, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        imageIV = view.findViewById(R.id.imageIV);
        imageGP = view.findViewById(R.id.imageGP);

        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        // Show the last selfie taken
        if (bmp != null) {
            imageGP.setImageBitmap(bmp);
            imageGP.setVisibility(View.VISIBLE);
            imageIV.setVisibility(View.GONE);
        }

        builder.setCancelable(false);
        builder.setView(view);

        if (verify) {
            // Verify is the negative button. Nothing checks that a selfie exists, so pressing it
            // before any capture sends the empty base64String.
            builder.setNegativeButton(getString(R.string.btn_verify), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    verifyFace();
                }
            });
        }

        builder.setNeutralButton(getString(R.string.btn_take_selfie_photo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // ensurePermission(3) must return true for the camera to open. On false, the
                    // tapped button has already closed the dialog and nothing else happens.
                    if (((BaseActivity) getActivity()).ensurePermission(3)) {
                        takeSelfiePhoto();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        Dialog dialog = builder.create();
        // Outside touches are blocked as well as cancellation, so the only ways out are the
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Sends the selfie with the stored username. Status "00" continues to login: through the
     * stored PIN if "setBioLogin" is "true" in any case, otherwise through the "walletpin" value.
     * Any other status shows the server message, goes back on OK, and saves a null OTP secret
     * through OtpPreferences.
     */
    public final void verifyFace() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("selfie_Base64", base64String);
        param.put("username", Prefs.getValue(getActivity(), "username"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));

                // 401 shows a toast, and every other error code shows a dialog with the same text.
                if (type == 401) {
                    Toast.makeText(getActivity(), "Failed to face verification.", Toast.LENGTH_LONG).show();
                } else {
                    showInfoDialog("", "Failed to face verification.");
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();
                // A body that is not valid JSON is only printed, and nothing is shown to the user.
                try {
                    JSONObject jObj = new JSONObject(content);
                    if (jObj.optString("status").equals("00")) {
                        if (Prefs.getValue(getActivity(), "setBioLogin").equalsIgnoreCase("true"))
                            syncServerTimeAndLogin();
                        else
                            loginWithPin();
                    } else {
                        showConfirmDialog("", jObj.optString("msg"), true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        getActivity().onBackPressed();
                                        break;
                                }
                            }
                        });
                        OtpPreferences.saveSecret(SecurityPinFragment.this.getActivity(), null);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_faceverification), "faceVerification", Request.Priority.IMMEDIATE);
    }

    /**
     * Transfers from the wallet account ("accountNo") to a bank account ("destBankAcc"). Success
     * is status "1", not "00". The reply fields are copied into SessionStore under their display
     * labels, then a dialog shows the amount and the last four characters of "acc_no".
     */
    public final void fundTransferBank() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("srcAcc", SessionStore.data.get("accountNo"));
        param.put("destBankAcc", SessionStore.data.get("destBankAcc"));
        param.put("amount", SessionStore.data.get("amount"));
        param.put("reference", SessionStore.data.get("reference"));
        param.put("otp", generateOtp(pinNumber));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));
                Log.i("responseMessage", String.valueOf(message));

                // 401 only shows a toast and keeps the screen. 400 offers a dialog whose OK
                // replaces the task with HomeActivity. Other codes are only logged.
                if (type == 401) {
                    Toast.makeText(getActivity(), "Get Account Details Failed.", Toast.LENGTH_LONG).show();
                } else if (type == 400) {
                    showConfirmDialog("Transfer Unsuccessful", message == null ? "Fund Transfer Failed." : message, true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                    break;
                            }
                        }
                    });
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();

                try {
                    if (code.equalsIgnoreCase("FundTransferBank")) {
                        JSONObject jObj = new JSONObject(content);
                        if (jObj.optString("status").equals("1")) {
                            SessionStore.data.put("trx_id", jObj.optString("trx_id"));
                            SessionStore.data.put("Transaction Status", jObj.optString("Transaction Status"));
                            SessionStore.data.put("Date Time", jObj.optString("Date Time"));
                            SessionStore.data.put("Balance", jObj.optString("Balance"));
                            SessionStore.data.put("Destination Account No.", jObj.optString("Destination Account No."));
                            SessionStore.data.put("Amount", jObj.optString("Amount"));
                            SessionStore.data.put("ServiceCharge", jObj.optString("ServiceCharge"));
                            SessionStore.data.put("GST", jObj.optString("GST"));
                            // The account tail needs an "acc_no" of at least four characters. For
                            // "1234567890", substring(6) gives "7890", which formatMask receives
                            // with "####". A shorter or missing value throws, the catch below
                            // prints it, and no dialog appears.
                            showConfirmDialog("Transfer Successful", "Your transfer of " + jObj.optString("Amount") + " to Your Bank Account (ending with " + formatMask(SessionStore.data.get("acc_no").substring(SessionStore.data.get("acc_no").length() - 4), "####") + ")", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            break;
                                    }
                                }
                            });
                        } else {
                            showConfirmDialog("Transfer Unsuccessful", jObj.optString("msg"), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            break;
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_transfer_other_bank), "FundTransferBank", Request.Priority.NORMAL);
    }

    /**
     * Serves both FundTransferOther and FundTransferOwn. Success is status "1": it stores the same
     * receipt fields as the bank transfer, without the charge fields, and opens
     * TransactionResultFragment. The reply tag here is "FundTransfer".
     */
    public final void fundTransferOwn() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("srcAcc", SessionStore.data.get("accountNo"));
        param.put("destAcc", SessionStore.data.get("destAcc"));
        param.put("amount", SessionStore.data.get("amount"));
        param.put("reference", SessionStore.data.get("reference"));
        param.put("recipientType", SessionStore.data.get("recipientType"));
        param.put("otp", generateOtp(pinNumber));
        param.put("remark", SessionStore.data.get("remark"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));
                Log.i("responseMessage", String.valueOf(message));

                // 400 and 401 share one dialog that goes back one step on OK, showing the server
                // message when there is one.
                if (type == 401 || type == 400) {
                    showConfirmDialog("Transfer Unsuccessful", message == null ? "Fund Transfer Failed." : message, true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    getActivity().onBackPressed();
                                    break;
                            }
                        }
                    });
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();

                try {
                    if (code.equalsIgnoreCase("FundTransfer")) {
                        JSONObject jObj = new JSONObject(content);
                        if (jObj.optString("status").equals("1")) {
                            SessionStore.data.put("trx_id", jObj.optString("trx_id"));
                            SessionStore.data.put("Transaction Status", jObj.optString("Transaction Status"));
                            SessionStore.data.put("Date Time", jObj.optString("Date Time"));
                            SessionStore.data.put("Balance", jObj.optString("Balance"));
                            SessionStore.data.put("Destination Account No.", jObj.optString("Destination Account No."));
                            SessionStore.data.put("Amount", jObj.optString("Amount"));
                            replaceFragment(new TransactionResultFragment(), false);
                        } else {
                            showConfirmDialog("Transfer Unsuccessful", jObj.optString("msg"), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            break;
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_transfer_fund), "FundTransfer", Request.Priority.NORMAL);
    }

    /**
     * Pays the loan account "qkrd_acc_id" from the wallet account id. Success is status "00", and
     * failure text comes from the "message" field, not "msg".
     */
    public final void repayment() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("qkrd_acc_id", SessionStore.data.get("qkrd_acc_id"));
        param.put("acc_id", SessionStore.data.get("accountId"));
        param.put("otp", generateOtp(pinNumber));
        param.put("amount", SessionStore.data.get("amount"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                // Both 401 and 400 clear the keypad before the dialog, so the PIN can be typed
                // again without leaving; only the title differs.
                if (type == 401) {
                    resetPin();
                    showInfoDialog("Repayment Unsuccessful", message == null ? "Repayment Failed." : message);
                } else if (type == 400) {
                    resetPin();
                    showInfoDialog("", message == null ? "Repayment Failed." : message);
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();
                try {
                    if (code.equalsIgnoreCase("repayment")) {
                        JSONObject jObj = new JSONObject(content);
                        if (jObj.optString("status").equals("00")) {
                            showConfirmDialog("Loan Payment Successful", "You have successfully paid RM " + jObj.optString("amount") + " to QuicKredit account " + jObj.optString("destinationAccount"), true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            break;
                                    }
                                }
                            });
                        } else {
                            showConfirmDialog("Payment Unsuccessful", jObj.optString("message"), true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            getActivity().onBackPressed();
                                            break;
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_repayment_with_mpay_wallet), "repayment", Request.Priority.NORMAL);
    }

    /**
     * The amount comes from the capitalised "Amount" key, unlike the transfers that read "amount".
     * "message" and "anonymity" are sent as stored in SessionStore.
     */
    public final void donate() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("otp", generateOtp(pinNumber));
        param.put("amount", SessionStore.data.get("Amount"));
        param.put("donation_id", SessionStore.data.get("donation_id"));
        param.put("acc_id", SessionStore.data.get("accountId"));
        param.put("message", SessionStore.data.get("message"));
        param.put("anonymity", SessionStore.data.get("anonymity"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                if (type == 401) {
                    Toast.makeText(getActivity(), "Donate Failed.", Toast.LENGTH_LONG).show();
                } else if (type == 400) {
                    showInfoDialog("", message == null ? "Donate Failed." : message);
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();
                try {
                    if (code.equalsIgnoreCase("donate")) {
                        JSONObject jObj = new JSONObject(content);
                        // On "00", the dialog text joins three string resources around the reply's
                        // amount and foundation name. OK clears the keypad and returns home, while
                        // the failure dialog's OK only clears the keypad so the user can retry
                        // here.
                        if (jObj.optString("status").equals("00")) {
                            showConfirmDialog(getString(R.string.title_donation_successful), getString(R.string.message_your_donation) + jObj.optString("amount") + getString(R.string.message_to) + jObj.optString("donation_foundation_name") + getString(R.string.message_is_successful), true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            resetPin();
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            break;
                                    }
                                }
                            });
                        } else {
                            showConfirmDialog("Donation Unsuccessful", jObj.optString("message"), true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            resetPin();
                                            break;
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_donate), "donate", Request.Priority.NORMAL);
    }

    /**
     * Sends an event transfer from "accountNo" to "recipientAccNo" with a greeting, alias and gift
     * id. Success is status "1", and the dialog wording depends on whether "event_id" is "4".
     */
    public final void transferEvent() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("srcAcc", SessionStore.data.get("accountNo"));
        param.put("destAcc", SessionStore.data.get("recipientAccNo"));
        param.put("amount", SessionStore.data.get("event_recipient_amount"));
        // A missing greeting is sent as an empty reference.
        param.put("reference", SessionStore.data.get("greeting") == null ? "" : SessionStore.data.get("greeting"));
        param.put("otp", generateOtp(pinNumber));
        param.put("recipientType", SessionStore.data.get("recipientType"));
        param.put("alias", SessionStore.data.get("alias"));
        param.put("transferTypeID", SessionStore.data.get("transferTypeID"));
        param.put("grettingGifId", SessionStore.data.get("grettingGifId"));
        // An invite_id that is null or empty is sent as a single space, not an empty string.
        param.put("invite_id", SessionStore.data.get("invite_id") != null && !SessionStore.data.get("invite_id").equals("") ? SessionStore.data.get("invite_id") : " ");

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                // 401, 400 and 500 each show the code in the title with the server message or a
                // fallback, and all return home through startActivityWithFlags. Other codes do
                // nothing.
                if (type == 401) {
                    showConfirmDialog("Error Code :" + type, message != null ? message : SecurityPinFragment.this.getResources().getString(R.string.response_code_401), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                } else if (type == 400) {
                    showConfirmDialog("Error Code :" + type, message != null ? message : "Transfer Failed", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                } else if (type == 500) {
                    showConfirmDialog("Error Code :" + type, message != null ? message : SecurityPinFragment.this.getResources().getString(R.string.response_code_500), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();

                try {
                    if (code.equals("transfer_event")) {
                        JSONObject jObj = new JSONObject(content);
                        if (jObj.optString("status").equals("1")) {
                            SessionStore.data.put("trx_id", jObj.optString("trx_id"));
                            SessionStore.data.put("Transaction Status", jObj.optString("Transaction Status"));
                            SessionStore.data.put("Date Time", jObj.optString("Date Time"));
                            SessionStore.data.put("Balance", jObj.optString("Balance"));
                            SessionStore.data.put("Destination Account No.", jObj.optString("Destination Account No."));
                            SessionStore.data.put("Amount", jObj.optString("Amount"));
                            // "event_id" is read with equals, so it must still be present when the
                            // reply arrives. If it is missing, the catch takes the
                            // NullPointerException and no dialog appears.
                            showConfirmDialog(SessionStore.data.get("event_id").equals("4") ? "Send Duit Raya Successful" : "Send Ang Pow Successful", (SessionStore.data.get("event_id").equals("4") ? "You have successfully sent Duit Raya " : "You have successfully sent Ang Pow ") + getResources().getString(R.string.txt_default_currency).concat(jObj.optString("Amount")) + " to " + (String) SessionStore.data.get("recipient_name"), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            break;
                                    }
                                }
                            });
                        } else {
                            showConfirmDialog(SessionStore.data.get("event_id").equals("4") ? "Send Duit Raya Unsuccessful" : "Send Ang Pow Unsuccessful", jObj.optString("msg"), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            break;
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_transfer_event), "transfer_event", Request.Priority.HIGH);
    }

    /**
     * Transfer to a third-party bank account. The reply nests a "Header" with status and message,
     * and a "Body" with "transfer_details" and a "url_scheme". Absent third-party ids are sent as
     * "", and the name falls back to "bank_name".
     */
    public final void fundTransferQuickash() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("srcAcc", SessionStore.data.get("accountNo"));
        param.put("destBankAcc", SessionStore.data.get("destBankAcc"));
        param.put("amount", SessionStore.data.get("amount"));
        param.put("reference", SessionStore.data.get("reference"));
        param.put("otp", generateOtp(pinNumber));
        param.put("PID", SessionStore.data.get("PID") == null ? "" : SessionStore.data.get("PID"));
        param.put("idno", SessionStore.data.get("id_no"));
        param.put("thirdparty_refID", SessionStore.data.get("thirdparty_refID") == null ? "" : SessionStore.data.get("thirdparty_refID"));
        param.put("thirdparty_UID", SessionStore.data.get("thirdparty_UID") == null ? "" : SessionStore.data.get("thirdparty_UID"));
        param.put("thirdparty_accRoleID", SessionStore.data.get("thirdparty_accRoleID") == null ? "" : SessionStore.data.get("thirdparty_accRoleID"));
        param.put("thirdparty_name", SessionStore.data.get("thirdparty_name") == null ? SessionStore.data.get("bank_name") : SessionStore.data.get("thirdparty_name"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));
                Log.i("responseMessage", String.valueOf(message));

                if (type == 401) {
                    Toast.makeText(getActivity(), "Unauthorize.", Toast.LENGTH_LONG).show();
                } else if (type == 400 || type == 404) {
                    Toast.makeText(getActivity(), "Delete Account Failed.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();

                JSONObject json;
                try {
                    // The tag is compared after trimming, and a null body is skipped.
                    if (code.toString().trim().equals("QuickashFundTransfer")) {
                        if (content != null) {
                            json = new JSONObject(content);
                            // Success needs Header status "00". A missing status makes getString
                            // throw JSONException, which the catch at the end handles.
                            if (json.optJSONObject("Header").getString("status").equals("00")) {
                                SessionStore.data.put("trx_id", json.optJSONObject("Body").optJSONObject("transfer_details").optString("trx_id"));
                                SessionStore.data.put("Transaction Status", json.optJSONObject("Body").optJSONObject("transfer_details").optString("Transaction Status"));
                                SessionStore.data.put("Date Time", json.optJSONObject("Body").optJSONObject("transfer_details").optString("Date Time"));
                                SessionStore.data.put("Balance", json.optJSONObject("Body").optJSONObject("transfer_details").optString("Balance"));
                                SessionStore.data.put("destinationAccount", json.optJSONObject("Body").optJSONObject("transfer_details").optString("destinationAccount"));
                                SessionStore.data.put("Amount", json.optJSONObject("Body").optJSONObject("transfer_details").optString("Amount"));
                                SessionStore.data.put("ServiceCharge", json.optJSONObject("Body").optJSONObject("transfer_details").optString("ServiceCharge"));
                                SessionStore.data.put("GST", json.optJSONObject("Body").optJSONObject("transfer_details").optString("GST"));
                                // url_scheme is kept in SessionStore so the dialog listener can
                                // read it after this callback has returned.
                                SessionStore.data.put("url_scheme", json.optJSONObject("Body").optString("url_scheme"));
                                // The last four characters of the returned destinationAccount are
                                // masked. For example, "001234567" gives "4567".
                                showConfirmDialog("Transfer Successful", "Your transfer of " + json.optJSONObject("Body").optJSONObject("transfer_details").optString("Amount") + " to Your Bank Account (ending with" + formatMask(SessionStore.data.get("destinationAccount").substring(SessionStore.data.get("destinationAccount").length() - 4), "####") + ")", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Open the returned url scheme
                                                Uri uri = Uri.parse(SessionStore.data.get("url_scheme"));
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                // make sure an app can handle the link
                                                List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(intent, 0);
                                                boolean isIntentSafe = activities.size() > 0;
                                                // Start an activity if it's safe
                                                if (isIntentSafe) {
                                                    // Only when some app resolves the URI is the session
                                                    // marked inactive and returnUri cleared, and both
                                                    // happen before the other app is started. With no
                                                    // handler, OK does nothing more.
                                                    SessionStore.sessionActive = false;
                                                    SessionStore.returnUri = null;
                                                    startActivity(intent);
                                                }
                                                break;
                                        }
                                    }
                                });
                            } else {
                                // The failure path stores url_scheme too and offers the same
                                // hand-off on OK, so the returned URI is opened whether or not the
                                // transfer succeeded.
                                SessionStore.data.put("url_scheme", json.optJSONObject("Body").optString("url_scheme"));
                                showConfirmDialog("Transfer Unsuccessful", json.getJSONObject("Header").getString("message"), true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Open the returned url scheme
                                                Uri uri = Uri.parse(SessionStore.data.get("url_scheme"));
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                // make sure an app can handle the link
                                                List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(intent, 0);
                                                boolean isIntentSafe = activities.size() > 0;
                                                // Start an activity if it's safe
                                                if (isIntentSafe) {
                                                    SessionStore.sessionActive = false;
                                                    SessionStore.returnUri = null;
                                                    startActivity(intent);
                                                }
                                                break;
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
                    // popIfNeeded runs a second time after a parse error, matching the call at the
                    // top of this callback.
                    popIfNeeded();
                }
            }
        }, param, getResources().getString(R.string.api_fundtransferQuickash), "QuickashFundTransfer", Request.Priority.HIGH);
    }

    /**
     * Moves "amount" to the account id in "accountId", sending "remark" as the reference. Success
     * is status "00", with the amount and destination read from the reply.
     */
    public final void floatTransfer() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("amount", SessionStore.data.get("amount"));
        param.put("otp", generateOtp(pinNumber));
        param.put("destAcc_ID", SessionStore.data.get("accountId"));
        param.put("reference", SessionStore.data.get("remark"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                // Both failures clear the keypad first, so a new PIN can be typed without leaving
                // the screen.
                if (type == 401) {
                    resetPin();
                    showInfoDialog("Float Transfer Unsuccessful", message == null ? "Float Transfer Failed." : message);
                } else if (type == 400) {
                    resetPin();
                    showInfoDialog("", message == null ? "Float Transfer Failed." : message);
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();
                try {
                    if (code.equalsIgnoreCase("FloatTransfer")) {
                        JSONObject jObj = new JSONObject(content);
                        if (jObj.optString("status").equals("00")) {
                            showConfirmDialog("Float Transfer Successful", "Your transfer of RM " + jObj.optString("amount") + " to " + jObj.optString("destinationAccount") + " is successful", true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            break;
                                    }
                                }
                            });
                        } else {
                            // The failure dialog's OK goes back one step instead of home, unlike
                            // the success path.
                            showConfirmDialog("Float Transfer Unsuccessful", jObj.optString("msg"), true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            getActivity().onBackPressed();
                                            break;
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_float_transfer), "FloatTransfer", Request.Priority.NORMAL);
    }

    /**
     * Pays a merchant identified by "company_token". A token from buildPaymentToken replaces the
     * raw OTP; if that token could not be built, null is sent.
     */
    public final void merchantQrPay() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("company_token", SessionStore.data.get("company_token"));
        param.put("payment_card_token", buildPaymentToken());
        param.put("amount", SessionStore.data.get("amount"));
        param.put("reason_for_payment", SessionStore.data.get("reference"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));
                Log.i("responseMessage", String.valueOf(message));

                // Unlike most requests here, any code other than 401 or 400 still shows a generic
                // failure dialog.
                if (type == 401) {
                    Toast.makeText(getActivity(), "Get Account Details Failed.", Toast.LENGTH_LONG).show();
                } else if (type == 400) {
                    showInfoDialog("", message == null ? "Fund Transfer Failed." : message);
                } else {
                    showInfoDialog("", "Fund Transfer Failed.");
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();
                try {
                    if (code.equalsIgnoreCase("Merchant QR Pay")) {
                        JSONObject jObj = new JSONObject(content);
                        if (jObj.optString("status").equals("00")) {
                            showConfirmDialog("Transfer Successful", "Your transfer of " + jObj.optString("amount") + " to " + jObj.optString("cpn_info") + " is successful", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            break;
                                    }
                                }
                            });
                        } else {
                            showConfirmDialog("Transfer Unsuccessful", jObj.optString("message"), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            break;
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_merchant_qr_pay), "Merchant QR Pay", Request.Priority.NORMAL);
    }

    /**
     * The destination account is the scanned QR text stored as "QRMESSAGE". Success is status "1"
     * and opens TransactionResultFragment, like the own-account transfer.
     */
    public final void payByScan() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("srcAcc", SessionStore.data.get("accountNo"));
        param.put("destAcc", SessionStore.data.get("QRMESSAGE"));
        param.put("amount", SessionStore.data.get("amount"));
        param.put("reference", SessionStore.data.get("reference"));
        param.put("recipientType", SessionStore.data.get("recipientType"));
        param.put("otp", generateOtp(pinNumber));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));
                Log.i("responseMessage", String.valueOf(message));

                if (type == 401) {
                    Toast.makeText(getActivity(), "Get Account Details Failed.", Toast.LENGTH_LONG).show();
                } else if (type == 400) {
                    showInfoDialog("", message == null ? "Fund Transfer Failed." : message);
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();

                try {
                    if (code.equalsIgnoreCase("payByScan")) {
                        JSONObject jObj = new JSONObject(content);
                        if (jObj.optString("status").equals("1")) {
                            SessionStore.data.put("trx_id", jObj.optString("trx_id"));
                            SessionStore.data.put("Transaction Status", jObj.optString("Transaction Status"));
                            SessionStore.data.put("Date Time", jObj.optString("Date Time"));
                            SessionStore.data.put("Balance", jObj.optString("Balance"));
                            SessionStore.data.put("Destination Account No.", jObj.optString("Destination Account No."));
                            SessionStore.data.put("Amount", jObj.optString("Amount"));
                            replaceFragment(new TransactionResultFragment(), false);
                        } else {
                            showConfirmDialog("Transfer Unsuccessful", jObj.optString("msg"), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            break;
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_payByScan), "payByScan", Request.Priority.NORMAL);
    }

    /**
     * For account group "3", the payment token comes from the server: a "00" reply passes its
     * "token" to mpassPayment. It shares the GenCardQr endpoint and tag with genCardQr, but passes
     * the token on instead of opening PaymentFragment.
     */
    public final void genMPassQr() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("card_id", SessionStore.data.get("accountId"));
        param.put("OTP", generateOtp(pinNumber));
        param.put("accGroupId", SessionStore.data.get("accountGroupID"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                if (type == 401) {
                    Toast.makeText(getActivity(), "Gen Qr Failed.", Toast.LENGTH_LONG).show();
                } else if (type == 400) {
                    showInfoDialog("", message == null ? "Gen Qr Failed." : message);
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();
                try {
                    if (code.equalsIgnoreCase("GenCardQr")) {
                        JSONObject jObj = new JSONObject(content);
                        if (jObj.optString("status").equals("00")) {
                            mpassPayment(jObj.optString("token"));
                        } else {
                            showConfirmDialog("", jObj.optString("msg"), true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            resetPin();
                                            break;
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_gen_card_qr), "GenCardQr", Request.Priority.NORMAL);
    }

    /**
     * Completes a payment with either a local token or one from genMPassQr, plus "request_id" and
     * the account ids. The keypad is not cleared until a result dialog's OK is tapped.
     */
    public void mpassPayment(String token) {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("payment_card_token", token);
        param.put("account_group_id", SessionStore.data.get("accountGroupID"));
        param.put("request_id", SessionStore.data.get("request_id"));
        param.put("account_id", SessionStore.data.get("accountId"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));

                // Only 500 gets a dialog, which clears the keypad and returns home; every other
                // code is only logged.
                if (type == 500) {
                    showConfirmDialog("Error Code" + " : " + String.valueOf(type), "System Encounter an Error", true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    resetPin();
                                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                    break;
                            }
                        }
                    });
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();

                // An empty body is skipped, and JSON errors are only printed.
                if (code.equalsIgnoreCase("doMPassSales") && content.length() > 0) {
                    try {
                        JSONObject jObj = new JSONObject(content);
                        if (jObj.optString("status").equals("00")) {
                            showConfirmDialog("MPASS Payment Successful", "Your payment amount of " + jObj.optString("trx_amount") + " to " + jObj.optString("merchant_name") + "-( MID : " + jObj.optString("merchant_id") + ") with " + jObj.optString("card_no"), true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            resetPin();
                                            // A non-empty "redirect_url" sends the user to
                                            // MPassActivity with "from" set to mpass_redirect,
                                            // while an empty one goes home. The key must be
                                            // present, because isEmpty is called on it directly.
                                            if (!SessionStore.data.get("redirect_url").isEmpty()) {
                                                SessionStore.data.put("from", "mpass_redirect");
                                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), MPassActivity.class), true);
                                            } else {
                                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            }
                                            break;
                                    }
                                }
                            });
                        } else {
                            showConfirmDialog("MPASS Payment Failed", jObj.optString("response_msg"), true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            resetPin();
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            break;
                                    }
                                }
                            });
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                    }
                }
            }
        }, param, getResources().getString(R.string.api_doMPassSales), "doMPassSales", Request.Priority.IMMEDIATE);
    }

    /**
     * Success stores the server token as "QRTOKEN" and opens PaymentFragment, the same screen that
     * ScanQRPay reaches with a local token for groups "1" and "2".
     */
    public final void genCardQr() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("card_id", SessionStore.data.get("accountId"));
        param.put("OTP", generateOtp(pinNumber));
        param.put("accGroupId", SessionStore.data.get("accountGroupID"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                if (type == 401) {
                    Toast.makeText(getActivity(), "Gen Qr Failed.", Toast.LENGTH_LONG).show();
                } else if (type == 400) {
                    showInfoDialog("", message == null ? "Gen Qr Failed." : message);
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();
                try {
                    if (code.equalsIgnoreCase("GenCardQr")) {
                        JSONObject jObj = new JSONObject(content);
                        if (jObj.optString("status").equals("00")) {
                            SessionStore.data.put("QRTOKEN", jObj.optString("token"));
                            replaceFragment(new PaymentFragment(), false);
                        } else {
                            // The failure dialog is not stored in alertDialog, and its OK only
                            // clears the keypad.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(jObj.optString("msg"));
                            builder.setCancelable(false);
                            builder.setPositiveButton("OK", (dialog, which) -> {
                                resetPin();
                            });
                            builder.create().show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_gen_card_qr), "GenCardQr", Request.Priority.NORMAL);
    }

    /**
     * Confirms an order by reference number, sending the username and a token from
     * buildPaymentToken as payment. The reply is not checked for a status: any parsed body stores
     * "econsignment_url" and "Message" and opens the result fragment.
     */
    public final void jalbeZoConfirmation() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("ref_num", SessionStore.data.get("referenceno"));
        param.put("customerInfo", Prefs.getValue(getActivity(), "username"));
        param.put("mpaybalance_token", buildPaymentToken());
        param.put("totalAmount", SessionStore.data.get("totalAmount"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));
                Log.i("responseMessage", String.valueOf(message));

                // Every error code, listed or not, shows the same dialog titled with the code and
                // returns home.
                if (type == 401) {
                    showConfirmDialog("Error Code : " + type, message != null ? message : "Get parcel detail failed.", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                    break;
                            }
                        }
                    });
                } else if (type == 400) {
                    showConfirmDialog("Error Code : " + type, message != null ? message : "Get parcel detail failed.", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                    break;
                            }
                        }
                    });
                } else if (type == 404) {
                    showConfirmDialog("Error Code : " + type, message != null ? message : "Get parcel detail failed.", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                    break;
                            }
                        }
                    });
                } else {
                    showConfirmDialog("Error Code : " + type, message != null ? message : "Get parcel detail failed.", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                    break;
                            }
                        }
                    });
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();
                try {
                    if (code.toString().trim().equals("JalbeZoOrderConfirmation")) {
                        if (content != null) {
                            JSONObject jObj = new JSONObject(content);
                            SessionStore.data.put("econsignment_url", jObj.optString("econsignment_url"));
                            SessionStore.data.put("Message", jObj.optString("Message"));
                            replaceFragment(new JalbeZoResultFragment(), true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_order_confirmation), "JalbeZoOrderConfirmation", Request.Priority.NORMAL);
    }

    /**
     * Pays the payment request "reqpay_id" from "accountId". Status "00" stores the receipt fields
     * and opens TransactionResultFragment; any other status shows the server message and returns
     * home.
     */
    public final void payTransfer() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("acc_id", SessionStore.data.get("accountId"));
        param.put("reqpay_id", SessionStore.data.get("reqpay_id"));
        param.put("otp", generateOtp(pinNumber));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                if (type == 401) {
                    Toast.makeText(getActivity(), "Pay Transfer Failed.", Toast.LENGTH_LONG).show();
                } else if (type == 400) {
                    showInfoDialog("", message == null ? "Pay Transfer Failed." : message);
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();
                try {
                    // The body is parsed before the tag is checked, so a reply that is not JSON
                    // ends in the catch whatever its tag.
                    JSONObject jObj = new JSONObject(content);
                    if (code.equalsIgnoreCase("payTransfer")) {
                        if (jObj.optString("status").equals("00")) {
                            SessionStore.data.put("trx_id", jObj.optString("trx_id"));
                            SessionStore.data.put("Transaction Status", jObj.optString("Transaction Status"));
                            SessionStore.data.put("Date Time", jObj.optString("Date Time"));
                            SessionStore.data.put("Balance", jObj.optString("Balance"));
                            SessionStore.data.put("Destination Account No.", jObj.optString("Destination Account No."));
                            SessionStore.data.put("Amount", jObj.optString("Amount"));
                            replaceFragment(new TransactionResultFragment(), false);
                        } else {
                            showConfirmDialog("", jObj.optString("message"), true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            resetPin();
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            resetPin();
                                            break;
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_pay_transfer), "payTransfer", Request.Priority.NORMAL);
    }

    /**
     * Buys airtime for "phone_no" from the wallet account. The reply is not split into success and
     * failure: every field is stored, and only the dialog wording depends on
     * transaction_status_code.
     */
    public final void mobileTopUp() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("account_number", SessionStore.data.get("accountNo"));
        param.put("otp_token", generateOtp(pinNumber));
        param.put("phone_no", SessionStore.data.get("phone_no"));
        param.put("prod_code", SessionStore.data.get("prod_code"));
        param.put("deno_code", SessionStore.data.get("deno_code"));
        param.put("entry_point", SessionStore.data.get("entry_point"));
        param.put("provider_id", SessionStore.data.get("provider_id"));
        param.put("deno_amt", SessionStore.data.get("deno_amt"));
        param.put("currency", SessionStore.data.get("currency"));
        param.put("currency_amt", SessionStore.data.get("currency_amt"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));
                Log.i("responseMessage", String.valueOf(message));

                if (type == 401) {
                    Toast.makeText(getActivity(), "Top Up Failed.", Toast.LENGTH_LONG).show();
                } else if (type == 400) {
                    showInfoDialog("", message == null ? "Top Up Failed." : message);
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();

                try {
                    if (code.toString().trim().equals("MobileDoTopUp")) {
                        if (content != null) {
                            JSONObject jObj = new JSONObject(content);
                            SessionStore.data.put("trx_id", jObj.optString("trx_id"));
                            SessionStore.data.put("Topup Type", jObj.optString("Topup Type"));
                            SessionStore.data.put("Transaction Status", jObj.optString("Transaction Status"));
                            SessionStore.data.put("Amount", jObj.optString("Amount"));
                            SessionStore.data.put("Account No.", jObj.optString("Account No."));
                            SessionStore.data.put("Transaction Type", jObj.optString("Transaction Type"));
                            SessionStore.data.put("Date Time", jObj.optString("Date Time"));
                            SessionStore.data.put("Balance", jObj.optString("Balance"));
                            SessionStore.data.put("Phone No.", jObj.optString("Phone No."));
                            SessionStore.data.put("transaction_status_code", jObj.optString("transaction_status_code"));
                            // For example, code "00" gives the title "Mobile Top Up Successful"
                            // and a message ending "is successful". Any other code uses the
                            // reply's Transaction Status as the title and ends with "is failed".
                            // Both outcomes return home on OK.
                            showConfirmDialog(jObj.optString("transaction_status_code").equalsIgnoreCase("00") ? "Mobile Top Up Successful" : jObj.optString("Transaction Status"), "Your Mobile Top Up to " + jObj.optString("Phone No.").concat(jObj.optString("transaction_status_code").equalsIgnoreCase("00") ? " is successful" : " is failed"), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            break;
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_mobility_do_top_up), "MobileDoTopUp", Request.Priority.NORMAL);
    }

    /**
     * Card variant of the top-up. It sends "card_id" and the group id where mobileTopUp sends the
     * account number and entry point, and its error dialogs return home for 401, 400 and 500.
     */
    public final void mobileTopUpEnrolledCard() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("card_id", SessionStore.data.get("accountId"));
        param.put("otp_token", generateOtp(pinNumber));
        param.put("phone_no", SessionStore.data.get("phone_no"));
        param.put("prod_code", SessionStore.data.get("prod_code"));
        param.put("deno_code", SessionStore.data.get("deno_code"));
        param.put("accountGroupID", SessionStore.data.get("accountGroupID"));
        param.put("provider_id", SessionStore.data.get("provider_id"));
        param.put("deno_amt", SessionStore.data.get("deno_amt"));
        param.put("currency", SessionStore.data.get("currency"));
        param.put("currency_amt", SessionStore.data.get("currency_amt"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));
                Log.i("responseMessage", String.valueOf(message));

                if (type == 401) {
                    showConfirmDialog("Error Code :" + type, message != null ? message : SecurityPinFragment.this.getResources().getString(R.string.response_code_401), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                } else if (type == 400) {
                    showConfirmDialog("Error Code :" + type, message != null ? message : "Mobile Top Up Failed", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                } else if (type == 500) {
                    showConfirmDialog("Error Code :" + type, message != null ? message : SecurityPinFragment.this.getResources().getString(R.string.response_code_500), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();

                try {
                    if (code.toString().trim().equals("MobileTopUpWithEnrolledCard")) {
                        if (content != null) {
                            JSONObject jObj = new JSONObject(content);
                            // "from" is rewritten before the receipt fields are stored. This one
                            // also stores "trans_status", which the wallet top-up does not.
                            SessionStore.data.put("from", "mobiletopupwith_enrolledcard");
                            SessionStore.data.put("trx_id", jObj.optString("trx_id"));
                            SessionStore.data.put("Topup Type", jObj.optString("Topup Type"));
                            SessionStore.data.put("Transaction Status", jObj.optString("Transaction Status"));
                            SessionStore.data.put("Amount", jObj.optString("Amount"));
                            SessionStore.data.put("Account No.", jObj.optString("Account No."));
                            SessionStore.data.put("Transaction Type", jObj.optString("Transaction Type"));
                            SessionStore.data.put("Date Time", jObj.optString("Date Time"));
                            SessionStore.data.put("Balance", jObj.optString("Balance"));
                            SessionStore.data.put("Phone No.", jObj.optString("Phone No."));
                            SessionStore.data.put("transaction_status_code", jObj.optString("transaction_status_code"));
                            SessionStore.data.put("trans_status", jObj.optString("trans_status"));
                            showConfirmDialog(jObj.optString("transaction_status_code").equalsIgnoreCase("00") ? "Mobile Top Up Successful" : jObj.optString("Transaction Status"), "Your Mobile Top Up to " + jObj.optString("Phone No.").concat(jObj.optString("transaction_status_code").equalsIgnoreCase("00") ? " is successful" : " is failed"), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            break;
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_make_topup_payment), "MobileTopUpWithEnrolledCard", Request.Priority.NORMAL);
    }

    /**
     * Pays bill "bill_no" from the wallet account, with the amount from "Amount" and the phone
     * from "contact_no". As with the top-ups, the outcome is read from transaction_status_code
     * rather than a status field.
     */
    public final void payBill() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("account_number", SessionStore.data.get("accountNo"));
        param.put("otp_token", generateOtp(pinNumber));
        param.put("bill_no", SessionStore.data.get("bill_no"));
        param.put("prod_code", SessionStore.data.get("prod_code"));
        param.put("prod_sub_code", SessionStore.data.get("prod_sub_code"));
        param.put("amount", SessionStore.data.get("Amount"));
        param.put("phone_no", SessionStore.data.get("contact_no"));
        param.put("entry_point", SessionStore.data.get("entry_point"));
        param.put("provider_id", SessionStore.data.get("provider_id"));
        param.put("bill_acc_no", SessionStore.data.get("bill_acc_no"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));
                Log.i("responseMessage", String.valueOf(message));

                if (type == 401) {
                    showConfirmDialog("Error Code :" + type, message != null ? message : SecurityPinFragment.this.getResources().getString(R.string.response_code_401), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                } else if (type == 400) {
                    showConfirmDialog("Error Code :" + type, message != null ? message : "Bill Payment Failed", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                } else if (type == 500) {
                    showConfirmDialog("Error Code :" + type, message != null ? message : SecurityPinFragment.this.getResources().getString(R.string.response_code_500), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();

                try {
                    if (code.toString().trim().equals("DoBillPayment")) {
                        if (content != null) {
                            JSONObject jObj = new JSONObject(content);
                            // "from" is set to billpayment before the receipt fields are stored.
                            SessionStore.data.put("from", "billpayment");
                            SessionStore.data.put("trx_id", jObj.optString("trx_id"));
                            SessionStore.data.put("Bill Type", jObj.optString("Bill Type"));
                            SessionStore.data.put("Transaction Status", jObj.optString("Transaction Status"));
                            SessionStore.data.put("Amount", jObj.optString("Amount"));
                            SessionStore.data.put("Account No.", jObj.optString("Account No."));
                            SessionStore.data.put("Transaction Type", jObj.optString("Transaction Type"));
                            SessionStore.data.put("Date Time", jObj.optString("Date Time"));
                            SessionStore.data.put("Balance", jObj.optString("Balance"));
                            SessionStore.data.put("Contact Number", jObj.optString("Contact Number"));
                            SessionStore.data.put("Bill No.", jObj.optString("Bill No."));
                            SessionStore.data.put("transaction_status_code", jObj.optString("transaction_status_code"));
                            // The title is "Success!" on "00" and the reply's Transaction Status
                            // otherwise. The message always puts "RM" before the amount.
                            showConfirmDialog(jObj.optString("transaction_status_code").equalsIgnoreCase("00") ? "Success!" : jObj.optString("Transaction Status"), "Your Bill Payment Amount : " + "RM".concat(jObj.optString("Amount")) + " to Bill No. : " + jObj.optString("Bill No."), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            break;
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_do_paybill), "DoBillPayment", Request.Priority.NORMAL);
    }

    /**
     * Card variant of the entertainment purchase. Receipt fields are written to SessionStore only
     * when OK is tapped, and both outcomes then open EntertainmentCompletedFragment.
     */
    public final void purchaseEntertainmentEnrollCard() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("card_id", SessionStore.data.get("accountId"));
        param.put("otp_token", generateOtp(pinNumber));
        param.put("prod_code", SessionStore.data.get("prod_code"));
        param.put("deno_code", SessionStore.data.get("deno_code"));
        param.put("accountGroupID", SessionStore.data.get("accountGroupID"));
        param.put("cat_id", SessionStore.data.get("cat_id"));
        param.put("deno_amt", SessionStore.data.get("deno_amt"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));
                Log.i("responseMessage", String.valueOf(message));

                if (type == 401) {
                    showConfirmDialog("Error Code :" + type, message != null ? message : SecurityPinFragment.this.getResources().getString(R.string.response_code_401), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                } else if (type == 400) {
                    showConfirmDialog("Error Code :" + type, message != null ? message : "Mobile Top Up Failed", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                } else if (type == 500) {
                    showConfirmDialog("Error Code :" + type, message != null ? message : SecurityPinFragment.this.getResources().getString(R.string.response_code_500), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();

                try {
                    if (code.toString().trim().equals("entertainmentPurchaseWithEnrollCard")) {
                        if (content != null) {
                            JSONObject jObj = new JSONObject(content);
                            if (jObj.optString("transaction_status_code").equals("00")) {
                                showConfirmDialog("Purchase Successful", jObj.optString("Transaction Status"), true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // jObj is effectively final and captured by the
                                                // listener, so the values written here come from
                                                // this reply even though they are stored after the
                                                // callback has returned.
                                                SessionStore.data.put("trx_id", jObj.optString("trx_id"));
                                                SessionStore.data.put("Topup Type", jObj.optString("Topup Type"));
                                                SessionStore.data.put("Transaction Status", jObj.optString("Transaction Status"));
                                                SessionStore.data.put("Amount", jObj.optString("Amount"));
                                                SessionStore.data.put("Account No.", jObj.optString("Account No."));
                                                SessionStore.data.put("Transaction Type", jObj.optString("Transaction Type"));
                                                SessionStore.data.put("Date Time", jObj.optString("Date Time"));
                                                SessionStore.data.put("Balance", jObj.optString("Balance"));
                                                SessionStore.data.put("Ent Type", jObj.optString("Ent Type"));
                                                SessionStore.data.put("transaction_status_code", jObj.optString("transaction_status_code"));
                                                replaceFragment(new EntertainmentCompletedFragment(), true);
                                                break;
                                        }
                                    }
                                });
                            } else {
                                showConfirmDialog("Purchase Unsuccessful", jObj.optString("Transaction Status"), true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                SessionStore.data.put("trx_id", jObj.optString("trx_id"));
                                                SessionStore.data.put("Topup Type", jObj.optString("Topup Type"));
                                                SessionStore.data.put("Transaction Status", jObj.optString("Transaction Status"));
                                                SessionStore.data.put("Amount", jObj.optString("Amount"));
                                                SessionStore.data.put("Account No.", jObj.optString("Account No."));
                                                SessionStore.data.put("Transaction Type", jObj.optString("Transaction Type"));
                                                SessionStore.data.put("Date Time", jObj.optString("Date Time"));
                                                SessionStore.data.put("Ent Type", jObj.optString("Ent Type"));
                                                SessionStore.data.put("Balance", jObj.optString("Balance"));
                                                SessionStore.data.put("transaction_status_code", jObj.optString("transaction_status_code"));
                                                replaceFragment(new EntertainmentCompletedFragment(), true);
                                                break;
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_purchase_entertainment_product_enroll_card), "entertainmentPurchaseWithEnrollCard", Request.Priority.NORMAL);
    }

    /**
     * Wallet-account variant, sending "account_number" and "entry_point" where the card variant
     * sends "card_id" and the group id. 401 and 400 show a toast or an info dialog instead of
     * dialogs that return home.
     */
    public final void purchaseEntertainment() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("account_number", SessionStore.data.get("accountNo"));
        param.put("otp_token", generateOtp(pinNumber));
        param.put("prod_code", SessionStore.data.get("prod_code"));
        param.put("deno_code", SessionStore.data.get("deno_code"));
        param.put("entry_point", SessionStore.data.get("entry_point"));
        param.put("cat_id", SessionStore.data.get("cat_id"));
        param.put("deno_amt", SessionStore.data.get("deno_amt"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));
                Log.i("responseMessage", String.valueOf(message));

                if (type == 401) {
                    Toast.makeText(getActivity(), "Purchase Failed.", Toast.LENGTH_LONG).show();
                } else if (type == 400) {
                    showInfoDialog("", message == null ? "Purchase Failed." : message);
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();

                try {
                    if (code.toString().trim().equals("entertainmentPurchase")) {
                        if (content != null) {
                            JSONObject jObj = new JSONObject(content);
                            if (jObj.optString("transaction_status_code").equals("00")) {
                                showConfirmDialog("Purchase Successful", jObj.optString("Transaction Status"), true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                SessionStore.data.put("trx_id", jObj.optString("trx_id"));
                                                SessionStore.data.put("Topup Type", jObj.optString("Topup Type"));
                                                SessionStore.data.put("Transaction Status", jObj.optString("Transaction Status"));
                                                SessionStore.data.put("Amount", jObj.optString("Amount"));
                                                SessionStore.data.put("Account No.", jObj.optString("Account No."));
                                                SessionStore.data.put("Transaction Type", jObj.optString("Transaction Type"));
                                                SessionStore.data.put("Date Time", jObj.optString("Date Time"));
                                                SessionStore.data.put("Ent Type", jObj.optString("Ent Type"));
                                                SessionStore.data.put("Balance", jObj.optString("Balance"));
                                                SessionStore.data.put("transaction_status_code", jObj.optString("transaction_status_code"));
                                                replaceFragment(new EntertainmentCompletedFragment(), true);
                                                break;
                                        }
                                    }
                                });
                            } else {
                                showConfirmDialog("Purchase Unsuccessful", jObj.optString("Transaction Status"), true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                SessionStore.data.put("trx_id", jObj.optString("trx_id"));
                                                SessionStore.data.put("Topup Type", jObj.optString("Topup Type"));
                                                SessionStore.data.put("Transaction Status", jObj.optString("Transaction Status"));
                                                SessionStore.data.put("Amount", jObj.optString("Amount"));
                                                SessionStore.data.put("Account No.", jObj.optString("Account No."));
                                                SessionStore.data.put("Transaction Type", jObj.optString("Transaction Type"));
                                                SessionStore.data.put("Date Time", jObj.optString("Date Time"));
                                                SessionStore.data.put("Ent Type", jObj.optString("Ent Type"));
                                                SessionStore.data.put("Balance", jObj.optString("Balance"));
                                                SessionStore.data.put("transaction_status_code", jObj.optString("transaction_status_code"));
                                                replaceFragment(new EntertainmentCompletedFragment(), true);
                                                break;
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_purchase_entertainment_product), "entertainmentPurchase", Request.Priority.NORMAL);
    }

    /**
     * Buys insurance "insurance_id" from "accountId" with two beneficiary name, phone and id sets
     * taken from SessionStore as stored. It is queued at HIGH priority.
     */
    public final void buyInsurance() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("insurance_id", SessionStore.data.get("insurance_id"));
        param.put("otp", generateOtp(pinNumber));
        param.put("acc_id", SessionStore.data.get("accountId"));
        param.put("beneficiary_name", SessionStore.data.get("beneficiary_name"));
        param.put("beneficiary_phone_no", SessionStore.data.get("beneficiary_phone_no"));
        param.put("beneficiary_id", SessionStore.data.get("beneficiary_id"));
        param.put("beneficiary2_name", SessionStore.data.get("beneficiary2_name"));
        param.put("beneficiary2_phone", SessionStore.data.get("beneficiary2_phone"));
        param.put("beneficiary2_id", SessionStore.data.get("beneficiary2_id"));
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                if (type == 401) {
                    Toast.makeText(getActivity(), "Buy Insurance Failed.", Toast.LENGTH_LONG).show();
                } else if (type == 400) {
                    showInfoDialog("", message == null ? "Buy Insurance Failed." : message);
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();
                JSONObject jObj;
                try {
                    // The body is parsed before the tag check, so a reply that is not JSON is only
                    // printed.
                    jObj = new JSONObject(content);
                    if (code.equalsIgnoreCase("buyInsurance")) {
                        if (jObj.optString("status").equalsIgnoreCase("00")) {
                            showConfirmDialog("Purchase Insurance : ", "Transaction Successful.", true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            resetPin();
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            break;
                                    }
                                }
                            });
                        } else {
                            showConfirmDialog("Buy Insurance Unsuccessful", jObj.optString("message"), true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            resetPin();
                                            break;
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_buyInsurance), "buyInsurance", Request.Priority.HIGH);
    }

    /**
     * Pays for reservation "reserve_id" at NORMAL priority. Failure dialogs are built locally and
     * not stored in alertDialog.
     */
    public final void buyVoucher() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("accId", SessionStore.data.get("accountId"));
        param.put("reserve_id", SessionStore.data.get("reserve_id"));
        param.put("OTP", generateOtp(pinNumber));
        param.put("accGroupId", SessionStore.data.get("accountGroupID"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                if (type == 401) {
                    Toast.makeText(getActivity(), "Purchased Voucher Failed.", Toast.LENGTH_LONG).show();
                } else if (type == 400) {
                    showInfoDialog("", message == null ? "Purchased Voucher Failed." : message);
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();
                try {
                    if (code.equalsIgnoreCase("BuyVoucher")) {
                        JSONObject jObj = new JSONObject(content);
                        if (jObj.optString("status").equals("00")) {
                            // On "00", the cart preference is emptied to "[]" at once, before OK.
                            // OK then raises voucherDone and returns home, while the failure OK
                            // only clears the keypad.
                            Prefs.putValue(getActivity(), "cartlist", "[]");
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(jObj.optString("msg"));
                            builder.setCancelable(false);
                            builder.setPositiveButton("OK", (dialog, which) -> {
                                SessionStore.voucherDone = true;
                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                            });
                            builder.create().show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(jObj.optString("msg"));
                            builder.setCancelable(false);
                            builder.setPositiveButton("OK", (dialog, which) -> {
                                resetPin();
                            });
                            builder.create().show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_buy_voucher), "BuyVoucher", Request.Priority.NORMAL);
    }

    /**
     * Removes the card in "accountId". Statuses "00" and "01" show dialogs that return home, any
     * other status shows an info dialog and stays, and a missing status or bad body ends in the
     * catch below.
     */
    public final void removeEnrolledCard() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("card_id", SessionStore.data.get("accountId"));
        param.put("OTP", generateOtp(pinNumber));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));

                // Only 401 is shown, as a toast; other codes are logged only.
                if (type == 401) {
                    Toast.makeText(getActivity(), "Remove Failed.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();
                try {
                    JSONObject jObj = new JSONObject(content);
                    // getString throws when "status" is absent, which sends the flow to the catch
                    // and its "Remove Failed." dialog.
                    if (jObj.getString("status").equalsIgnoreCase("00")) {
                        popIfNeeded();
                        showConfirmDialog("Successful", "Card Removed", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                        break;
                                }
                            }
                        });
                    } else if (jObj.getString("status").equalsIgnoreCase("01")) {
                        popIfNeeded();
                        JSONObject jsonObject = new JSONObject(content);
                        showConfirmDialog("Unsuccessful", jsonObject.optString("msg"), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                        break;
                                }
                            }
                        });
                    } else {
                        showInfoDialog("Unsuccessful", jObj.optString("msg"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // This fallback runs for any exception in the block, including a body that is
                    // not JSON.
                    showInfoDialog("Unsuccessful", "Remove Failed.");
                }
            }
        }, param, getResources().getString(R.string.api_remove_enrolled_card), "Remove Enrolled Card", Request.Priority.NORMAL);
    }

    /**
     * Deletes bank account "acc_no" with its bank info id. The result code is carried in the "msg"
     * field: "01" is failure, with text from "responseMessage", and "00" is success.
     */
    public final void removeBankAccount() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("acc_no", SessionStore.data.get("acc_no"));
        param.put("bankInfo_Id", SessionStore.data.get("bankinfo_id"));
        param.put("otp", generateOtp(pinNumber));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));
                Log.i("responseMessage", String.valueOf(message));

                if (type == 401) {
                    Toast.makeText(getActivity(), "Unauthorize.", Toast.LENGTH_LONG).show();
                } else if (type == 400 || type == 404) {
                    Toast.makeText(getActivity(), "Delete Account Failed.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();

                JSONObject json;
                try {
                    if (code.toString().trim().equals("RemoveBankAccount")) {
                        if (content != null) {
                            json = new JSONObject(content);
                            // Any "msg" value other than "01" or "00" shows nothing and leaves the
                            // six digits in place.
                            if (json.optString("msg").equals("01")) {
                                showConfirmDialog("Delete Unsuccessful", json.optString("responseMessage"), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                                break;
                                        }
                                    }
                                });
                            } else if (json.optString("msg").equals("00")) {
                                // The same last-four rule as the bank transfer applies: "acc_no"
                                // needs at least four characters, or the catch swallows the
                                // exception and no dialog appears.
                                showConfirmDialog("", "Your Bank Account (ending with " + formatMask(SessionStore.data.get("acc_no").substring(SessionStore.data.get("acc_no").length() - 4), "####") + ") has been removed.", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                                break;
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_transferfund_delete_acc), "RemoveBankAccount", Request.Priority.HIGH);
    }

    /**
     * Opts a virtual card in with opt_in_stat fixed at "1". Error dialogs return home for 401,
     * 400, 404 and 500.
     */
    public final void enrolVirtualCard() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("otp", generateOtp(pinNumber));
        param.put("opt_in_stat", "1");
        // The card list id is read from the SessionStore key "0", as it stands.
        param.put("card_list_id", SessionStore.data.get("0"));
        param.put("acc_id", SessionStore.data.get("accountId"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));
                Log.i("responseMessage", String.valueOf(message));

                if (type == 401) {
                    showConfirmDialog("Error Code :" + type, message != null ? message : SecurityPinFragment.this.getResources().getString(R.string.response_code_401), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                } else if (type == 400) {
                    showConfirmDialog("Enrol Virtual Card Failed", message != null ? message : "Enrol Bank Account Failed.", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                } else if (type == 404) {
                    showConfirmDialog("Error Code :" + type, message != null ? message : SecurityPinFragment.this.getResources().getString(R.string.response_code_404), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                } else if (type == 500) {
                    showConfirmDialog("Error Code :" + type, message != null ? message : SecurityPinFragment.this.getResources().getString(R.string.response_code_500), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();

                try {
                    if (code.toString().trim().equals("EnrolMPayVirtualCard")) {
                        if (content != null) {
                            JSONObject jObj = new JSONObject(content);
                            // Body statuses "01", "00" and "401" each show a dialog that returns
                            // home, and a "401" with an empty message shows "Invalid OTP" instead.
                            // Any other status shows nothing.
                            if (jObj.optString("status").equals("01")) {
                                showConfirmDialog("Virtual Card Enrollment Unsuccessful", jObj.optString("message"), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                                break;
                                        }
                                    }
                                });
                            } else if (jObj.optString("status").equals("00")) {
                                showConfirmDialog("Congratulation", "Virtual Card has been enrolled", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                                break;
                                        }
                                    }
                                });
                            } else if (jObj.optString("status").equals("401")) {
                                showConfirmDialog("Virtual Card Enrollment Unsuccessful", jObj.optString("message").isEmpty() ? "Invalid OTP" : jObj.optString("message"), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                                break;
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_virtual_card), "EnrolMPayVirtualCard", Request.Priority.NORMAL);
    }

    /**
     * Enrols bank account "acc_no" with the bank id, account type, description, and an image name
     * and string from SessionStore.
     */
    public final void enrolBankAccount() {
        popAndResetStack();
        HashMap param = new HashMap();
        param.put("recipientbank_id", SessionStore.data.get("recipientbank_id"));
        param.put("accType", SessionStore.data.get("accType"));
        param.put("acc_desc", SessionStore.data.get("acc_desc"));
        param.put("acc_no", SessionStore.data.get("acc_no"));
        param.put("otp", generateOtp(pinNumber));
        param.put("bankImgName", SessionStore.data.get("bankImgName"));
        param.put("bankImgString", SessionStore.data.get("bankImgString"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String content, int type, String message) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(type));
                Log.i("responseMessage", String.valueOf(message));

                if (type == 401) {
                    showConfirmDialog("Error Code :" + type, message != null ? message : SecurityPinFragment.this.getResources().getString(R.string.response_code_401), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                } else if (type == 400) {
                    showConfirmDialog("Enrol Bank Account Failed", message != null ? message : "Enrol Bank Account Failed.", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                } else if (type == 404) {
                    showConfirmDialog("Error Code :" + type, message != null ? message : SecurityPinFragment.this.getResources().getString(R.string.response_code_404), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                }
            }

            @Override
            public void onMessage(String content, String code) {
                popIfNeeded();
                try {
                    if (code.toString().trim().equals("EnrolBankAccount")) {
                        if (content != null) {
                            JSONObject jObj = new JSONObject(content);
                            // As in removeBankAccount, the result code is in "msg": "01" shows
                            // "responseMessage" and "00" shows the masked last four characters of
                            // "acc_no"; other values show nothing.
                            if (jObj.optString("msg").equals("01")) {
                                showConfirmDialog("Bank Account Enrollment Unsuccessful", jObj.optString("responseMessage"), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                                break;
                                        }
                                    }
                                });
                            } else if (jObj.optString("msg").equals("00")) {
                                // For "987654321", substring(5) gives "4321" for formatMask; an
                                // "acc_no" shorter than four characters throws into the catch, so
                                // no dialog is shown.
                                showConfirmDialog("Congratulation", "Your Bank Account (ending with " + formatMask(SessionStore.data.get("acc_no").substring(SessionStore.data.get("acc_no").length() - 4), "####") + ") has been enrolled", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                                break;
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_enroll_bankacc), "EnrolBankAccount", Request.Priority.NORMAL);
    }

    /**
     * Builds a semicolon-separated token: a payload from OtpGenerator.buildPayload over the PIN
     * OTP, account type id, account id, account number and a value from
     * OtpGenerator.generateOtp(). After it come the masked account number, a literal "-",
     * "accountType" and that same value again, in the shape "<payload>;<masked>;-;<type>;<value>".
     * Any exception yields null, which callers send or store as is.
     */
    public final String buildPaymentToken() {
        try {
            String date_time = OtpGenerator.generateOtp();
            String hash = OtpGenerator.buildPayload(generateOtp(pinNumber), SessionStore.data.get("acc_type_id"), SessionStore.data.get("accountId"), SessionStore.data.get("accountNo"), date_time);
            // formatMask receives a 16-character pattern made of six "#", six "x" and four "#".
            // The payload is trimmed before joining.
            String trx_id = hash.trim() + ";"
                    + formatMask(SessionStore.data.get("accountNo"), "######xxxxxx####")
                    + ";-;"
                    + SessionStore.data.get("accountType")
                    + ";"
                    + date_time;

            // Only the first matching branch runs, and String.replace changes every occurrence of
            // that one literal. A token holding two of the literals therefore has only the first
            // listed one altered.
            if (trx_id.contains("MPay")) {
                trx_id = trx_id.replace("MPay", "M1Pay");
            } else if (trx_id.contains("Ka$h")) {
                trx_id = trx_id.replace("Ka$h", "K1a$h");
            } else if (trx_id.contains("Drawer")) {
                trx_id = trx_id.replace("Drawer", "D1rawer");
            } else if (trx_id.contains("mpay888")) {
                trx_id = trx_id.replace("mpay888", "m1pay888");
            }
            return trx_id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so callers such as merchantQrPay and ScanQRPay then
        // pass null as the token.
        return null;
    }
}
