/*
 * A PIN entry screen that runs several two-step PIN flows (registration, re-login, wallet PIN
 * change, card PIN change and card enrolment) as a small state machine keyed by the "from" entry
 * in SessionStore.data. Each step restarts PinCreateActivity with a new "from" value, so the same
 * fragment first stores a PIN and then, on the next screen, checks that a second entry matches it.
 * Once the two entries match, dispatchFromState sends the request for that flow. Registration and
 * re-login then chain into one-time-password setup, login and an optional biometric enrolment. The
 * fragment also captures a selfie and sends it for face verification. Its methods share only
 * SessionStore.data, the app preferences and the view fields bound in setupPinView, which must run
 * before any click or lifecycle callback uses them.
 */
package app.accountselection;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.FileProvider;

import androidx.appcompat.app.AlertDialog;

import app.api.ApiRequests;
import app.auth.BiometricCallback;
import app.auth.StatusCallback;
import app.biometric.AuthCallback;
import app.biometric.BitmapUtils;
import app.biometric.FilePathResolver;
import app.otp.OtpPreferences;
import app.util.Prefs;
import app.session.SessionStore;
import app.ui.SafeClickListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.IntroActivity;
import mpay.apps.mpaywallet.activities.PinCreateActivity;

import org.json.JSONObject;

public class WalletPinFragment extends AppFragment {

    /**
     * Bound in setupPinView. Every flow reads the PIN from this field, and the enrolment request
     * sends its trimmed text directly.
     */
    public EditText pinInput;
    /**
     * Heading above the PIN field. setupPinView sets its text from the current "from" state.
     */
    public TextView pinTitleText;
    /**
     * The single button that drives the state machine, through continueClickListener.
     */
    public Button continueButton;
    /**
     * Output location for the camera on Android versions from Lollipop through P. onActivityResult
     * reads it back below Android Q.
     */
    public Uri photoUri;
    /**
     * Output location used outside the Lollipop-to-P range. onActivityResult reads it back on
     * Android Q and above.
     */
    public Uri photoUriQ;
    /**
     * Built once in setupPinView with biometricHelper as its callback. createPromptInfo reuses it
     * when the user accepts biometric setup.
     */
    public BiometricPrompt biometricPrompt;
    public AuthCallback biometricHelper;
    /**
     * Requested as one batch with request code 8 each time setupPinView runs. The results come
     * back to onRequestPermissionsResult.
     */
    public String[] requiredPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    public ImageView selfieImageView, selfiePreview;
    /**
     * Stays null until a selfie has been decoded. showSelfieDialog shows the preview image only
     * when this is non-null.
     */
    public Bitmap selfieBitmap = null;
    /**
     * Read once, when the fragment is constructed. takeSelfiePhoto uses it to choose a plain file
     * URI or a FileProvider URI.
     */
    public final String state = Environment.getExternalStorageState();
    /**
     * Base64 form of the last decoded selfie. It starts empty, is filled in onActivityResult and
     * is sent by verifyFace.
     */
    public String selfieBase64 = "";
    /**
     * Dismissed in onPause if it is showing, so it does not outlive the visible fragment.
     */
    public AlertDialog progressDialog;

    /**
     * First half of the state machine. It handles the button press and branches on "from":
     * first-entry states save the PIN and move to a confirm state, confirm states compare the two
     * entries, and enrolment states go straight to dispatchFromState.
     */
    public View.OnClickListener continueClickListener = new SafeClickListener() {
        @Override
        public void onSafeClick(View v) {
            // The listener is attached only to continueButton, but the id check keeps it inert if
            // it is ever attached to another view.
            if (v.getId() == R.id.btn_register_continue) {

                // "from" must be set before the button is pressed, because a switch on a null
                // String throws NullPointerException. A value not listed here makes the button do
                // nothing.
                switch (SessionStore.data.get("from")) {
                    case "register":
                    case "relogin_user":
                    case "changePin":
                    case "changeCardPin":
                        // For wallet PINs this is the only check before storing; validatePinInput
                        // rejects nothing but an empty field.
                        if (validatePinInput()) {
                            // Stored trimmed under "walletpin". The confirm step compares against
                            // this value, and the later requests send it as the pincode.
                            SessionStore.data.put("walletpin", pinInput.getText().toString().trim());
                            // Asks the user to enter the PIN again. Only the positive button
                            // advances the flow; dismissing the dialog any other way leaves the
                            // state unchanged.
                            showConfirmDialog("", getResources().getString(R.string.pin_reenter_text), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", true, false, "",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                // Maps each first-entry state to its confirm state.
                                                // For example, "register" becomes
                                                // "register_confirm", and "changePin" becomes
                                                // "changePinConfirm". The restarted
                                                // PinCreateActivity then shows this fragment in
                                                // confirm mode.
                                                if (SessionStore.data.get("from").equalsIgnoreCase("register"))
                                                    SessionStore.data.put("from", "register_confirm");
                                                else if (SessionStore.data.get("from").equalsIgnoreCase("relogin_user"))
                                                    SessionStore.data.put("from", "relogin_user_confirm");
                                                else if (SessionStore.data.get("from").equalsIgnoreCase("changePin"))
                                                    SessionStore.data.put("from", "changePinConfirm");
                                                else if (SessionStore.data.get("from").equalsIgnoreCase("changeCardPin"))
                                                    SessionStore.data.put("from", "changeCardPinConfirm");
                                                else if (SessionStore.data.get("from").equalsIgnoreCase("EnrolMPayMasterCard"))
                                                    SessionStore.data.put("from", "EnrolMPayMasterCard_Confirm");

                                                ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), PinCreateActivity.class), false, true);
                                            }
                                        }
                                    });
                        }
                        break;
                    // Confirm states: the second entry must equal the PIN stored by the first
                    // step.
                    case "register_confirm":
                    case "relogin_user_confirm":
                    case "changeCardPinConfirm":
                    case "changePinConfirm":
                        if (validatePinInput()) {
                            // Both sides are trimmed. For example, if "walletpin" holds "123456",
                            // an entry of " 123456 " becomes "123456" and matches.
                            if (pinInput.getText().toString().trim().equals(SessionStore.data.get("walletpin"))) {
                                // dispatchFromState runs the request that belongs to the current
                                // confirm state.
                                dispatchFromState();
                            } else {
                                // On a mismatch, the positive button rolls the state back to its
                                // first-entry value, so the user must enter both PINs again.
                                showConfirmDialog("", getResources().getString(R.string.pin_mismatch_text), true,
                                        getResources().getString(R.string.defaultDialogButton_OK), false, "", true, false, "", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    // Reverse of the earlier mapping. For example,
                                                    // "register_confirm" goes back to "register" before
                                                    // the screen restarts.
                                                    if (SessionStore.data.get("from").equals("relogin_user_confirm"))
                                                        SessionStore.data.put("from", "relogin_user");
                                                    else if (SessionStore.data.get("from").equals("register_confirm"))
                                                        SessionStore.data.put("from", "register");
                                                    else if (SessionStore.data.get("from").equals("changeCardPinConfirm"))
                                                        SessionStore.data.put("from", "changeCardPin");
                                                    else if (SessionStore.data.get("from").equals("changePinConfirm"))
                                                        SessionStore.data.put("from", "changePin");
                                                    else if (SessionStore.data.get("from").equalsIgnoreCase("EnrolMPayMasterCard"))
                                                        SessionStore.data.put("from", "EnrolMPayMasterCard_Confirm");

                                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), PinCreateActivity.class), false, true);
                                                }
                                            }
                                        });
                            }
                        }
                        break;
                    // The enrolment flow skips the empty check here. It keeps its first entry
                    // under "old_pin" rather than "walletpin", and dispatchFromState does both the
                    // storing and the comparing.
                    case "EnrolMPayMasterCard":
                    case "EnrolMPayMasterCard_Confirm":
                        dispatchFromState();
                        break;
                }
            }
        }
    };

    /**
     * Second half of the state machine. Confirm states send the request for their flow.
     * First-entry states, except the card-enrolment one, advance to their confirm state and
     * restart PinCreateActivity. The two card-enrolment states store the PIN and then compare it
     * here.
     */
    public final void dispatchFromState() {
        switch (SessionStore.data.get("from")) {
            case "register_confirm":
                // Registration is sent only with a non-empty field. The request sends the stored
                // "walletpin", not the field text.
                if (validatePinInput()) {
                    registerNewUser();
                }
                break;
            case "changeCardPinConfirm":
                if (validatePinInput())
                    changeCardPin();
                break;
            case "changePinConfirm":
                if (validatePinInput())
                    changePinWithOtp();
                break;
            case "relogin_user_confirm":
                if (validatePinInput())
                    setTfaPincode();
                break;
            case "changeCardPin":
                if (validatePinInput()) {
                    SessionStore.data.put("from", "changeCardPinConfirm");
                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), PinCreateActivity.class), false, true);
                }
                break;
            case "EnrolMPayMasterCard":
                // First card-enrolment entry. The PIN is kept under "old_pin" so the confirm step
                // can compare against it, and "walletpin" is left untouched.
                SessionStore.data.put("old_pin", pinInput.getText().toString().trim());
                // The confirm step is reached only through the positive button, which switches to
                // the enrolment confirm state and restarts the screen.
                showConfirmDialog("", getResources().getString(R.string.masterpin_reenter), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", true, false, "",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    if (SessionStore.data.get("from").equalsIgnoreCase("EnrolMPayMasterCard"))
                                        SessionStore.data.put("from", "EnrolMPayMasterCard_Confirm");
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), PinCreateActivity.class), false, true);
                                }
                            }
                        });
                break;
            case "EnrolMPayMasterCard_Confirm":
                // The trimmed entry must equal the first entry. On a match, enrolMasterCard sends
                // the PIN taken from the field itself.
                if (pinInput.getText().toString().trim().equals(SessionStore.data.get("old_pin")))
                    enrolMasterCard();
                else
                    showConfirmDialog("", getResources().getString(R.string.pin_mismatch_text), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", true, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // A mismatch rolls back to the first enrolment state, so the user
                                // enters the PIN twice again.
                                if (SessionStore.data.get("from").equals("EnrolMPayMasterCard_Confirm"))
                                    SessionStore.data.put("from", "EnrolMPayMasterCard");
                                ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), PinCreateActivity.class), false, true);
                            }
                        }
                    });
                break;
            case "register":
                if (validatePinInput()) {
                    // Unlike the other flows, registration restarts the PIN screen with
                    // startActivityClearTask.
                    SessionStore.data.put("from", "register_confirm");
                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), PinCreateActivity.class), false);
                }
                break;
            case "relogin_user":
                if (validatePinInput()) {
                    SessionStore.data.put("from", "relogin_user_confirm");
                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), PinCreateActivity.class), false, true);
                }
                break;
            case "changePin":
                if (validatePinInput()) {
                    SessionStore.data.put("from", "changePinConfirm");
                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), PinCreateActivity.class), false, true);
                }
                break;
        }
    }

    /**
     * Sends the registration form gathered earlier in SessionStore.data, together with the
     * confirmed wallet PIN. Keys missing from the session are added as null values, because
     * HashMap accepts them. On success it stores the returned secret and the username, and then
     * offers biometric setup or logs in.
     */
    public final void registerNewUser() {
        popAndResetStack();

        HashMap<String, String> params = new HashMap<>();
        // Registration type sent to the server as the fixed value "1".
        params.put("registerType", "1");
        params.put("name", SessionStore.data.get("name"));
        params.put("nationality", SessionStore.data.get("nationality"));
        params.put("idno", SessionStore.data.get("idno"));
        params.put("email", SessionStore.data.get("email"));
        params.put("mobileno", SessionStore.data.get("mobileno"));
        params.put("dob", SessionStore.data.get("dob"));
        params.put("userid", SessionStore.data.get("userid"));

        params.put("agreementflag", SessionStore.data.get("agreementflag"));
        params.put("pdpaflag", SessionStore.data.get("pdpaflag"));
        params.put("marketingflag", SessionStore.data.get("marketingflag"));
        params.put("EmployerName", SessionStore.data.get("EmployerName"));
        params.put("job_specialization", SessionStore.data.get("job_specialization"));
        params.put("job_level", SessionStore.data.get("job_level"));
        params.put("EmployerName", SessionStore.data.get("EmployerName"));
        params.put("promo_code", SessionStore.data.get("promo_code"));
        // The server receives the PIN under "pincode", taken from the value confirmed in the
        // two-step entry.
        params.put("pincode", SessionStore.data.get("walletpin"));


        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int code, String responseMessage) {
                // Every callback of every request in this class calls popIfNeeded first, matching
                // the popAndResetStack call made before the request.
                popIfNeeded();
                // Only codes 500 and 400 produce a dialog. A 500 shows the server text as it is, a
                // 400 shows it in upper case under an error title, and any other status code shows
                // nothing.
                if (code == 500) {
                    showConfirmDialog("", responseMessage, true,
                            getResources().getString(R.string.defaultDialogButton_OK), false, "",
                            true, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                } else if (code == 400) {
                    showConfirmDialog("Error!", responseMessage.toUpperCase(), true,
                            getResources().getString(R.string.defaultDialogButton_OK), false, "",
                            true, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                }
            }

            @Override
            public void onMessage(String response, String responseMessage) {
                popIfNeeded();
                // responseMessage carries the same tag that was passed to ApiRequests, so the
                // success path runs only for this request.
                if (responseMessage.equalsIgnoreCase("RegisterNewUser")) {
                    // newUser tells login and setupBioLogin to finish on the registration-complete
                    // screen. showRegisterCompleted clears it again.
                    SessionStore.newUser = true;
                    // The response body is saved as the one-time-password secret.
                    OtpPreferences.saveSecret(getActivity(), response);
                    // login reads "username" from preferences, so it must be saved here before
                    // login can be reached.
                    Prefs.put(getActivity(), "username", SessionStore.data.get("email"));

                    showConfirmDialog(
                            getResources().getString(R.string.pin_setup_successful_title_dialog),
                            getResources().getString(R.string.pin_setup_successful_message),
                            true, getResources().getString(R.string.defaultDialogButton_OK),
                            false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // promptBiometricSetup returns true only when its dialog
                                        // is showing. In that case the dialog buttons take over
                                        // and call login themselves, so login is called here only
                                        // when no dialog is shown.
                                        if (!promptBiometricSetup()) {
                                            login();
                                        }
                                    }
                                }
                            });
                }
            }
        }, params, getResources().getString(R.string.api_reg_new_user), "RegisterNewUser", com.android.volley.Request.Priority.NORMAL);
    }

    /** The end of registration: the new user chooses how to verify the account. */
    private void showRegisterCompleted() {
        // Cleared first so that later logins in this session go to the usual home or intro screen.
        SessionStore.newUser = false;
        replaceFragment(new app.register.personal.RegisterCompletedFragment(), false);
    }

    /**
     * Asks the server for the value to store for biometric login; the request has no parameters.
     * Status callbacks only log the code. A non-empty success response is stored as the "pincode"
     * preference, "setBioLogin" is set to "true", and a dialog is shown.
     */
    public final void setupBioLogin() {
        popAndResetStack();

        HashMap<String, String> params = new HashMap<>();

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int code, String responseMessage) {
                popIfNeeded();
                Log.i("responseCode", code + "");
            }

            @Override
            public void onMessage(String response, String responseMessage) {
                popIfNeeded();
                if (responseMessage.equalsIgnoreCase("setBioLogin")) {
                    // An empty response leaves both preferences unchanged and shows nothing, so
                    // the user stays on this screen.
                    if (response.length() > 0) {
                        Prefs.put(getActivity(), "pincode", response);
                        Prefs.put(getActivity(), "setBioLogin", "true");
                        showConfirmDialog("Biometric setup successful",
                                "You can use the Biometric Scan to log in to the Zentro Pocket App.",
                                true, getResources().getString(R.string.defaultDialogButton_OK),
                                false, "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After the OK press, a new user goes to the
                                        // registration-complete screen. Otherwise an "intro_popup"
                                        // preference of "false" leads to IntroActivity, and any
                                        // other value leads to HomeActivity.
                                        if (which == DialogInterface.BUTTON_POSITIVE && SessionStore.newUser) {
                                            showRegisterCompleted();
                                        } else if (which == DialogInterface.BUTTON_POSITIVE) {
                                            if (Prefs.get(getActivity(), "intro_popup").equalsIgnoreCase("false")) {
                                                ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), IntroActivity.class), true, true);
                                            } else
                                                ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), true, true);
                                        }
                                    }
                                });

                    }
                }
            }
        }, params, getResources().getString(R.string.api_setbiologin), "setBioLogin", com.android.volley.Request.Priority.IMMEDIATE);
    }

    /**
     * Offers biometric login only when canUseFingerprint allows it. Returns true only when the
     * dialog was built and shown, and false on any exception, so the caller can fall back to a
     * plain login.
     */
    public final boolean promptBiometricSetup() {
        boolean promptShown = false;
        try {
            if (canUseFingerprint()) {

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(getString(R.string.title_biometric_available));
                alert.setMessage(getString(R.string.message_setup_biometric));
                alert.setIcon(R.drawable.ic_fingerprint_black_24px);
                // The dialog cannot be cancelled, so the user must pick a button. "Yes" leads to
                // the biometric prompt, and the negative button leads to login.
                alert.setCancelable(false);
                alert.setPositiveButton("Yes", (dialog, which) -> onBiometricAccepted(dialog, which));
                alert.setNegativeButton(getString(R.string.defaultDialogButton_NO), (dialog, which) -> onBiometricDeclined(dialog, which));
                alert.create().show();

                promptShown = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return promptShown;
    }

    /**
     * Setting "from" to "setBioLogin" makes a successful biometric check call login, and makes
     * login then call setupBioLogin once it is authenticated.
     */
    private void onBiometricAccepted(DialogInterface dialog, int which) {
        SessionStore.data.put("from", "setBioLogin");
        createPromptInfo(biometricPrompt);
    }

    /**
     * Declining clears the stored pincode preference, sets "setBioLogin" to "false", and then logs
     * in with the wallet PIN. The biometric error handler also calls this, passing a null dialog.
     */
    private void onBiometricDeclined(DialogInterface dialog, int which) {
        Prefs.put(getActivity(), "pincode", "");
        Prefs.put(getActivity(), "setBioLogin", "false");
        login();
    }

    /**
     * Enables two-factor login for the user's email with the confirmed wallet PIN and a checksum
     * string resource. Any success message counts as success, whatever the response body, and
     * leads to the same success dialog that registration shows.
     */
    public final void enableTfa() {
        popAndResetStack();

        HashMap<String, String> params = new HashMap<>();
        params.put("username", SessionStore.data.get("email"));
        params.put("pincode", SessionStore.data.get("walletpin"));
        params.put("checksum", getResources().getString(R.string.TFAEnabled_checksum));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int code, String responseMessage) {
                popIfNeeded();
                // A 204 only logs the message. Other status codes are ignored apart from closing
                // the progress state.
                if (code == 204) {
                    Log.i("responseCode", responseMessage);
                }
            }

            @Override
            public void onMessage(String response, String responseMessage) {
                popIfNeeded();

                Log.i("Email ", SessionStore.data.get("email"));
                Prefs.put(getActivity(), "username", SessionStore.data.get("email"));

                showConfirmDialog(
                        getResources().getString(R.string.pin_setup_successful_title_dialog),
                        getResources().getString(R.string.pin_setup_successful_message),
                        true, getResources().getString(R.string.defaultDialogButton_OK),
                        false, "", false, false, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // As in registration, login runs here only when no biometric
                                    // dialog is showing.
                                    if (!promptBiometricSetup()) {
                                        login();
                                    }
                                }
                            }
                        });
            }
        }, params, getResources().getString(R.string.api_set_TFA_enabled), "setTFAEnabled", com.android.volley.Request.Priority.NORMAL);
    }

    /**
     * First request of the re-login chain: it sets the confirmed wallet PIN for the user's email.
     * On success, resetTfaSecret runs next. Status callbacks do nothing else.
     */
    public final void setTfaPincode() {
        popAndResetStack();

        HashMap<String, String> params = new HashMap<>();
        params.put("username", SessionStore.data.get("email"));
        params.put("checksum", getResources().getString(R.string.TFAPincode_checksum));
        params.put("pincode", SessionStore.data.get("walletpin"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int code, String responseMessage) {
                popIfNeeded();
            }

            @Override
            public void onMessage(String response, String responseMessage) {
                popIfNeeded();
                resetTfaSecret();
            }
        }, params, getResources().getString(R.string.api_set_TFA_pincode), "setTFAPincode", com.android.volley.Request.Priority.IMMEDIATE);
    }

    /**
     * Fetches a new OTP secret for the user's email, saves the response as the secret, and then
     * calls enableTfa. Both the re-login chain and a successful face verification reach this
     * method.
     */
    public final void resetTfaSecret() {
        popAndResetStack();

        HashMap<String, String> params = new HashMap<>();
        params.put("username", SessionStore.data.get("email"));
        params.put("checksum", getResources().getString(R.string.TFASecretReset_checksum));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int code, String responseMessage) {
                popIfNeeded();
                Log.i("responseCode", code + "");
                Log.i("responseMessage", responseMessage + "");
            }

            @Override
            public void onMessage(String response, String responseMessage) {
                // An exception while saving the secret or starting enableTfa is only printed,
                // which leaves the flow stopped on this screen.
                try {
                    popIfNeeded();
                    OtpPreferences.saveSecret(getActivity(), response);
                    enableTfa();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_reset_TFA_secret), "setTFASecretReset", com.android.volley.Request.Priority.NORMAL);
    }

    /**
     * Logs in with the stored username and an OTP that generateOtp derives from "walletpin".
     * Device details (version name, platform, OS release and model) are sent with it. A response
     * of "Authenticated" marks the session as logged in and routes on: to biometric setup, to
     * registration completion, or to the intro or home screen.
     */
    public void login() {
        popAndResetStack();
        // Reset before sending. Nothing else in this class sets it.
        SessionStore.loginInProgress = false;

        final HashMap<String, String> params = new HashMap<>();
        params.put("username", Prefs.get(getActivity(), "username"));
        params.put("OTP", generateOtp(SessionStore.data.get("walletpin")));
        params.put("app_version", Prefs.get(getActivity(), "version_name"));
        params.put("platform", "Android");
        params.put("os_version", android.os.Build.VERSION.RELEASE);
        String strDeviceModel = Build.MODEL;
        params.put("phone_model", strDeviceModel);

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int code, String responseMessage) {
                popIfNeeded();

                Log.i("responseCode", code + "");

                // Only 401 gets user feedback, shown as an invalid-PIN toast. Other status codes
                // are logged.
                if (code == 401) {
                    Toast.makeText(getActivity(), "Invalid Security Pin.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onMessage(String response, String responseMessage) {
                popIfNeeded();
                // The comparison ignores case. Any other response body leaves the user on this
                // screen without a message.
                if (response.equalsIgnoreCase("Authenticated")) {
                    SessionStore.markLoggedIn();
                    // "from" must not be null here, because equals is called on it. The accept
                    // button in the biometric dialog sets it to "setBioLogin".
                    if (SessionStore.data.get("from").equals("setBioLogin")) {
                        setupBioLogin();
                    } else if (SessionStore.newUser) {
                        showRegisterCompleted();
                    } else {
                        // Same routing rule as after biometric setup, but the task is cleared so
                        // the PIN screens cannot be reached with the back button.
                        if (Prefs.get(getActivity(), "intro_popup").equalsIgnoreCase("false")) {
                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), IntroActivity.class), true);
                        } else
                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                    }
                }
            }
        }, params, getResources().getString(R.string.api_login), "Login", com.android.volley.Request.Priority.IMMEDIATE);
    }

    /**
     * Starts the camera app for a selfie and asks it to write the photo to a prepared URI.
     * onActivityResult handles the result under request code 1.
     */
    public final void takeSelfiePhoto() {
        enableStrictMode();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        PackageManager packageManager = getActivity().getPackageManager();
        // The extra asking for the front camera, with value 1, is added only when the device
        // reports a front camera.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }
        File photoFile = null;
        Uri uri = null;

        try {
            // If creating the file throws, photoFile stays null and photoUri is not updated.
            photoFile = BitmapUtils.createImageFile();

            // With external storage neither mounted nor read-only, a plain file URI is used.
            // Otherwise Android N and later use a FileProvider URI whose authority is the package
            // name plus ".provider"; for example, package "app.id" gives "app.id.provider".
            if (!(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
                uri = Uri.fromFile(photoFile);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", photoFile);
                } else {
                    uri = Uri.fromFile(photoFile);
                }
                // Falls back to a file URI if the provider returned null.
                if (uri == null)
                    uri = Uri.fromFile(photoFile);
            }
            this.photoUri = uri;
        } catch (IOException ex) {
            Log.d("unable to make file", "take photo");
            ex.printStackTrace();
        }

        // From Lollipop through P the prepared file URI is used, and the capture is abandoned if
        // no file exists. On other versions the URI from saveToGallery replaces it and is kept in
        // photoUriQ, which onActivityResult reads back on Android Q and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (photoFile == null)
                return;
        } else {
            photoUriQ = BitmapUtils.saveToGallery(getActivity(), null);
            Log.i("URI path2", photoUriQ.getPath());
            uri = photoUriQ;
        }

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Request code 1 matches the only case that onActivityResult handles.
        startActivityForResult(takePictureIntent, 1);
    }

    /**
     * Binds the views, adapts titles and hints to the current "from" state, and builds the
     * biometric prompt. onCreateView calls it on each inflation, so it also requests the
     * permissions each time.
     */
    public final void setupPinView(View view) {
        requestPermissions(requiredPermissions, 8);
        pinInput = view.findViewById(R.id.edt_pin_create);
        pinTitleText = view.findViewById(R.id.txt_pin_create_text);
        continueButton = view.findViewById(R.id.btn_register_continue);
        continueButton.setOnClickListener(continueClickListener);

        // This hint is the default; the confirm and card states replace it below.
        pinInput.setHint(getResources().getString(R.string.edt_pin_create_secure_code));

        // First-entry "register" and "relogin_user", like any unlisted state, take the default
        // branch, which sets only the login title and keeps the default text. "from" must be
        // non-null here as well.
        switch (SessionStore.data.get("from")) {
            case "changePin":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_change_wallet_pin));
                pinTitleText.setText(getString(R.string.message_enter_new_wallet_pin));
                break;
            case "changePinConfirm":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_change_wallet_pin));
                pinTitleText.setText(getString(R.string.message_confirm_new_wallet_pin));
                continueButton.setText(getResources().getString(R.string.btn_pin_create_confirm));
                pinInput.setHint(getResources().getString(R.string.edt_pin_create_reconfirm_code));
                break;
            case "changeCardPin":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_mastercard_change_pin));
                pinTitleText.setText(getResources().getString(R.string.masterpin_create));
                pinInput.setHint(getString(R.string.hint_mpay_mastercard_pin));
                break;
            case "changeCardPinConfirm":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_mastercard_change_pin));
                pinTitleText.setText(getResources().getString(R.string.masterpin_reenter));
                continueButton.setText(getResources().getString(R.string.btn_pin_create_confirm));
                pinInput.setHint(getResources().getString(R.string.edt_pin_create_reconfirm_code));
                // This second hint replaces the one set just before it, so the card-PIN hint is
                // what appears.
                pinInput.setHint(getString(R.string.hint_mpay_mastercard_pin));
                break;
            case "register_confirm":
            case "relogin_user_confirm":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_login));
                pinTitleText.setText(getResources().getString(R.string.pin_create_confirm_text));
                continueButton.setText(getResources().getString(R.string.btn_pin_create_confirm));
                pinInput.setHint(getResources().getString(R.string.edt_pin_create_reconfirm_code));
                break;
            case "EnrolMPayMasterCard":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_enroll_card));
                pinTitleText.setText(getResources().getString(R.string.masterpin_create));
                pinInput.setHint(getString(R.string.hint_mpay_mastercard_pin));
                break;
            case "EnrolMPayMasterCard_Confirm":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_enroll_card));
                pinTitleText.setText(getResources().getString(R.string.masterpin_reenter));
                continueButton.setText(getResources().getString(R.string.btn_pin_create_confirm));
                pinInput.setHint(getString(R.string.hint_mpay_mastercard_pin));
                break;
            default:
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_login));
                break;
        }
        // The success callback acts only in the "setBioLogin" state, where it logs in. Failed
        // attempts are ignored and the prompt stays open.
        biometricHelper = new AuthCallback(new BiometricCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                switch (SessionStore.data.get("from")) {
                    case "setBioLogin":
                        login();
                        break;
                }
            }

            @Override
            public void onAuthenticationFailed() {

            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Pressing the prompt's negative button cancels authentication before the error is
                // handled.
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    biometricPrompt.cancelAuthentication();
                }
                Log.i("error", errorCode + " : " + errString);
                // "from" is reset to empty before declining, so a later error callback skips this
                // branch. Declining then logs in with the PIN, and login's "setBioLogin" check no
                // longer matches.
                if ("setBioLogin".equals(SessionStore.data.get("from"))) {
                    SessionStore.data.put("from", "");
                    onBiometricDeclined(null, 0);
                }
            }
        });
        // Built with this fragment and the callback above. onBiometricAccepted reuses it through
        // createPromptInfo.
        biometricPrompt = new BiometricPrompt(this, getMainExecutor(), biometricHelper);
    }

    /**
     * Returns true only when the field has text; no length or digit rule is applied. For example,
     * "" sets an error on the field and returns false, while "  " passes and is later stored
     * trimmed as "". Any exception, such as a field not yet bound, also returns false.
     */
    public final boolean validatePinInput() {

        boolean error = false;

        try {
            if (pinInput.getText().toString().isEmpty()) {
                pinInput.setError(getString(R.string.error_enter_pin));
                error = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return error ? false : true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture does nothing, and the selfie dialog is not shown again.
        if (resultCode == Activity.RESULT_OK) {
            try {
                String imagePath = null;
                Bitmap thumbnailBmp;
                // The source matches takeSelfiePhoto: photoUriQ on Android Q and above, photoUri
                // below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    imagePath = FilePathResolver.getPath(getActivity(), photoUriQ);
                    thumbnailBmp = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photoUriQ);
                } else {
                    imagePath = FilePathResolver.getPath(getActivity(), photoUri);
                    thumbnailBmp = BitmapUtils.loadScaledBitmap(getActivity(), imagePath);
                }
                Bitmap bitMap;

                switch (requestCode) {
                    case 1:
                        // The photo is decoded again from its path and scaled. Its Base64 form is
                        // what verifyFace sends, and its thumbnail is what the dialog previews.
                        bitMap = BitmapUtils.loadScaledBitmap(getActivity(), imagePath);
                        selfieBase64 = BitmapUtils.encodeBase64(bitMap);
                        selfieBitmap = BitmapUtils.scaleThumbnail(bitMap);

                        // Stores a file name built by buildFileName from the "IDno" session value,
                        // with the flag pattern shown, together with the Base64 data under
                        // "selfieImgString".
                        SessionStore.data.put("selfieImageName", buildFileName(SessionStore.data.get("IDno"), false, false, true, false));
                        SessionStore.data.put("selfieImgString", selfieBase64);
                        // Passing true adds the Verify button to the dialog.
                        showSelfieDialog(true);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Unable to read the selfie photo. Please try again.", Toast.LENGTH_LONG).show();
                showSelfieDialog(false);
            }
        }
    }

    /**
     * Builds a dialog that cannot be cancelled. It shows the selfie preview when a bitmap exists,
     * a Verify button only when the flag is true, and always a retake button. The fields
     * selfieImageView and selfiePreview are rebound from each new layout.
     */
    public final void showSelfieDialog(boolean isDataNotEmpty) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // inflate the selfie dialog layout
        View dialogLayout = inflater.inflate(R.layout.dialog_face_matching_selfie, null, false);

        // setup the UI of the dialog layout
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        selfieImageView = dialogLayout.findViewById(R.id.imageIV);
        selfiePreview = dialogLayout.findViewById(R.id.imageGP);

        //remove the parent from the dialog layout before adding the layout to the dialog builder
        ViewGroup parent = (ViewGroup) dialogLayout.getParent();
        if (parent != null) {
            parent.removeView(dialogLayout);
        }

        // Without a bitmap the placeholder stays visible and the preview stays hidden, as the
        // layout defines them.
        if (selfieBitmap != null) {
            selfiePreview.setImageBitmap(selfieBitmap);
            selfiePreview.setVisibility(View.VISIBLE);
            selfieImageView.setVisibility(View.GONE);
        }

        builder.setCancelable(false);
        builder.setView(dialogLayout);
        if (isDataNotEmpty) {
            builder.setNegativeButton(getString(R.string.btn_verify), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    verifyFace();
                }
            });
        }
        // The retake button starts the camera only when ensurePermission(3) returns true.
        // Exceptions are only printed.
        builder.setNeutralButton(getString(R.string.btn_take_selfie_photo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (((BaseActivity) getActivity()).ensurePermission(3))
                        takeSelfiePhoto();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        Dialog dialog = builder.create();
        // With both cancel switches off, the dialog closes only through one of its buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * Sends the Base64 selfie with the user's email. A JSON reply with status "00" leads to
     * resetTfaSecret and so to enableTfa. Any other status shows the server's "msg" text and saves
     * a null OTP secret.
     */
    public final void verifyFace() {

        popAndResetStack();

        HashMap<String, String> params = new HashMap<>();
        params.put("selfie_Base64", selfieBase64);
        params.put("username", SessionStore.data.get("email"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int code, String responseMessage) {
                popIfNeeded();
                Log.i("responseCode", code + "");

                // Only 401 gets a toast. Other status codes are logged.
                if (code == 401) {
                    Toast.makeText(getActivity(), "Failed to face verification.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onMessage(String response, String responseMessage) {
                popIfNeeded();
                if (responseMessage.equalsIgnoreCase("faceVerification")) {
                    try {
                        JSONObject data = new JSONObject(response);
                        // optString returns an empty string for a missing key, so a reply without
                        // "status" takes the failure branch.
                        if (data.optString("status").equals("00")) {
                            resetTfaSecret();
                        } else {
                            showInfoDialog("", data.optString("msg"));
                            OtpPreferences.saveSecret(getActivity(), null);
                        }
                    } catch (Exception e) {
                        // A reply that is not valid JSON is only printed, and the user stays on
                        // the dialog-free screen.
                        e.printStackTrace();
                    }
                }
            }
        }, params, getResources().getString(R.string.api_faceverification), "faceVerification", com.android.volley.Request.Priority.IMMEDIATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupPinView must run here, before onResume uses pinInput.
        View view = inflater.inflate(R.layout.fragment_wallet_pin_step1, container, false);

        setupPinView(view);
        return view;
    }


    /**
     * Handles only request code 8, the batch from setupPinView. Granted permissions are logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 8: {
                for (int i = 0, len = permissions.length; i < len; i++) {
                    String permission = permissions[i];
                    // A denied permission whose rationale should be shown triggers a
                    // camera-specific check. If the camera rationale also applies, the whole batch
                    // is requested again and an info dialog is shown; otherwise the user is told
                    // to enable permissions in settings. A permission denied without a rationale
                    // gets no message.
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        boolean showRationale = shouldShowRequestPermissionRationale(permission);
                        if (showRationale) {
                            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                                requestPermissions(permissions, 8);
                                showInfoDialog("CAMERA Services Permission required for this app", "CAMERA Services Permission required for this app");
                            } else {
                                Toast.makeText(getActivity(), "Go to settings and enable permissions", Toast.LENGTH_LONG).show();
                            }

                        }
                    } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("Permission", "Camera permission granted");
                    }
                }
                break;
            }
        }
    }

    /**
     * Changes the wallet PIN. It sends the new PIN from "walletpin", the stored username, an OTP
     * derived by generateOtp from "old_pin", and a checksum string resource. Any status callback
     * shows the code and message. Success sets "from" to "changeCardPinSuccess" and shows a fixed
     * success message.
     */
    public final void changePinWithOtp() {
        popAndResetStack();

        HashMap<String, String> params = new HashMap<>();
        params.put("pincode", SessionStore.data.get("walletpin"));
        params.put("username", Prefs.get(getActivity(), "username"));
        params.put("otp", generateOtp(SessionStore.data.get("old_pin")));
        params.put("checksum", getResources().getString(R.string.TFAPincode_checksum));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int code, String responseMessage) {
                popIfNeeded();
                showInfoDialog("Error Code: " + code, responseMessage + "");
            }

            @Override
            public void onMessage(String response, String responseMessage) {
                popIfNeeded();
                SessionStore.data.put("from", "changeCardPinSuccess");
                showInfoDialog("Success", "6-digit Security PIN Setup Successful");
            }
        }, params, getResources().getString(R.string.api_set_TFA_pincode_reset), "ChangePin", com.android.volley.Request.Priority.IMMEDIATE);
    }

    /**
     * Changes the card PIN for the session's "accountId", sending the current PIN from "old_pin"
     * and the new one from "walletpin". Any status callback shows the code and message.
     */
    public final void changeCardPin() {
        popAndResetStack();

        HashMap<String, String> params = new HashMap<>();
        params.put("acc_id", SessionStore.data.get("accountId"));
        params.put("old_pin", SessionStore.data.get("old_pin"));
        params.put("new_pin", SessionStore.data.get("walletpin"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int code, String responseMessage) {
                popIfNeeded();

                showInfoDialog("Error Code: " + code, responseMessage + "");

            }

            @Override
            public void onMessage(String response, String responseMessage) {
                popIfNeeded();
                // A response of "1" is success, "2" means the new PIN was refused as unchanged,
                // and any other value is a general failure.
                if (response.equalsIgnoreCase("1")) {
                    SessionStore.data.put("from", "changeCardPinSuccess");
                    // Takes the last four characters of "accountNo". For example,
                    // "5123456789012345" gives "2345". The value must be at least four characters
                    // long, or substring throws.
                    String card_no_last4 = SessionStore.data.get("accountNo").substring(SessionStore.data.get("accountNo").length() - 4);
                    showInfoDialog("Success", "The PIN for your card (ending with: " + card_no_last4 + ") has been successfully changed.");
                } else if (response.equalsIgnoreCase("2")) {
                    showInfoDialog("Failed", "PIN change failed. The new pin is the same with the first time pin.");
                } else {
                    showInfoDialog("Failed", "PIN change failed. Please try again later.");
                }

            }
        }, params, getResources().getString(R.string.api_master_card_pin_change), "ChangeCardPin", com.android.volley.Request.Priority.IMMEDIATE);
    }

    /**
     * Enrols a card identified by the session's last four digits and serial number. It sends an
     * empty old PIN, the trimmed field text as the new PIN, and an opt-in status of "1".
     */
    public final void enrolMasterCard() {
        popAndResetStack();

        HashMap<String, String> params = new HashMap<>();
        params.put("card_no_last4", SessionStore.data.get("card_no_last4"));
        params.put("serial_no", SessionStore.data.get("serial_no"));
        params.put("old_pin", "");
        params.put("pin", pinInput.getText().toString().trim());
        params.put("opt_in_stat", "1");

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int code, String responseMessage) {
                popIfNeeded();
                Log.i("responseCode", code + "");
                Log.i("responseMessage", responseMessage + "");

                // A 401 shows a toast. A 400 shows the server message, or a fixed text when the
                // message is null. Other status codes are only logged.
                if (code == 401) {
                    Toast.makeText(getActivity(), "Enrol Card Failed.", Toast.LENGTH_LONG).show();
                } else if (code == 400) {
                    if (responseMessage == null)
                        responseMessage = "Enrol Card Failed.";
                    showInfoDialog("", responseMessage);
                }

            }

            @Override
            public void onMessage(String response, String responseMessage) {
                popIfNeeded();
                try {
                    // The trimmed responseMessage must equal the request tag exactly, case
                    // included.
                    if (responseMessage.trim().equals("Enrol Card")) {
                        // Result codes: "1" enrolled; "2" or "3" invalid card or code; "4" card
                        // belongs to another user; "5" enrolled but PIN creation failed, with a
                        // temporary PIN sent by SMS; "6" the user already has an active card;
                        // anything else is a general failure. Each dialog's OK button clears the
                        // task and opens HomeActivity.
                        if (response.equals("1"))
                            showConfirmDialog("", "Congratulations! Your Zentro Mastercard prepaid card (ending with: " + SessionStore.data.get("card_no_last4") + ") has been added into your Zentro Pocket.", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                    }
                                }
                            });
                        else if (response.equals("2") || response.equals("3")) {
                            showConfirmDialog("", "Card enrollment failed. Invalid card no. or secure code.", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                    }
                                }
                            });
                        } else if (response.equals("4")) {
                            showConfirmDialog("", "Card enrollment failed. The card has been assigned to another user.", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                    }
                                }
                            });
                        } else if (response.equals("5")) {
                            showConfirmDialog("", "Card enrollment success. PIN creation failed. Your temporary PIN has been sent to you via SMS, please change it later.", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                    }
                                }
                            });
                        } else if (response.equals("6")) {
                            showConfirmDialog("", "Card enrollment failed. You already have an active Zentro Mastercard Prepaid card in your Zentro Pocket", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                    }
                                }
                            });
                        } else {
                            showConfirmDialog("", "Card enrollment failed. Please try again later.", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                    }
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, params, getResources().getString(R.string.api_enroll_card), "Enrol Card", com.android.volley.Request.Priority.NORMAL);
    }

    @Override
    public void onStart() {
        super.onStart();

        // checkLocationEnabled runs every time the fragment becomes visible, not only on first
        // creation.
        checkLocationEnabled();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, the PIN field takes focus and the soft keyboard is
        // requested for it. This relies on onCreateView having bound pinInput.
        pinInput.setFocusableInTouchMode(true);
        pinInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null and isShowing checks make this safe to run whether or not a dialog was ever
        // shown.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
