/*
 * Fills a transfer form from the scanned QR message in SessionStore.data and gates progress to the
 * confirm screen. onCreateView binds views and listeners first, then parses the message. A "0001"
 * message masks the account and validates it through an API call; a "0002" message takes its third
 * part as the recipient directly. Both paths set the shared recipientValid flag, which
 * validateInput checks when Next is pressed. On success, the click handler copies the entries into
 * SessionStore.data before opening the confirm fragment.
 */
package app.qr;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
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

import com.android.volley.Request;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.AppFragment;
import app.fundtransfer.FundTransferConfirmFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.session.SessionStore;
import app.ui.SelectionDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;

import org.json.JSONObject;

public class QrTransferFragment extends AppFragment {

    public EditText recipientField, referenceField, amountField, remarkField;
    public String recipientAccount, reference, amount, remark;
    public String recipientType, recipientName;
    public TextView cardNameView, cardNumberView, cardBalanceView, cardTypeView;
    public ImageView brandLogo;
    public Button transferNextButton, doneButton;
    public Dialog purposeDialog;

    /**
     * Stays false until applyQrMessage accepts a "0002" message or the validation response
     * arrives; validateInput refuses to continue while it is false.
     */
    public boolean recipientValid;
    /**
     * Shared by the Next button, the recipient and reference fields and the account list layout,
     * and dispatched on the clicked view's id.
     */
    public View.OnClickListener clickListener = view -> {
        switch (view.getId()) {
            case R.id.btn_done:
                // Done is swapped back to Next only while the recipient field can still take
                // focus.
                if (recipientField.isFocusable()) {
                    transferNextButton.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.GONE);
                }
                break;

            case R.id.btn_transfer_next:
                // amount, reference and remark are the fields validateInput has just filled, so
                // the values stored are the ones that passed this same check; destAcc is read
                // again from the field and trimmed.
                if (validateInput()) {
                    SessionStore.data.put("destAcc", recipientField.getText().toString().trim());
                    SessionStore.data.put("recipientType", recipientType);
                    SessionStore.data.put("amount", amount);
                    SessionStore.data.put("reference", reference);
                    SessionStore.data.put("recipient_name", recipientName);
                    SessionStore.data.put("remark", remark);
                    openFragment(new FundTransferConfirmFragment(), "FundTransfer");
                }
                break;

            // The reference is never typed: the click hides the keyboard and lists
            // R.array.purpose, and onPurposeDismissed copies the pick back.
            case R.id.edt_receipent_ref:
                ((BaseActivity) getActivity()).hideKeyboard();
                ((SelectionDialog) purposeDialog).setReasons(Arrays.asList(getResources().getStringArray(R.array.purpose)));
                purposeDialog.show();
                break;

            case R.id.edt_recipient_account:
                // The Done button appears here only when the flow came from own-account transfer.
                if (SessionStore.data.get("from").equals("FundTransferOwn")) {
                    ((BaseActivity) getActivity()).hideKeyboard();
                    doneButton.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.account_list_layout:
                // "from" is set before leaving so that account selection knows which flow opened
                // it.
                SessionStore.data.put("from", "ScanQRTransfer"); replaceFragment(new AccountSelectionFragment(), false);
                break;
        }
    };


    /**
     * Mirrors the click handler: gaining focus on the reference field opens the purpose list, and
     * losing it dismisses the list.
     */
    public View.OnFocusChangeListener focusListener = (view, b) -> {
        switch (view.getId()) {
            case R.id.edt_receipent_ref:
                if (b) {
                    ((BaseActivity) getActivity()).hideKeyboard();
                    ((SelectionDialog) purposeDialog).setReasons(Arrays.asList(getResources().getStringArray(R.array.purpose)));
                    purposeDialog.show();
                } else {
                    purposeDialog.dismiss();
                }
                break;

            case R.id.edt_recipient_account:
                switch (SessionStore.data.get("from")) {
                    case "ScanQRTransfer":
                    case "ScanQuickRemit":
                        // In both scan flows, the recipient hint is cleared once the field loses
                        // focus.
                        if (!b) {//focus lost
                            recipientField.setHint(null);
                        }
                        break;
                }
                break;
        }

    };

    /**
     * The selection is copied only when non-empty, so closing the list without a pick keeps the
     * earlier reference.
     */
    private void onPurposeDismissed(DialogInterface dialog) {
        if (!((SelectionDialog) purposeDialog).getSelectedValue().isEmpty())
            referenceField.setText(((SelectionDialog) purposeDialog).getSelectedValue());
    }

    // Reformats the typed digits as an amount with two decimal places
    public TextWatcher amountWatcher = new TextWatcher() {

        // Holds the text this watcher last wrote, so text that already equals it is not
        // reformatted.
        String lastText = "";

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence ss, int start, int before, int count) {
            if (!ss.toString().equals(lastText)) {

                // Detached while setText runs so that the watcher's own change does not re-enter
                // it; it is attached again below.
                amountField.removeTextChangedListener(this);

                // Separators are stripped and the digits are read as cents. Typing 5 into "0.00"
                // gives "0.005", then "0005", then 5/100, which shows "0.05". A following 6 gives
                // "0056", which shows "0.56".
                String sent = ss.toString().replaceAll("[,.]", "");
                // Only up to seven digits are reformatted, which caps the amount at 99999.99; from
                // eight digits on, the text stays as it is and only the cursor moves.
                if (sent.length() < 8) {
                    // US symbols keep the decimal point a dot, which Double.parseDouble here and
                    // in validateInput needs.
                    DecimalFormat amountFormat = new DecimalFormat("####0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    double val = 0.0;
                    try {
                        // Text with no digits left fails to parse, so val stays 0 and the field
                        // shows "0.00".
                        val = (Double.parseDouble(sent)) / (long) Math.pow(10, 2);
                    } catch (Exception e) {
                    }
                    lastText = amountFormat.format(val).toString();
                    amountField.setText(lastText);

                    amountField.setSelection(lastText.length());
                } else {
                    amountField.setSelection(amountField.getText().toString().length());
                }

                amountField.addTextChangedListener(this);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Non-empty text that differs from the last formatted value and exceeds 10,000
            // triggers a message and is reset to "10000.00".
            if (!editable.toString().equals(lastText) && !editable.toString().isEmpty()) {
                double inputVal = Double.parseDouble(editable.toString());
                if (inputVal > 10000.0) {
                    showInfoDialog("", "Amount cannot be more than 10,000.");
                    amountField.setText("10000.00");
                }
            }

        }
    };

    /**
     * Sends the whole QR message as account_number, with fixed recipient_type "4" and
     * sender_acc_type "1", under the tag "ValidateAccNo_Pay". The answer comes back through
     * onMessage.
     */
    public final void fetchRecipientDetails() {

        HashMap<String, String> params = new HashMap<>();
        params.put("account_number",SessionStore.data.get("QRMESSAGE"));
        params.put("recipient_type","4");
        params.put("sender_acc_type","1");
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String success, int code, String msg) {
                Log.i("responseCode","" + code);
                // Only a 401 code is shown to the user; other codes are just logged.
                if(code==401){
                    Toast.makeText(getActivity(),"Get Account Details Failed.",Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onMessage(String msg, String type) {
                // Messages are filtered by the tag given to the request.
                if (type.equalsIgnoreCase("ValidateAccNo_Pay")) {
                    try {
                        JSONObject responseObj = new JSONObject(msg);
                        // Only user_exist equal to "0" marks the recipient invalid. A missing key
                        // or any other value counts as valid, clearing the field's error and
                        // focus. The name is stored either way, and a parse failure marks the
                        // recipient invalid.
                        if(responseObj.has("user_exist") && responseObj.optString("user_exist").equalsIgnoreCase("0")){
                            //account does not exist
                            recipientValid = false;
                        }else{
                            recipientField.setError(null);
                            recipientField.clearFocus();
                            recipientValid = true;
                        }
                        recipientName = responseObj.optString("name");
                    } catch (Exception e) {
                        e.printStackTrace();
                        recipientValid = false;
                    }
                }
            }
        }, params, getResources().getString(R.string.api_validate_acc_no_pay), "ValidateAccNo_Pay", Request.Priority.NORMAL);

    }

    /**
     * Copies the four fields into the shared strings that the Next handler stores. Each failing
     * check sets its field's error and cancel, so every problem shows at once. Any exception
     * returns false: an empty amount gets its error, and then parseDouble("") throws.
     */
    public final boolean validateInput() {
        try {
            recipientAccount = recipientField.getText().toString();
            amount = amountField.getText().toString().trim();
            reference = referenceField.getText().toString().trim();
            remark = remarkField.getText().toString().trim();

            boolean cancel = false;

            if (recipientAccount.isEmpty()) {
                recipientField.setError(getString(R.string.error_enter_recipient_account));
                cancel = true;
            }

            if (amount.isEmpty()) {
                amountField.setError(getString(R.string.error_enter_amount));
                cancel = true;
            }


            if (reference.isEmpty()) {
                referenceField.setError(getString(R.string.error_enter_reference));
                cancel = true;
            }
            // Zero and negative amounts are rejected.
            if (Double.parseDouble(amount)<=0){
                amountField.setError(getString(R.string.error_amount_cannot_zero));
                cancel = true;
            }
            // An amount at or over 10,000 is replaced by the maximum text; one over 10,000 also
            // blocks the transfer.
            if (Double.parseDouble(amount)>=10000.0) {
                amountField.setText(getString(R.string.txt_max_transfer));
                // For example, "10000.00" has its text replaced but still passes, while "10000.01"
                // also shows the dialog and fails.
                if (Double.parseDouble(amount) > 10000.0) {
                    showInfoDialog("", "Amount cannot be more than 10,000.");
                    cancel = true;
                }
            }
            // A recipient that is not yet or not validly confirmed blocks the transfer even when
            // every field is filled.
            if(!recipientValid){
                cancel = true;
            }
            return !cancel;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_qrtransfer, container, false);
        // Must run before applyQrMessage, which writes into recipientField and may start the
        // validation that uses it.
        bindViews(v);
        applyQrMessage();
        return v;
    }

    public final void applyQrMessage() {
        // The message is expected as "type;account[;recipient]". For example,
        // "0001;12345678901234" yields accountNo "123456" and the last four digits "1234", which
        // display as "123456xxxxxx1234".
        String qrMessage[] = SessionStore.data.get("QRMESSAGE").split(";");
        // A message with fewer than two parts, a second part shorter than six characters, or a
        // "0002" message without a third part sends the user home with the task cleared, and
        // nothing else is filled.
        if (qrMessage.length < 2 || qrMessage[1].length() < 6
                || ("0002".equals(qrMessage[0]) && qrMessage.length < 3)) {
            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
            return;
        }
        String qrType = qrMessage[0];
        String accountNo = qrMessage[1].substring(0, 6);
        String accountNoTill4 = qrMessage[1].substring(qrMessage[1].length() - 4);
        switch (qrType) {
            case "0001":
                //show the masked recipient account and validate it
                recipientField.setText(accountNo + "xxxxxx" + accountNoTill4);
                fetchRecipientDetails();
                break;
            // For quick remit, the whole message becomes company_token, the third part becomes the
            // recipient, and the recipient counts as valid without an API call.
            case "0002":
                SessionStore.data.put("from", "ScanQuickRemit");
                SessionStore.data.put("company_token", SessionStore.data.get("QRMESSAGE"));
                recipientField.setText(qrMessage[2]);
                recipientValid = true;
                break;

            // Any other type also returns to home.
            default:
                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                break;
        }

    }

    public void bindViews(View each) {
        recipientField = each.findViewById(R.id.edt_recipient_account);
        referenceField = each.findViewById(R.id.edt_receipent_ref);
        amountField = each.findViewById(R.id.edt_amount);
        remarkField = each.findViewById(R.id.edt_remark);
        brandLogo = each.findViewById(R.id.card_brand_logo_ft);

        transferNextButton = each.findViewById(R.id.btn_transfer_next);
        transferNextButton.setOnClickListener(clickListener);
        recipientField.setOnFocusChangeListener(focusListener);
        recipientField.setOnClickListener(clickListener);
        amountField.addTextChangedListener(amountWatcher);
        // TYPE_NULL keeps the soft keyboard from editing the recipient, so its value comes only
        // from the QR message.
        recipientField.setInputType(InputType.TYPE_NULL);
        // The default recipient type is what the Next handler stores as recipientType.
        recipientType = "0";

        cardNameView = each.findViewById(R.id.card_name_ft);
        cardNameView.setText(SessionStore.data.get("accountType"));
        cardNumberView = each.findViewById(R.id.card_no_ft);
        // The account number is displayed in groups of four.
        cardNumberView.setText(formatMask(SessionStore.data.get("accountNo"), "#### #### #### ####"));
        cardBalanceView = each.findViewById(R.id.card_balance_ft);
        cardBalanceView.setText(SessionStore.data.get("sender_balance"));

        referenceField.setOnClickListener(clickListener);
        referenceField.setOnFocusChangeListener(focusListener);
        // The dialog is created in each bindViews call, and its dismiss listener routes the chosen
        // purpose into the reference field.
        purposeDialog = new SelectionDialog(getActivity());
        purposeDialog.setOnDismissListener(dialog -> onPurposeDismissed(dialog));
        setCardImage(brandLogo, cardTypeView, cardBalanceView);
        each.findViewById(R.id.account_list_layout).setOnClickListener(clickListener);

    }
}
