/*
 * Builds the screen that requests a payment from a recipient, who is identified by an account or
 * mobile number typed in or taken from a contact pick. Two server lookups, validateAccountNumber
 * and fetchPayerDetails, fill the payer name and set accountNameFound, which validateForm
 * requires. The proceedPending flag is shared with the asynchronous fetchPayerDetails callback:
 * only the Next button sets it, and only then does a successful lookup also run validateForm, copy
 * the form into SessionStore and open RequestConfirmFragment. A TextWatcher keeps the amount field
 * formatted as cents with two decimals and capped at 10000.
 */
package app.payment.request;

import android.text.InputType;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.Request;

import app.api.ApiRequests;
import app.accountselection.AccountSelectionFragment;
import app.accountselection.AppFragment;
import app.ui.SelectionDialog;
import app.session.SessionStore;
import app.auth.StatusCallback;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

import org.json.JSONObject;

public class RequestPaymentFragment extends AppFragment {

    public EditText recipientAccountField;
    public EditText payerNameField;
    public EditText referenceField;
    public EditText amountField;
    public EditText remarkField;
    public Button nextButton;
    public ImageView brandLogo;
    public TextView cardNameText;
    public TextView cardNumberText;
    public TextView balanceText;
    public TextView cardLabelText;
    public ConstraintLayout accountListLayout;
    public Dialog purposeDialog;
    /**
     * Set true by a lookup callback that parses its response, and false when parsing throws or
     * fetchPayerDetails gets a status other than "00"; validateForm fails while it is false.
     */
    public boolean accountNameFound;
    /**
     * True only after a Next click. A focus-loss lookup and a contact pick clear it, so their
     * lookups only fill the name and never navigate.
     */
    public boolean proceedPending;
    public String recipientName;

    /**
     * These four values are snapshotted by validateForm and copied into SessionStore before
     * navigating.
     */
    public String destAccount;
    public String amount;
    public String reference;
    public String remark;

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_transfer_next:
                    // The flag must be set before the request starts, because the callback reads
                    // it when the response arrives.
                    proceedPending = true;
                    fetchPayerDetails();
                    break;
                // The reference field cannot be typed into, so it is filled from the purpose
                // dialog. Handling the click covers a field that already has focus, where the
                // focus listener would not fire again.
                case R.id.edt_receipent_ref:
                    ((BaseActivity) getActivity()).hideKeyboard();
                    ((SelectionDialog) purposeDialog).setReasons(Arrays.asList(getResources().getStringArray(R.array.purpose)));
                    purposeDialog.show();
                    break;
                case R.id.imgbtn_contact:
                    pickContact();
                    break;
                case R.id.account_list_layout2:
                    replaceFragment(new AccountSelectionFragment(), false);
                    break;
            }
        }
    };

    public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            switch (view.getId()) {
                case R.id.edt_receipient_account:
                    EditText editText = (EditText) view;
                    if (!hasFocus) {
                        editText.setHint(null);
                        // A lookup runs only when the field is left non-empty. It clears
                        // proceedPending, so the result just fills the name.
                        if (!recipientAccountField.getText().toString().isEmpty()) {
                            proceedPending = false;
                            validateAccountNumber();
                        }

                    } else {
                        // The hint is shown only while the field has focus and is removed again on
                        // blur.
                        editText.setHint(getString(R.string.hint_mobile_no));
                        ((BaseActivity) getActivity()).showKeyboard();
                    }
                    break;
                case R.id.edt_receipent_ref:
                    if (hasFocus) {
                        ((BaseActivity) getActivity()).hideKeyboard();
                        // Moving to the reference field re-runs the account lookup with whatever
                        // account text is present.
                        validateAccountNumber();
                        ((SelectionDialog) purposeDialog).setReasons(Arrays.asList(getResources().getStringArray(R.array.purpose)));
                        purposeDialog.show();
                    }
                    break;
            }
        }
    };

    // Treats the typed digits as cents and reformats them with two decimals.
    public TextWatcher amountWatcher = new TextWatcher() {

        // Holds the last text this watcher wrote. It lets both callbacks ignore the change the
        // watcher caused itself.
        public String lastText = "";

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().equals(lastText))
                return;

            // The listener is detached while setText runs, so the reformat does not re-enter this
            // method; it is attached again at the end.
            amountField.removeTextChangedListener(this);
            // Separators are stripped and all digits are read as cents. For example, "12.34"
            // followed by a typed "5" gives "12.345", then "12345", which becomes 123.45 and is
            // shown as "123.45".
            String str = s.toString().replaceAll("[,.]", "");

            // Up to seven digits (at most 99999.99) are reformatted. With eight or more, the text
            // is left as typed and only the caret moves to the end.
            if (str.length() < 8) {
                DecimalFormat formatter = new DecimalFormat("####0.00", DecimalFormatSymbols.getInstance(Locale.US));
                double value = 0;
                try {
                    // If parsing fails, value stays 0. For example, deleting every digit leaves
                    // "", parseDouble throws, and the field shows "0.00".
                    value = Double.parseDouble(str) / (long) Math.pow(10, 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Locale.US symbols keep '.' as the decimal mark on any device locale, so
                // Double.parseDouble can read the text back.
                lastText = formatter.format(value);

                amountField.setText(lastText);
                amountField.setSelection(lastText.length());
            } else {
                amountField.setSelection(amountField.getText().toString().length());
            }
            amountField.addTextChangedListener(this);
        }

        // The cap check runs only on text that differs from lastText and parses as a number.
        // Writing "10000.00" re-enters onTextChanged, which strips it to "1000000", seven digits,
        // and formats it back to "10000.00".
        public void afterTextChanged(Editable s) {

            if (s.toString().equals(lastText))
                return;
            double value;
            try {
                value = Double.parseDouble(s.toString());
            } catch (NumberFormatException e) {
                return;
            }
            if (value > 10000)
            {
                showInfoDialog("", "Amount cannot be more than 10,000.");
                amountField.setText("10000.00");
            }
        }

    };

    /**
     * Must run before any listener fires, because every listener reads the fields assigned here.
     */
    public void bindViews(View rootView) {
        payerNameField = rootView.findViewById(R.id.edt_payer_name_sr);
        recipientAccountField = rootView.findViewById(R.id.edt_receipient_account);
        recipientAccountField.requestFocus();
        referenceField = rootView.findViewById(R.id.edt_receipent_ref);
        amountField = rootView.findViewById(R.id.edt_amount);
        remarkField = rootView.findViewById(R.id.edt_remark);
        nextButton = rootView.findViewById(R.id.btn_transfer_next);
        nextButton.setOnClickListener(clickListener);

        cardNameText = rootView.findViewById(R.id.card_name_ft);
        // Card name, masked number and balance come from SessionStore keys that this class reads
        // but never writes.
        cardNameText.setText(SessionStore.values.get("accountType"));
        cardNumberText = rootView.findViewById(R.id.card_no_ft);
        cardNumberText.setText(formatMask(SessionStore.values.get("accountNo"), "#### #### #### ####"));
        balanceText = rootView.findViewById(R.id.card_balance_ft);
        balanceText.setText(SessionStore.values.get("sender_balance"));
        brandLogo = rootView.findViewById(R.id.card_brand_logo_ft);

        recipientAccountField.setOnFocusChangeListener(focusListener);
        amountField.addTextChangedListener(amountWatcher);
        rootView.findViewById(R.id.imgbtn_contact).setOnClickListener(clickListener);
        // TYPE_NULL suppresses the soft keyboard, so the reference can only be set through the
        // purpose dialog.
        referenceField.setInputType(InputType.TYPE_NULL);
        referenceField.setOnFocusChangeListener(focusListener);
        referenceField.setOnClickListener(clickListener);
        ConstraintLayout mainLayout = rootView.findViewById(R.id.register_layout);
        accountListLayout = rootView.findViewById(R.id.account_list_layout2);
        accountListLayout.setOnClickListener(clickListener);

        purposeDialog = new SelectionDialog(getActivity());
        // The selection is applied when the dialog closes, however it was dismissed.
        purposeDialog.setOnDismissListener(dialog -> fillReferenceFromDialog(dialog));

        setCardImage(brandLogo, cardLabelText, balanceText);

    }

    /**
     * Sends the typed account number with fixed recipient and sender type codes. Only a 401 status
     * produces a message to the user.
     */
    public final void validateAccountNumber() {
        HashMap<String, String> params = new HashMap<>();
        params.put("account_number", recipientAccountField.getText().toString());
        params.put("recipient_type", "1");
        params.put("sender_acc_type", "0");
        new ApiRequests(new StatusCallback() {
            @Override public void onStatusUpdate(String requestTag, int code, String message) {
                Log.i("responseCode", "" + code);
                switch (code) {
                    case 401:
                        Toast.makeText(getActivity(), "Get Account Details Failed.", Toast.LENGTH_LONG).show();
                        break;
                }
            }
            @Override public void onMessage(String responseMsg, String requestTag) {
                try {
                    JSONObject responseJson = new JSONObject(responseMsg);
                    // The response status is not checked here. Any body that parses as JSON marks
                    // the account as found, and optString yields "" when "name" is absent.
                    recipientName = responseJson.optString("name");
                    payerNameField.setText(recipientName);
                    recipientAccountField.setError(null);
                    // Clearing focus here can fire the focus listener for the account field.
                    recipientAccountField.clearFocus();
                    accountNameFound = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    accountNameFound = false;
                }

            }
        }, params, getResources().getString(R.string.api_validate_acc_no), "ValidateAccNo", Request.Priority.NORMAL);
    }

    /**
     * The text is copied only when something was selected and the reference field still has focus,
     * so a dismissal after focus has moved changes nothing.
     */
    private void fillReferenceFromDialog(DialogInterface dialog) {
        if (!((SelectionDialog) purposeDialog).getSelectedValue().isEmpty() && referenceField.isFocused()) {
            referenceField.setText(((SelectionDialog) purposeDialog).getSelectedValue());
        }
    }

    /**
     * Every empty field is flagged before returning, so the user sees all the errors at once. An
     * empty or non-numeric amount makes parseDouble throw, and the catch returns false.
     */
    public final boolean validateForm() {
        try {
            boolean error = false;
            destAccount = recipientAccountField.getText().toString();
            amount = amountField.getText().toString().trim();
            reference = referenceField.getText().toString().trim();
            remark = remarkField.getText().toString().trim();
            if (destAccount.isEmpty()) {
                error = true;
                recipientAccountField.setError("Please Enter Recipient Account Number");
            }
            if (amount.isEmpty()) {
                error = true;
                amountField.setError("Please Enter Amount to Transfer");
            }
            if (reference.isEmpty()) {
                error = true;
                referenceField.setError("Please Enter Reference");
            }


            if (Double.parseDouble(amount) <= 0) {
                error = true;
                amountField.setError("Amount cannot be RM 0.00");
            }
            // A value at or above the cap rewrites the field, and a value above the cap also counts
            // as an error.
            if (Double.parseDouble(amount) >= 10000) {
                // setText passes through amountWatcher; "10000.00" formats back to itself.
                amountField.setText("10000.00");
                if (Double.parseDouble(amount) > 10000) {
                    error = true;
                    amountField.setError("Amount cannot be more than 10,000.");
                }
            }
            // No field error is set here. The form simply fails until a lookup has succeeded.
            if (!accountNameFound) {
                error = true;
            }

            return !error;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_request_payment, container, false);

        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 0 with RESULT_OK is treated as a contact pick; getContactPhoneNumber
            // turns the data into the recipient number.
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    recipientAccountField.setText(getContactPhoneNumber(data));
                    proceedPending = false;
                    // This immediate lookup only fills the name, because proceedPending has just
                    // been cleared.
                    fetchPayerDetails();
                }
        }
    }

    /**
     * Looks up the typed number as payerMobileNo. On status "00" it stores the profile fields in
     * SessionStore and, if Next started the call, validates and navigates.
     */
    public final void fetchPayerDetails() {
        HashMap<String, String> params = new HashMap<>();
        params.put("payerMobileNo", recipientAccountField.getText().toString());
        new ApiRequests(new StatusCallback() {
            @Override public void onStatusUpdate(String requestTag, int code, String message) {
                Log.i("responseCode", "" + code);
                switch (code) {
                    case 401:
                        Toast.makeText(getActivity(), "Get Payer Details Failed.", Toast.LENGTH_LONG).show();
                        break;
                }
            }
            @Override public void onMessage(String responseMsg, String requestTag) {
                try {
                    // Responses with any other tag are ignored.
                    if (requestTag.equalsIgnoreCase("getPayerDetail")) {
                        JSONObject responseJson = new JSONObject(responseMsg);
                        if (responseJson.optString("status").equals("00")) {
                            // Every one of these fields is written, as "" when it is absent from
                            // the response.
                            SessionStore.values.put("receiver_profile_pic", responseJson.optString("receiver_profile_pic"));
                            SessionStore.values.put("payer_profile_pic", responseJson.optString("payer_profile_pic"));
                            SessionStore.values.put("receiver_name", responseJson.optString("receiver_name"));
                            SessionStore.values.put("receiver_mobile_no", responseJson.optString("receiver_mobile_no"));
                            SessionStore.values.put("payer_name", responseJson.optString("payer_name"));
                            SessionStore.values.put("payer_mobile_no", responseJson.optString("payer_mobile_no"));
                            recipientName = responseJson.optString("name");
                            payerNameField.setText(recipientName);
                            recipientAccountField.setError(null);
                            // Focus is kept while proceeding, which avoids the blur-triggered
                            // lookup in the focus listener.
                            if (!proceedPending) recipientAccountField.clearFocus();
                            accountNameFound = true;
                            // accountNameFound is set to true before validateForm runs, so the
                            // check at its end passes for this response. validateForm also
                            // refreshes destAccount, amount, reference and remark, which are read
                            // next.
                            if (proceedPending && validateForm()) {
                                SessionStore.values.put("destAcc", destAccount);
                                SessionStore.values.put("amount", amount);
                                SessionStore.values.put("reference", reference);
                                SessionStore.values.put("recipient_name", recipientName);
                                SessionStore.values.put("remark", remark);
                                ((BaseActivity) getActivity()).hideKeyboard();
                                replaceFragment(new RequestConfirmFragment(), true);
                            }
                        } else {
                            // An empty or missing server message falls back to a fixed text. The
                            // field is focused again so the user can correct it.
                            String message =  responseJson.optString("message").isEmpty() ? "User Does Not Have Valid Account" : responseJson.optString("message");
                            recipientAccountField.setError(message);
                            recipientAccountField.requestFocus();
                            accountNameFound = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    accountNameFound = false;
                }

            }
        }, params, getResources().getString(R.string.api_get_payer_detail), "getPayerDetail", Request.Priority.NORMAL);
    }
}
