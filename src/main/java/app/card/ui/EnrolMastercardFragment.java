/*
 * Collects a prepaid card's last four digits, its secure code and an agreement tick, checks they
 * are present, and sends the two values to the server. A click on the next button runs
 * validateInputs, which also stores the trimmed values, and only then sendEnrolRequest, which
 * reads them. A reply of 2 or 3 marks both fields as wrong; any other reply stores both values in
 * SessionStore.SessionData and starts PinCreateActivity through
 * BaseActivity.startActivityClearTask.
 */
package app.card.ui;

import android.text.InputType;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.android.volley.Request;

import com.google.android.material.textfield.TextInputEditText;

import app.accountselection.AppFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.session.SessionStore;

import java.util.HashMap;

import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.PinCreateActivity;

public class EnrolMastercardFragment extends AppFragment {

    // views
    private TextInputEditText cardTypeInput;
    private TextInputEditText last4Input;
    private TextInputEditText secureCodeInput;
    private CheckBox agreementCheck;
    private Button nextButton;

    // data
    private String last4Digits;
    private String secureCode;

    public EnrolMastercardFragment() {
        // Required empty public constructor
    }

    private void bindViews(View v) {
        ((BaseActivity) getActivity()).setToolbarTitle(getString(mpay.apps.mpaywallet.R.string.title_enrol_card));

        cardTypeInput = v.findViewById(mpay.apps.mpaywallet.R.id.edt_cardType);
        last4Input = v.findViewById(mpay.apps.mpaywallet.R.id.edt_last4digit);
        secureCodeInput = v.findViewById(mpay.apps.mpaywallet.R.id.edt_secure_code);
        agreementCheck = v.findViewById(mpay.apps.mpaywallet.R.id.cb_agreement);
        nextButton = v.findViewById(mpay.apps.mpaywallet.R.id.btn_enrol_next);

        // The card type field shows fixed text; TYPE_NULL and the focus listener, which hides the
        // keyboard, keep it from being edited.
        cardTypeInput.setInputType(InputType.TYPE_NULL);
        cardTypeInput.setText(getString(mpay.apps.mpaywallet.R.string.mpay_mastercard_prepaid));
        cardTypeInput.setOnFocusChangeListener(cardTypeFocusListener);
        nextButton.setOnClickListener(nextClickListener);
        agreementCheck.setOnClickListener(nextClickListener);
        agreementCheck.requestFocus();
        agreementCheck.setOnCheckedChangeListener(agreementListener);
    }

    /**
     * Clears the agreement error as soon as the box is ticked; unticking leaves any error state
     * unchanged.
     */
    private final CompoundButton.OnCheckedChangeListener agreementListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (agreementCheck.isChecked() == true) {
                agreementCheck.setError(null);
            }
        }
    };

    private final View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case mpay.apps.mpaywallet.R.id.btn_enrol_next:
                    if (checkInputValid(EnrolMastercardFragment.this))
                        submitEnrol(EnrolMastercardFragment.this);
                    break;
            }
        }
    };

    private final View.OnFocusChangeListener cardTypeFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case mpay.apps.mpaywallet.R.id.edt_cardType:
                    if (hasFocus == true) {
                        ((BaseActivity) getActivity()).hideKeyboard();
                    }
                    break;
            }
        }
    };


    /**
     * Static entry points that call the instance methods on the fragment they are given.
     */
    public static boolean checkInputValid(EnrolMastercardFragment fragment) {
        return fragment.validateInputs();
    }

    public static void submitEnrol(EnrolMastercardFragment fragment) {
        fragment.sendEnrolRequest();
    }

    /**
     * Every field is checked and marked rather than stopping at the first gap, so all missing
     * inputs show errors at once. Only emptiness is tested, not length or digits.
     */
    private boolean validateInputs() {
        boolean valid = true;

        try {
            last4Digits = last4Input.getText().toString().trim();
            secureCode = secureCodeInput.getText().toString().trim();

            if (last4Digits.isEmpty()) {
                last4Input.setError("Please Enter Card Last 4 Digit");
                valid = false;
            }

            if (secureCode.isEmpty()) {
                secureCodeInput.setError("Please Enter Secure Code");
                valid = false;
            }

            if (agreementCheck.isChecked() == false) {
                agreementCheck.setError("Please Tick Agreement To Opt In");
                valid = false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return valid;
    }

    private void sendEnrolRequest() {

        HashMap<String, String> body_map = new HashMap<>();
        body_map.put("card_no_last4", last4Digits);
        body_map.put("serial_no", secureCode);

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(final String status, final int code, String message) {
                Log.i("responseCode", "" + code);

                if (code == 401) {
                    Toast.makeText(getActivity(), "Check Nimbus Mastercard Failed.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onMessage(String message, String tag) {
                try {
                    // Replies are compared after trimming, so " 3 " counts as 3 and rejects the
                    // input; any other body is taken as acceptance.
                    if (message.toString().trim().equals("2") || message.toString().trim().equals("3")) {
                        last4Input.setError("Invalid Card Last 4 Digit");
                        secureCodeInput.setError("Invalid Secure Code");
                    } else {
                        last4Input.setError(null);
                        secureCodeInput.setError(null);
                        // The checked values go into the session before PinCreateActivity starts.
                        SessionStore.SessionData.put("card_no_last4", last4Digits);
                        SessionStore.SessionData.put("serial_no", secureCode);

                        ((BaseActivity) getActivity()).startActivityClearTask(
                                new Intent(getActivity(), PinCreateActivity.class), false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }, body_map, getResources().getString(mpay.apps.mpaywallet.R.string.api_check_master_card), "Check Mastercard", Request.Priority.NORMAL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(mpay.apps.mpaywallet.R.layout.fragment_enrol_mpaymcard, container, false);
        bindViews(v);

        return v;
    }
}
