/*
 * Drives the step where the user enters a one-time code sent by SMS. bindViews wires the views and
 * requests a code at once. requestTac starts a two-minute countdown and calls the endpoint that
 * matches SessionStore.data "from": relogin_user sends the stored email as userID, while register
 * and Account_Parent_Verification send a mobile number. On continue, the code is checked for being
 * non-empty and then verified by the matching endpoint. A successful check either hands control
 * back to a parent-verification target fragment or opens PinCreateActivity. The countdown posts on
 * the fragment's handler, and tacReceiver is registered only between onResume and onPause.
 */
package app.register.personal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;

import account.verification.ParentValidateFragment;
import account.verification.ParentVerificationFragment;
import app.api.ApiRequests;
import app.accountselection.BaseFragment;
import app.auth.StatusCallback;
import app.session.SessionStore;

import java.util.HashMap;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.PinCreateActivity;

import org.json.JSONObject;

public class RegisterTacFragment extends BaseFragment {
    public Button continueButton;
    public TextView requestNewTacText;
    public TextView timerText;
    public EditText tacInput;

    /**
     * The countdown runnables post on this handler. onDestroyView clears them so no tick touches
     * views that are gone.
     */
    public Handler handler = new Handler();
    public Runnable countdownRunnable;
    public TacCountdownTimer countDownTimer;
    public TextView tacSerialText, tacInfoText;
    /**
     * These hold the last message and serial_no from a code-request response, which are shown in
     * tacInfoText and tacSerialText.
     */
    public String tacSerial, responseMessage;

    /**
     * Continue does nothing unless validateTacField passes. The mode switch then picks which
     * identifier is sent with the code. A "from" value outside the three modes hides the keyboard
     * but sends nothing.
     */
    public View.OnClickListener clickListener = (view) -> {
        switch (view.getId()) {
            case R.id.btn_register_step3_continue:
                if (validateTacField()) {
                    ((BaseActivity) getActivity()).hideKeyboard();
                    switch (SessionStore.data.get("from")) {
                        case "relogin_user":
                            verifyTacRelogin();
                            break;
                        case "register":
                            verifyTacRegister(SessionStore.data.get("mobileno"));
                            break;
                        case "Account_Parent_Verification":
                            verifyTacRegister(SessionStore.data.get("parentMobileNo"));
                            break;
                    }
                }
                break;

            case R.id.txt_register_request_new_tac:
                requestTac();
                break;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_step3, container, false);
        bindViews(view);
        return view;
    }

    // The code of an incoming SMS (SmsReceiver's app-internal broadcast) fills the field while shown.
    public final BroadcastReceiver tacReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            tacInput.setText(intent.getStringExtra("tac"));
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // This registration and the one removed in onPause must stay paired. Unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        ContextCompat.registerReceiver(requireContext(), tacReceiver, new IntentFilter("SmsReceiver"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        requireContext().unregisterReceiver(tacReceiver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Passing null as the token drops every pending callback and message on the handler,
        // including the countdown's next tick.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Because requestTac runs here, a code is requested each time the view is created, not only on
     * first entry. The timer text starts hidden, and showTimer makes it visible right away.
     */
    public final void bindViews(View view) {
        continueButton = view.findViewById(R.id.btn_register_step3_continue);
        requestNewTacText = view.findViewById(R.id.txt_register_request_new_tac);
        timerText = view.findViewById(R.id.txt_countTimer);
        tacInput = view.findViewById(R.id.edt_tac_code);
        tacSerialText = view.findViewById(R.id.tv_tacSerial);
        tacInfoText = view.findViewById(R.id.tv_tacinfo);

        continueButton.setOnClickListener(clickListener);
        requestNewTacText.setOnClickListener(clickListener);
        timerText.setVisibility(View.GONE);
        tacInput.requestFocus();

        requestTac();
    }

    public final void requestTac() {
        // The countdown restarts before the call is sent. The request-new link stays hidden for
        // two minutes whether or not the request succeeds.
        showTimer();
        switch (SessionStore.data.get("from")) {
            case "relogin_user":
                requestTacForUser();
                break;
            case "register":
                requestTacForRegister(SessionStore.data.get("mobileno"));
                break;
            case "Account_Parent_Verification":
                requestTacForRegister(SessionStore.data.get("parentMobileNo"));
                break;
        }
    }

    /**
     * Posts the stored email as userID at IMMEDIATE priority and ignores status updates. On a
     * reply tagged RequestTAC, the message and serial_no fields fill the info and serial texts.
     * Missing fields become empty strings through optString.
     */
    public final void requestTacForUser() {
        HashMap<String, String> data = new HashMap<>();
        data.put("userID", SessionStore.data.get("email"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int showDialog, String showOverlayLayout) {

            }

            @Override
            public void onMessage(String message, String apiName) {
                try {
                    if (apiName.equalsIgnoreCase("RequestTAC")) {
                        JSONObject jsObj = new JSONObject(message);
                        responseMessage = jsObj.optString("message");
                        tacSerial = jsObj.optString("serial_no");
                        tacInfoText.setText(responseMessage);
                        tacSerialText.setText("TAC Serial No : " + tacSerial);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, data, getResources().getString(R.string.api_requestTAC), "RequestTAC", Request.Priority.IMMEDIATE);
    }

    /**
     * Works like requestTacForUser but is keyed by mobile_no and tagged RequestTACReg.
     * Registration and parent verification both use it and differ only in the number passed.
     */
    public final void requestTacForRegister(String mobileNumber) {
        HashMap<String, String> data = new HashMap<>();
        data.put("mobile_no", mobileNumber);

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int showDialog, String showOverlayLayout) {

            }

            @Override
            public void onMessage(String message, String apiName) {
                try {
                    if (apiName.equalsIgnoreCase("RequestTACReg")) {
                        JSONObject jsonObj;
                        jsonObj = new JSONObject(message);
                        responseMessage = jsonObj.optString("message");
                        tacSerial = jsonObj.optString("serial_no");
                        tacInfoText.setText(responseMessage);
                        tacSerialText.setText("TAC Serial No : " + tacSerial);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, data, getResources().getString(R.string.api_requestTACReg), "RequestTACReg", Request.Priority.IMMEDIATE);
    }

    /**
     * Returns true only when the trimmed input is non-empty. An empty or whitespace-only code sets
     * the field error, and an exception while reading returns false.
     */
    public final boolean validateTacField() {
        boolean error = false;

        try {
            if (tacInput.getText().toString().trim().isEmpty()) {
                tacInput.setError(getString(R.string.error_enter_tac));
                error = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return !error;
    }

    /**
     * Sends the number and the trimmed code. The response body itself is compared with "1" rather
     * than parsed as JSON.
     */
    public final void verifyTacRegister(String mobileNumber) {

        HashMap<String, String> data = new HashMap<>();
        data.put("mobile_no", mobileNumber);
        data.put("tac", tacInput.getText().toString().trim());

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int showDialog, String showOverlayLayout) {

            }

            @Override
            public void onMessage(String message, String apiName) {
                try {
                    if (apiName.equalsIgnoreCase("validateTACReg")) {

                        // On "1" the target fragment decides the next step. A
                        // ParentValidateFragment target and a ParentVerificationFragment target
                        // each run their own upload. With neither, from is set to register and
                        // PinCreateActivity opens as a cleared task. Any other body marks the code
                        // invalid.
                        if (message.equalsIgnoreCase("1") && getTargetFragment() instanceof ParentValidateFragment) {
                            // The parent flow goes back to its screen's upload.
                            ((ParentValidateFragment) getTargetFragment()).uploadParentDocument();
                        } else if (message.equalsIgnoreCase("1") && getTargetFragment() instanceof ParentVerificationFragment) {
                            ((ParentVerificationFragment) getTargetFragment()).uploadIdImage();
                        } else if (message.equalsIgnoreCase("1")) {
                            SessionStore.data.put("from", "register");
                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), PinCreateActivity.class), false);
                        } else {
                            tacInput.setError(getString(R.string.error_invalid_tac));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, data, getResources().getString(R.string.api_validateTACReg), "validateTACReg", Request.Priority.IMMEDIATE);
    }

    /**
     * Verifies against the email-based endpoint. On body "1", from becomes relogin_user before
     * PinCreateActivity starts; otherwise the field shows the invalid-code error. There is no
     * parent-target branch here.
     */
    public final void verifyTacRelogin() {
        HashMap<String, String> data = new HashMap<>();
        data.put("userID", SessionStore.data.get("email"));
        data.put("tac", tacInput.getText().toString().trim());

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int showDialog, String showOverlayLayout) {

            }

            @Override
            public void onMessage(String message, String apiName) {
                try {
                    if (apiName.equalsIgnoreCase("validateTACRelogin")) {
                        if (message.equalsIgnoreCase("1")) {
                            SessionStore.data.put("from", "relogin_user");
                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), PinCreateActivity.class), false);
                        } else {
                            tacInput.setError(getString(R.string.error_invalid_tac));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, data, getResources().getString(R.string.api_validateTAC), "validateTACRelogin", Request.Priority.IMMEDIATE);
    }

    // Counts down on the handler, re-posting itself every interval until the time is used up.
    public class TacCountdownTimer {

        /**
         * Remaining time in milliseconds, reduced by intervalMillis after each tick that still has
         * time left.
         */
        public long millisLeft;
        public long intervalMillis;


        public TacCountdownTimer(long millisInFuture, long countDownInterval) {
            this.millisLeft = millisInFuture;
            this.intervalMillis = countDownInterval;
        }

        public void start() {
            // Each run shows the whole seconds left, then either ends or subtracts one interval
            // and re-posts itself. With 120000 and 1000 ms, the first run shows 120 at once and
            // later runs show 119 down to 1. The run at 0 ms shows 0, hides the timer, info and
            // serial texts, and shows the request link, about 120 s after start. A total that is
            // not a multiple of the interval ends at the first value at or below zero.
            countdownRunnable = new Runnable() {
                @Override
                public void run() {
                    String text = "Please wait" + " " + millisLeft / 1000 + " " +
                            "seconds before you request for a new code.";
                    timerText.setText(Html.fromHtml(text));
                    if (millisLeft <= 0) {
                        timerText.setVisibility(View.GONE);
                        tacInfoText.setVisibility(View.GONE);
                        tacSerialText.setVisibility(View.GONE);
                        requestNewTacText.setVisibility(View.VISIBLE);
                    } else {
                        millisLeft -= intervalMillis;
                        handler.postDelayed(this, intervalMillis);
                    }
                }
            };
            // A delay of 0 runs the first tick on the handler's next turn instead of after a full
            // interval, so the count appears at once.
            handler.postDelayed(countdownRunnable, 0);
        }
    }

    public final void showTimer() {
        requestNewTacText.setVisibility(View.GONE);
        timerText.setVisibility(View.VISIBLE);
        tacInfoText.setVisibility(View.VISIBLE);
        tacSerialText.setVisibility(View.VISIBLE);
        // Each call builds a fresh two-minute timer with one-second steps, and its start replaces
        // the runnable stored in countdownRunnable.
        countDownTimer = new RegisterTacFragment.TacCountdownTimer(2 * 60 * 1000, 1000);
        countDownTimer.start();
    }
}
