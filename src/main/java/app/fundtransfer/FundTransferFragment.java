/*
 * Collects an amount and a reference for a transfer to the account number stored in SessionStore
 * under "acc_no", writes destBankAcc, amount and reference back to SessionStore, and opens
 * FundTransferConfirmFragment. The recipient field is read-only; the reference comes from a
 * SelectionDialog list, and its choice is copied into the field when the dialog is dismissed. A
 * TextWatcher reformats the amount on every keystroke as a two-decimal value and caps it at 10000.
 * When "from" equals FundTransferQuickash or "bank_id" is 9000, the reference is fixed and the
 * service-charge line is hidden; in the first case a preset account and amount may also be locked
 * in.
 */
package app.fundtransfer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import app.ui.SelectionDialog;
import app.accountselection.AppFragment;
import app.session.SessionStore;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

public class FundTransferFragment extends AppFragment {

    public TextInputEditText recipientAccountInput, referenceInput, amountInput;
    public String recipientAccountNo, referenceText, amountText;
    public Button transferNextButton;
    public TextView serviceChargeView;
    /**
     * Created once per view and reused on every show; the dismiss listener reads its selected
     * value.
     */
    public Dialog referenceDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fund_transfer_casa, container, false);
        initViews(v);
        return v;
    }

    public final void initViews(View v) {

        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_casa_transfer));
        recipientAccountInput = v.findViewById(R.id.edt_recipient_account);
        referenceInput = v.findViewById(R.id.edt_receipent_ref);
        amountInput = v.findViewById(R.id.edt_amount);
        transferNextButton = v.findViewById(R.id.btn_transfer_next);
        serviceChargeView = v.findViewById(R.id.tv_service_charge_casa);

        recipientAccountInput.setText(SessionStore.data.get("acc_no"));
        recipientAccountInput.setEnabled(false);
        amountInput.addTextChangedListener(amountWatcher);
        transferNextButton.setOnClickListener(transferClickListener);
        referenceInput.setOnFocusChangeListener(referenceFocusListener);
        referenceInput.setOnClickListener(transferClickListener);
        referenceDialog = new SelectionDialog(getActivity());
        referenceDialog.setOnDismissListener(this::onReferenceDialogDismissed);


        // A switch on a null String throws NullPointerException, so "from" must be set in
        // SessionStore before this view is built.
        switch (SessionStore.data.get("from")) {
            case "FundTransferQuickash":
                if (SessionStore.data.get("thirdparty_bankacc") != null && SessionStore.data.get("thirdparty_amount")!= null) {
                    recipientAccountInput.setText(SessionStore.data.get("thirdparty_bankacc"));

                    // Example: "50" becomes "50.00", and a value that already contains a dot is
                    // kept as it is.
                    String text = SessionStore.data.get("thirdparty_amount").contains(".")? SessionStore.data.get("thirdparty_amount"):SessionStore.data.get("thirdparty_amount")
                            .concat(".00");

                    amountInput.setText(text);
                    amountInput.setEnabled(false);
                }
                serviceChargeView.setVisibility(View.GONE);
                referenceInput.setEnabled(false);
                referenceInput.setClickable(false);
                referenceInput.setText("Investment in QuicKash P2P Lending");
                break;
        }

        if (SessionStore.data.get("bank_id") != null && SessionStore.data.get("bank_id").equals("9000")) {

            serviceChargeView.setVisibility(View.GONE);
            referenceInput.setEnabled(false);
            referenceInput.setClickable(false);
            referenceInput.setText("Investment in QuicKash P2P Lending");
            ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_quickash_transfer));

        }

    }

    private void onReferenceDialogDismissed(DialogInterface dialog) {
        // An empty selected value leaves the current reference unchanged.
        if (!((SelectionDialog) referenceDialog).getSelectedValue().isEmpty()) {
            referenceInput.setText(((SelectionDialog) referenceDialog).getSelectedValue());
        }
    }

    public View.OnClickListener transferClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.edt_receipent_ref:
                    ((BaseActivity) getActivity()).hideKeyboard();
                    ((SelectionDialog) referenceDialog).setReasons(Arrays.asList(getResources().getStringArray(R.array.purpose)));
                    referenceDialog.show();
                    break;

                case R.id.btn_transfer_next:

                    if (isFormValid()) {

                        SessionStore.data.put("destBankAcc", recipientAccountInput.getText().toString().trim());
                        SessionStore.data.put("amount", amountInput.getText().toString().trim());
                        SessionStore.data.put("reference", referenceInput.getText().toString().trim());

                        // "from" becomes FundTransferQuickash when bank_id is 9000 or pendingPid
                        // equals the quickash_PID resource; it becomes FundTransferBank when
                        // pendingPid is null and the bank is another one; when pendingPid is set
                        // but does not match, "from" keeps its previous value.
                        if (SessionStore.pendingPid != null || "9000".equals(SessionStore.data.get("bank_id"))) {
                            // bank_id is tested first, so pendingPid is not dereferenced when it
                            // is null and bank_id is 9000.
                            if ("9000".equals(SessionStore.data.get("bank_id")) || SessionStore.pendingPid.equalsIgnoreCase(getResources().getString(R.string.quickash_PID))) {
                                SessionStore.data.put("from", "FundTransferQuickash");
                            }
                        } else {
                            SessionStore.data.put("from", "FundTransferBank");
                        }

                        ((BaseActivity) getActivity()).hideKeyboard();
                        openFragment(new FundTransferConfirmFragment(), "FundTransfer");
                    }
                    break;
            }
        }
    };

    /**
     * Opens the reference list as soon as the field gains focus, because the first tap on a
     * focusable field gives it focus rather than a click; the click listener covers later taps.
     */
    public View.OnFocusChangeListener referenceFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.edt_receipent_ref:

                    if (hasFocus) {
                        ((BaseActivity) getActivity()).hideKeyboard();
                        ((SelectionDialog) referenceDialog).setReasons(Arrays.asList(getResources().getStringArray(R.array.purpose)));
                        referenceDialog.show();
                    }
                    break;

            }
        }
    };

    /**
     * Treats the typed digits as cents: separators are removed, the number is divided by 100 and
     * formatted with two decimals using US symbols. Example: typing 1, 2, 5 shows "0.01", then
     * "0.12" (from "0.012"), then "1.25". The watcher detaches itself while setting the text so
     * that its own setText does not call it again.
     */
    public TextWatcher amountWatcher = new TextWatcher() {
        // Last text this watcher wrote; a change that equals it is ignored.
        public String lastAmountText = "";

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (!s.toString().equals(lastAmountText)) {
                amountInput.removeTextChangedListener(this);

                String cleanString = s.toString().replaceAll("[,.]", "");

                // Up to seven digits (at most 99999.99) are reformatted; longer input is left as
                // it is and only the cursor moves to the end.
                if (cleanString.length() < 8) {

                    NumberFormat numberFormatter = new DecimalFormat("####0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    double parsed = 0;
                    // Text that cannot be parsed, such as an empty string after deleting
                    // everything, leaves parsed at 0, so the field shows "0.00".
                    try {
                        parsed = Double.parseDouble(cleanString);
                    } catch (Exception e) {
                    }

                    // (long) Math.pow(10, 2) is 100, which turns the digit count into cents.
                    parsed = parsed / (long) Math.pow(10, 2);

                    String formatted = numberFormatter.format(parsed);

                    lastAmountText = formatted;

                    amountInput.setText(formatted.toString());
                    amountInput.setSelection(formatted.length());
                } else {
                    amountInput.setSelection(amountInput.getText().toString().length());
                }


                amountInput.addTextChangedListener(this);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().isEmpty()) {
                return;
            }
            // Runs after onTextChanged has reattached the watcher, so it sees the formatted text.
            // Example: "10000.01" shows the dialog and resets the field to "10000.00", which the
            // watcher then formats unchanged.
            double amountValue = Double.parseDouble(s.toString());

            if (amountValue > 10000) {
                showInfoDialog("", "Amount cannot be more than 10,000.");
                amountInput.setText("10000.00");
            }
        }
    };

    /**
     * Sets an error on every empty field instead of stopping at the first, and returns true only
     * when none was set. The minimum check parses the amount, so an empty or non-numeric amount
     * throws, and the catch returns false; the 10000 upper limit is enforced by the watcher, not
     * here.
     */
    public final boolean isFormValid() {

        boolean errorFound = false;

        try {
            recipientAccountNo = recipientAccountInput.getText().toString();
            amountText = amountInput.getText().toString().trim();
            referenceText = referenceInput.getText().toString().trim();

            if (recipientAccountNo.isEmpty()) {
                recipientAccountInput.setError("Please Enter Recipient Account Number");
                errorFound = true;
            }

            if (amountText.isEmpty()) {
                amountInput.setError("Please Enter Amount to Transfer");
                errorFound = true;
            }

            if (referenceText.isEmpty()) {
                referenceInput.setError("Please Select Reference");
                errorFound = true;
            }

            // Example: "1.99" fails with an error, and "2.00" passes.
            if (Double.parseDouble(amountText) < 2.00) {
                amountInput.setError("Amount Less Than RM 2.00");
                errorFound = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (errorFound) {
            return false;
        } else {
            return true;
        }

    }

}
