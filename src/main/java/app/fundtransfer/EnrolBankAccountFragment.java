/*
 * Collects a recipient bank, an account type, an account number and a description for enrolling a
 * bank account, then saves them into the shared SessionStore map and moves on. The bank and
 * account-type fields are read-only text boxes that open NumberPickers when clicked or focused,
 * and the Select button copies the picker's choice into whichever of the two fields has focus.
 * When the session's "from" key equals FundTransferQuickash, the bank is fixed to id 9000 and no
 * list is fetched; otherwise ApiRequests fetches the bank list asynchronously and parseBankList
 * fills the bank picker. The Next button validates the input and then branches: id 9000 starts
 * SecurityPinActivity through startActivityClearTask, and any other bank opens
 * BankStatementFragment.
 */
package app.fundtransfer;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.accountselection.AppFragment;
import app.session.SessionStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnrolBankAccountFragment extends AppFragment {

    /**
     * Raw array from the bank-list response; bankNames and bankIds are derived from it entry by
     * entry.
     */
    public JSONArray bankList;
    /**
     * Parallel to bankIds: index i in both arrays comes from the same bankList entry, and the bank
     * picker's value indexes both.
     */
    public String[] bankNames;
    public String[] bankIds;
    /**
     * On Next, picker index 0 (Savings) is stored as accType "1" and index 1 (Current) as "2".
     */
    public String[] accountTypeNames = {"Savings", "Current"};
    /**
     * The only option offered when the bank id is 9000; Next stores accType "3" for that path.
     */
    public String[] quickashTypeNames = {"QuicKash Account"};
    /**
     * Stays null until a bank is picked or the fixed-bank path sets it; the account-number hint,
     * the picker setup and the Next branch all read it.
     */
    public String selectedBankId;
    public EditText accountTypeInput, recipientBankInput, accountDescInput, accountNoInput;
    public Button nextButton, selectButton;
    public FrameLayout doneFrame;
    public NumberPicker bankPicker, accountTypePicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_enrol_casa_bank, container, false);
        initViews(v);
        return v;
    }

    /**
     * Looks up the views, makes the two picker-backed fields non-typeable and attaches one shared
     * click listener and one shared focus listener. SessionStore must already hold "from", because
     * equalsIgnoreCase is called on its value.
     */
    public final void initViews(View v) {

        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_casa_enrol));
        accountTypeInput = v.findViewById(R.id.edt_bank_account_type);
        recipientBankInput = v.findViewById(R.id.edt_recipient_bank);
        accountDescInput = v.findViewById(R.id.edt_bank_account_description);
        accountNoInput = v.findViewById(R.id.edt_bank_account_no);
        nextButton = v.findViewById(R.id.btn_next);

        selectButton = v.findViewById(R.id.btn_select);
        doneFrame = v.findViewById(R.id.frame_done);
        bankPicker = v.findViewById(R.id.picker_bank_sel);
        accountTypePicker = v.findViewById(R.id.picker_account_type);

        // TYPE_NULL keeps the soft keyboard from editing the field, so its text changes only when
        // code sets it.
        recipientBankInput.setInputType(InputType.TYPE_NULL);
        recipientBankInput.setOnClickListener(clickListener);
        recipientBankInput.setOnFocusChangeListener(focusListener);

        accountTypeInput.setInputType(InputType.TYPE_NULL);
        accountTypeInput.setOnClickListener(clickListener);
        accountTypeInput.setOnFocusChangeListener(focusListener);

        accountNoInput.setOnFocusChangeListener(focusListener);

        selectButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);

        // Fixed-bank path: the bank field is disabled, the type picker is loaded at once, and no
        // bank-list request is made.
        if (SessionStore.data.get("from").equalsIgnoreCase("FundTransferQuickash")) {
            InputFilter[] filterArray = new InputFilter[1];

            recipientBankInput.setEnabled(false);
            selectedBankId = "9000";
            recipientBankInput.setText(getString(R.string.quikash));
            if (selectedBankId.equals("9000")) {
                accountTypeInput.setText("");
                refreshAccountTypePicker();
                accountNoInput.setInputType(InputType.TYPE_CLASS_TEXT);
                // Caps the account number at 16 characters; TYPE_CLASS_TEXT allows letters, which
                // matches the letter-prefixed hint set on focus for this bank.
                filterArray[0] = new InputFilter.LengthFilter(16);
                accountNoInput.setFilters(filterArray);
                accountNoInput.setText("");
                accountDescInput.setText("");
            }
        } else {
            // The list arrives later, so bankNames and bankIds stay null until parseBankList runs,
            // and until then Select leaves the bank field unchanged.
            fetchBankList();
            setupAccountTypePicker();
        }
    }

    /**
     * Reconfigures the type picker for selectedBankId, which must be non-null. For 9000 it shows
     * the single fixed option, writes it into the field and disables the field; otherwise it
     * offers Savings and Current and re-enables the field. A picker index saved earlier in
     * SessionStore is applied last, so returning to this screen restores the earlier choice.
     */
    public final void refreshAccountTypePicker() {
        if (selectedBankId.trim().equalsIgnoreCase("9000")) {
            accountTypePicker.setValue(0);
            accountTypePicker.setMinValue(0);
            // With one entry, both min and max are 0, so the picker has exactly one position.
            accountTypePicker.setMaxValue(quickashTypeNames.length - 1);
            accountTypePicker.setDisplayedValues(quickashTypeNames);
            accountTypeInput.setText(quickashTypeNames[accountTypePicker.getValue()]);
            accountTypeInput.setEnabled(false);

        } else {
            accountTypePicker.setMinValue(0);
            accountTypePicker.setMaxValue(accountTypeNames.length - 1);
            accountTypePicker.setDisplayedValues(accountTypeNames);
            accountTypeInput.setEnabled(true);

        }

        // The saved value is the picker index that Next stored as a string; Integer.valueOf throws
        // NumberFormatException if it is not numeric.
        if (SessionStore.data.get("picker_acc_type_value") != null) {
            accountTypePicker.setValue(Integer.valueOf(SessionStore.data.get("picker_acc_type_value")));
        }
    }

    /**
     * Sets up Savings and Current on the bank-list path, where no bank is chosen yet; it matches
     * the non-9000 branch of refreshAccountTypePicker and leaves the field's text alone.
     */
    public final void setupAccountTypePicker() {
        accountTypePicker.setMinValue(0);
        accountTypePicker.setMaxValue(accountTypeNames.length - 1);
        accountTypePicker.setDisplayedValues(accountTypeNames);
        accountTypeInput.setEnabled(true);

        if (SessionStore.data.get("picker_acc_type_value") != null) {
            accountTypePicker.setValue(Integer.valueOf(SessionStore.data.get("picker_acc_type_value")));
        }
    }

    /**
     * One listener serves both picker fields and both buttons and dispatches on the view id.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        // One array is reused across clicks; each use replaces its only element with a
        // 16-character length filter.
        public InputFilter[] filterArray = new InputFilter[1];

        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                // Shows the bank picker with the Done frame and hides Next, so Next cannot be
                // pressed while a picker is open.
                case R.id.edt_recipient_bank:

                    ((BaseActivity) getActivity()).hideKeyboard();
                    bankPicker.setVisibility(View.VISIBLE);
                    doneFrame.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.GONE);

                    break;

                case R.id.edt_bank_account_type:

                    ((BaseActivity) getActivity()).hideKeyboard();
                    accountTypePicker.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.GONE);
                    doneFrame.setVisibility(View.VISIBLE);

                    break;

                // Select applies the open picker according to which field has focus; if neither
                // has focus, nothing is applied and the picker stays visible.
                case R.id.btn_select:

                    if (recipientBankInput.isFocused()) {

                        bankPicker.setVisibility(View.GONE);
                        nextButton.setVisibility(View.VISIBLE);

                        if (bankNames != null) {
                            recipientBankInput.setText(bankNames[bankPicker.getValue()]);
                        }
                        if (bankIds != null) {
                            selectedBankId = bankIds[bankPicker.getValue()];
                        }

                        if (accountTypePicker.getDisplayedValues() != null) {
                            accountTypePicker.setDisplayedValues(null);
                        }

                        if (accountTypeNames != null && selectedBankId != null) {

                            // Choosing 9000 clears all entered details and loads the single fixed
                            // type; any other bank also clears them, restricts the number to
                            // digits and reloads Savings and Current.
                            if (selectedBankId.equals("9000")) {
                                accountTypeInput.setText("");
                                refreshAccountTypePicker();
                                accountNoInput.setInputType(InputType.TYPE_CLASS_TEXT);
                                filterArray[0] = new InputFilter.LengthFilter(16);
                                accountNoInput.setFilters(filterArray);
                                accountNoInput.setText("");
                                accountDescInput.setText("");
                            } else {
                                accountTypeInput.setText("");
                                accountNoInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                                filterArray[0] = new InputFilter.LengthFilter(16);
                                accountNoInput.setFilters(filterArray);
                                accountDescInput.setText("");
                                accountNoInput.setText("");
                                refreshAccountTypePicker();
                            }

                        }

                        doneFrame.setVisibility(View.GONE);

                    } else if (accountTypeInput.isFocused()) {

                        accountTypePicker.setVisibility(View.GONE);
                        nextButton.setVisibility(View.VISIBLE);
                        doneFrame.setVisibility(View.GONE);

                        // The picked label is copied only when the bank field's text differs,
                        // ignoring case, from the literal checked here; in the fixed-bank case
                        // refreshAccountTypePicker has already filled the field and disabled it.
                        if (!recipientBankInput.getText().toString().equalsIgnoreCase("QuicKash")) {

                            if (accountTypeNames != null) {
                                accountTypeInput.setText(accountTypeNames[accountTypePicker.getValue()]);
                            }

                        }

                    }

                    break;

                // When validation passes, saves the form to SessionStore, including both picker
                // indices so that refreshAccountTypePicker and parseBankList can restore them on a
                // later visit, then routes by bank id.
                case R.id.btn_next:
                    if (validateInput()) {
                        ((BaseActivity) getActivity()).hideKeyboard();

                        // Overwriting "from" means the next initViews of this fragment takes the
                        // bank-list path rather than the fixed-bank path.
                        SessionStore.data.put("from", "EnrolBankAcc");
                        SessionStore.data.put("recipientbank_id", selectedBankId);
                        SessionStore.data.put("acc_desc", accountDescInput.getText().toString().trim());
                        SessionStore.data.put("acc_no", accountNoInput.getText().toString().trim());
                        SessionStore.data.put("picker_acc_type_value", String.valueOf(accountTypePicker.getValue()));
                        SessionStore.data.put("picker_recipient_value", String.valueOf(bankPicker.getValue()));

                        if (selectedBankId.trim().equalsIgnoreCase("9000")) { //Quickash

                            SessionStore.data.put("accType", "3");
                            SessionStore.data.put("bankImgName", "");
                            SessionStore.data.put("bankImgString", "");

                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), SecurityPinActivity.class), false);

                        } else {
                            // Index 0 (Savings) gives "1"; any other index, which here can only be
                            // 1 (Current), gives "2".
                            String accType = accountTypePicker.getValue() == 0 ? "1" : "2";

                            SessionStore.data.put("accType", accType);
                            replaceFragment(new BankStatementFragment(), true);
                        }
                    }

                    break;

            }
        }
    };

    /**
     * Does on focus what the click listener does, so moving focus into a picker field also opens
     * its picker; losing focus closes the picker and shows Next again.
     */
    public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {

                case R.id.edt_recipient_bank:

                    if (hasFocus) {

                        ((BaseActivity) getActivity()).hideKeyboard();
                        bankPicker.setVisibility(View.VISIBLE);
                        doneFrame.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.GONE);

                    } else {

                        bankPicker.setVisibility(View.GONE);
                        doneFrame.setVisibility(View.GONE);
                        nextButton.setVisibility(View.VISIBLE);

                    }

                    break;

                case R.id.edt_bank_account_type:

                    if (hasFocus) {

                        ((BaseActivity) getActivity()).hideKeyboard();
                        accountTypePicker.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.GONE);
                        doneFrame.setVisibility(View.VISIBLE);

                    } else {

                        accountTypePicker.setVisibility(View.GONE);
                        nextButton.setVisibility(View.VISIBLE);
                        doneFrame.setVisibility(View.GONE);

                    }

                    break;

                case R.id.edt_bank_account_no:

                    if (hasFocus) {

                        // Before any bank is chosen, no hint is set.
                        if (selectedBankId == null)
                            return;

                        if (selectedBankId.equals("9000")) {

                            accountNoInput.setHint("QK1234567890");

                        } else {

                            accountNoInput.setHint("1234567890");

                        }

                    } else {

                        // Clears the hint once focus leaves the field.
                        accountNoInput.setHint("");

                    }

                    break;

            }
        }
    };

    /**
     * Requests the bank list with no parameters under the title "BankList". Status codes arrive
     * through onStatusUpdate and the body through onMessage, which acts only on that title.
     */
    public final void fetchBankList() {

        HashMap<String, String> params = new HashMap<String, String>();

        new ApiRequests(new StatusCallback() {

            @Override
            public void onStatusUpdate(String strTitle, int statusCode, String sessionToken) {

                Log.i("responseCode", "" + statusCode);

                // Only 404 and 401 show a toast; every other code is only logged.
                if (statusCode == 404) {
                    Toast.makeText(getActivity(), "No Bank Available.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 401) {
                    Toast.makeText(getActivity(), "Unauthorized.", Toast.LENGTH_LONG).show();

                }
            }

            @Override
            public void onMessage(String message, String strTitle) {
                // Any parsing exception is printed and swallowed, which leaves the bank picker
                // unconfigured.
                try {
                    if (strTitle.equalsIgnoreCase("BankList")) {
                        if (message != null) {
                            parseBankList(message);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_transferfund_bank_list), "BankList", com.android.volley.Request.Priority.NORMAL);

    }

    /**
     * Builds parallel name and id arrays and sizes the bank picker to them. Example: a banklist of
     * [{"bank_id":"11","bank_name":"A"},{"bank_id":"22","bank_name":"B"}] gives bankNames [A, B],
     * bankIds [11, 22] and a picker range of 0 to 1.
     */
    public final void parseBankList(String data) {

        try {

            JSONObject json = new JSONObject(data);

            // getString returns the value as text whether it is a JSON string or an embedded
            // array, so both forms are parsed again here.
            bankList = new JSONArray(json.getString("banklist").toString());

            List<String> listNames = new ArrayList<String>();
            List<String> listIds = new ArrayList<String>();

            for (int i = 0; i < bankList.length(); i++) {
                listNames.add(bankList.getJSONObject(i).getString("bank_name"));
                listIds.add(bankList.getJSONObject(i).getString("bank_id"));
            }

            bankNames = listNames.toArray(new String[listNames.size()]);

            bankIds = listIds.toArray(new String[listIds.size()]);

            bankPicker.setMinValue(0);
            bankPicker.setMaxValue(bankNames.length - 1);
            bankPicker.setDisplayedValues(bankNames);

            // Restores the bank index saved by an earlier Next press.
            if (SessionStore.data.get("picker_recipient_value") != null) {
                bankPicker.setValue(Integer.valueOf(SessionStore.data.get("picker_recipient_value")));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs every check instead of stopping at the first, so one call can show several dialogs; it
     * returns true only when no check failed. The trimmed account number must be 5 to 17
     * characters long, while the input filter stops typing at 16.
     */
    public final boolean validateInput() {

        boolean errorFound = false;

        try {
            if (recipientBankInput.getText().toString().trim().isEmpty()) {

                showConfirmDialog("", "Please Select Bank.", false, "", true, getResources().getString(R.string.defaultDialogButton_OK), false, false, "", (dialog, which) -> {});

                errorFound = true;
            } else {
                recipientBankInput.setError(null);
            }
            if (accountTypeInput.getText().toString().trim().isEmpty()) {

                showConfirmDialog("", "Please Select Bank Account Type.", false, "", true, getResources().getString(R.string.defaultDialogButton_OK), false, false, "", (dialog, which) -> {});

                errorFound = true;
            } else {
                accountTypeInput.setError(null);
            }
            // Example: "1234" (length 4) fails here, and "12345" passes both length checks.
            if (accountNoInput.getText().toString().trim().length() < 5) {

                showConfirmDialog("", "Account number cannot be less than 5 digit.", false, "", true, getResources().getString(R.string.defaultDialogButton_OK), false, false, "", (dialog, which) -> {});

                errorFound = true;
            } else {
                accountNoInput.setError(null);
            }
            if (accountNoInput.getText().toString().trim().length() > 17) {

                showConfirmDialog("", "Invalid Account Number", false, "", true,getResources().getString(R.string.defaultDialogButton_OK), false, false, "", (dialog, which) -> {});

                errorFound = true;
            } else {
                accountNoInput.setError(null);
            }
        } catch (Exception e) {
            // Any exception during the checks counts as invalid input.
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
