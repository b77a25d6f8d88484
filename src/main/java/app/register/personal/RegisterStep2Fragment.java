/*
 * Collects the mobile number in the second registration step and submits the registration. The
 * continue button validates the number and writes it, plus fixed agreement flags, into
 * SessionStore. submitRegistration then posts the stored personal fields, and when the
 * RequestRegister response arrives, proceedToTacCheck asks whether TAC is enabled and routes to
 * RegisterTacFragment or PinCreateActivity. SessionStore.data is the state shared with earlier
 * steps that supplied name, idno and the other fields. bindViews must run before any click, since
 * it defaults marketingflag, which both click paths read without a null check.
 */
package app.register.personal;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import com.android.volley.Request;

import app.api.ApiRequests;
import app.accountselection.AppFragment;
import app.accountselection.PrivacyPolicyFragment;
import app.auth.StatusCallback;
import app.session.SessionStore;

import java.util.HashMap;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.PinCreateActivity;

public class RegisterStep2Fragment extends AppFragment {


    public TextInputEditText mobileNumberInput;
    public Button continueButton;
    public TextView termsLink;
    public TextView privacyPolicyLink;

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txt_register_privacy_policy: {
                    SessionStore.data.put("pdpaflag", "1");
                    // Keeps an explicit "0" and turns any other value into "1". bindViews
                    // guarantees a value exists, so equals is never called on null here.
                    SessionStore.data.put("marketingflag", SessionStore.data.get("marketingflag").equals("0") ? "0" : "1");
                    replaceFragment(new PrivacyPolicyFragment(), true);
                }
                break;
                case R.id.txt_register_term_and_conditions: {
                    // Opens the terms URL from string resources in whatever app handles
                    // ACTION_VIEW.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.tncUrl)));
                    startActivity(intent);
                }
                break;
                case R.id.btn_register_continue: {
                    if (validateMobileNumber()) {
                        // Stored before submitRegistration runs, because that method reads
                        // mobileno back out of SessionStore rather than from the field.
                        SessionStore.data.put("mobileno", mobileNumberInput.getText().toString().trim());
                        SessionStore.data.put("agreementflag", "1");
                        // registerType is reset to empty for this flow.
                        SessionStore.data.put("registerType", "");
                        SessionStore.data.put("pdpaflag", "1");
                        SessionStore.data.put("marketingflag", SessionStore.data.get("marketingflag").equals("0") ? "0" : "1");

                        submitRegistration();
                    }
                }
                break;
            }
        }
    };

    public final void bindViews(View view) {
        mobileNumberInput = view.findViewById(R.id.edt_mobile_number);
        continueButton = view.findViewById(R.id.btn_register_continue);
        termsLink = view.findViewById(R.id.txt_register_term_and_conditions);
        privacyPolicyLink = view.findViewById(R.id.txt_register_privacy_policy);

        continueButton.setOnClickListener(clickListener);
        termsLink.setOnClickListener(clickListener);
        privacyPolicyLink.setOnClickListener(clickListener);

        // Defaults to opted in when nothing earlier set the flag.
        if (SessionStore.data.get("marketingflag") == null) {
            SessionStore.data.put("marketingflag", "1");
        }
    }

    public final void submitRegistration() {
        // Errors arrive through onStatusUpdate and are shown as a dialog; success arrives through
        // onMessage, tagged with the operation name.
        StatusCallback statusCallback = new StatusCallback() {
            @Override
            public void onStatusUpdate(String status, int responseCode, String message) {
                showInfoDialog("", message);
            }

            @Override
            public void onMessage(String message, String op) {
                try {
                    // Only the RequestRegister tag, the same one passed to ApiRequests below,
                    // moves on to the TAC check; the message itself is only logged, not parsed.
                    if (op.equalsIgnoreCase("RequestRegister")) {
                        Log.i("result1", message);

                        proceedToTacCheck();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        HashMap<String, String> params = new HashMap<>();
        params.put("name", SessionStore.data.get("name"));
        params.put("nationality", SessionStore.data.get("nationality"));
        params.put("idno", SessionStore.data.get("idno"));
        params.put("email", SessionStore.data.get("email"));
        params.put("mobileno", SessionStore.data.get("mobileno"));
        params.put("dob", SessionStore.data.get("dob"));
        // Each value is read from SessionStore, so a key that was never stored goes into the map
        // as null.
        new ApiRequests(statusCallback, params, getResources().getString(R.string.api_requestReg), "RequestRegister", Request.Priority.IMMEDIATE);
    }

    /**
     * Called only from the registration success path, so the TAC setting is fetched after each
     * successful registration request.
     */
    public final void proceedToTacCheck() {
        StatusCallback statusCallback = new StatusCallback() {
            @Override
            public void onStatusUpdate(String status, int responseCode, String message) {

            }

            @Override
            public void onMessage(String message, String op) {
                try {
                    if (op.equalsIgnoreCase("isTACEnabled")) {
                        Log.i("result2", "" + message);
                        // Only the text "1" (case-insensitive) enables TAC. Anything else, such as
                        // "0" or an empty body, skips straight to PIN creation with the task
                        // cleared.
                        if (message.equalsIgnoreCase("1")) {
                            SessionStore.data.put("from", "register");
                            replaceFragment(new RegisterTacFragment(), true);
                        } else {
                            SessionStore.data.put("from", "register");
                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), PinCreateActivity.class), false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new ApiRequests(statusCallback, new HashMap<>(), getResources().getString(R.string.api_isTAC_enabled), "isTACEnabled", Request.Priority.IMMEDIATE);
    }

    /**
     * Runs four independent checks on the trimmed text, and each failing check overwrites the
     * field error, so the message shown is from the last check that failed. For example, "" trips
     * the empty and length checks and ends with the invalid-number message, while "0123456789"
     * passes the length check but fails on the leading zero. Returns false if reading the field
     * throws.
     */
    public final boolean validateMobileNumber() {
        boolean cancel = false;
        try {
            if (mobileNumberInput.getText().toString().trim().isEmpty()) {
                mobileNumberInput.setError(getString(R.string.error_enter_mobile_no));
                cancel = true;
            }
            if (mobileNumberInput.getText().toString().trim().length() < 10) {
                mobileNumberInput.setError(getString(R.string.error_invalid_mobile_no));
                cancel = true;
            }
            if (mobileNumberInput.getText().toString().trim().startsWith("0")) {
                mobileNumberInput.setError(getString(R.string.error_enter_country_code));
                cancel = true;
            }
            // The digits-only check is skipped for empty text, which the first check already
            // rejects.
            if (!mobileNumberInput.getText().toString().trim().isEmpty() && !matchesPattern(mobileNumberInput, "^[0-9]+$")) {
                mobileNumberInput.setError(getString(R.string.error_invalid_mobile_no));
                cancel = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return !cancel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_register_step2, container, false);
        bindViews(view);
        return view;
    }
}
