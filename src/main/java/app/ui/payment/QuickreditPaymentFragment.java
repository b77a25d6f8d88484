/*
 * Lets the user enter an amount to pay into a Quickredit account and passes it on to the
 * fund-transfer confirmation screen. bindViews prefills the account number from SessionStore, sets
 * accountGroupID to quickredit and sends the account-info request. The amount field's TextWatcher
 * rewrites every keystroke into a two-decimal value and caps it at 10000. Pressing pay checks that
 * the field is not empty, stores the amount in SessionStore and replaces this fragment with
 * FundTransferConfirmFragment.
 */
package app.ui.payment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;

import app.api.ApiRequests;
import app.accountselection.AppFragment;
import app.auth.StatusCallback;
import app.fundtransfer.FundTransferConfirmFragment;
import app.session.SessionStore;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

import org.json.JSONObject;

public class QuickreditPaymentFragment extends AppFragment {

    public EditText accountNoEditText;
    public EditText amountEditText;

    public View.OnClickListener payClickListener = view -> onPayClicked(view);

    /**
     * Only the pay button is handled. The stored amount is the already formatted text, for example
     * "12.34".
     */
    private void onPayClicked(View view) {
        if (view.getId() == R.id.btn_pay) {
            if (validateAmount()) {
                ((BaseActivity) getActivity()).hideKeyboard();
                SessionStore.data.put("amount", amountEditText.getText().toString().trim());
                replaceFragment(new FundTransferConfirmFragment(), true);
            }
        }
    }

    public final void fetchQuickreditAccountInfo() {
        HashMap<String, String> params = new HashMap<>();
        // The account id is taken from SessionStore under qkrd_acc_id.
        params.put("qkrd_acc_id", SessionStore.data.get("qkrd_acc_id"));
        StatusCallback statusCallback = new StatusCallback() {
            @Override
            public void onStatusUpdate(String status, int errorCode, String message) {
                Log.i("responseCode", errorCode + "");
                // Only a 401 status produces a visible toast; every other code is only logged.
                if (errorCode == 401) {
                    Toast.makeText(getActivity(), "Get Quickredit Account Info Failed.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onMessage(String response, String url) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new ApiRequests(statusCallback, params, getResources().getString(R.string.api_quickredit_account_info), "getQkrdAccInfo", Request.Priority.NORMAL);
    }

    public final void bindViews(View view) {
        accountNoEditText = view.findViewById(R.id.edt_quickredit_acc_no);
        amountEditText = view.findViewById(R.id.edt_pay_amount);
        Button payButton = view.findViewById(R.id.btn_pay);

        payButton.setOnClickListener(payClickListener);
        amountEditText.addTextChangedListener(amountTextWatcher);

        if (SessionStore.data.get("accountNo") != null) {
            accountNoEditText.setText(SessionStore.data.get("accountNo"));
        }
        // Written each time the view is built, replacing any earlier group stored under this key.
        SessionStore.data.put("accountGroupID", "quickredit");
        fetchQuickreditAccountInfo();
    }

    /**
     * Treats the input as a count of cents: commas and dots are stripped and the digits divided by
     * 100, so typing 1, 2, 3, 4 shows 0.01, 0.12, 1.23, 12.34.
     */
    public TextWatcher amountTextWatcher = new TextWatcher() {
        // Holds the text this watcher last wrote, so that value is recognised and not formatted a
        // second time.
        public String lastText = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (!charSequence.toString().equals(lastText)) {
                // Detached while rewriting the field so that setText does not re-enter this
                // method.
                amountEditText.removeTextChangedListener(this);
                String cleanString = charSequence.toString().replaceAll("[,.]", "");

                int cents = 2;
                // Reformats only up to seven digits, that is at most 99999.99. Longer input is
                // left as typed and only the cursor moves to the end.
                if (cleanString.length() < 8) {
                    // Locale.US fixes the dot as the decimal separator, which matches what the
                    // stripping regex removes and what Double.parseDouble reads back.
                    NumberFormat formatter = new DecimalFormat("####0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    double doubleValue = 0.0;
                    try {
                        // When the digits don't parse, for instance after everything is deleted,
                        // the value stays 0.0 and the field shows 0.00.
                        doubleValue = Double.parseDouble(cleanString) / (long) Math.pow(10, cents);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String formatted = formatter.format(doubleValue);
                    lastText = formatted;

                    amountEditText.setText(formatted);
                    // Puts the cursor at the end so the next digit shifts into the cents.
                    amountEditText.setSelection(formatted.length());
                } else {
                    amountEditText.setSelection(amountEditText.getText().toString().length());
                }
                amountEditText.addTextChangedListener(this);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Checks the field's current text, including a value that onTextChanged just rewrote.
                double amount = Double.parseDouble(amountEditText.getText().toString());
                // Above the cap, the dialog is shown and the field is reset, so 12345.67 becomes
                // 10000.00.
                if (amount > 10000) {
                    showInfoDialog("", "Amount cannot be more than 10,000.");
                    amountEditText.setText("10000.00");
                }
        }
    };

    /**
     * Only rejects an empty field; the upper limit is enforced by the watcher.
     */
    public final boolean validateAmount() {
        boolean cancel = false;
        try {
            if (amountEditText.getText().toString().trim().isEmpty()) {
                amountEditText.setError("Please Enter Amount.");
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
        View view = inflater.inflate(R.layout.fragment_quickredit_payment, container, false);
        bindViews(view);
        return view;
    }
}
