/*
 * Lets the user pick an account and an amount, then opens a payment page in a Custom Tab to top up
 * that account. bindViews wires the views, preselects an account from SessionStore and starts
 * loadAccountList. The list response fills parallel label, number and id arrays for account group
 * "1" (the balance option) and group "2" (the card option). Tapping the account row opens the
 * shared SelectionDialog with the list for the checked option, and its dismiss handlers set the
 * shown number and selectedAccountId. The fpxButton path runs validateForm, then an agreement
 * dialog, then launchFpxPayment, and onActivityResult returns to HomeActivity when that request
 * ends.
 */
package app.topup2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.Request;
import com.google.android.material.snackbar.Snackbar;

import app.accountselection.BaseFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.biometric.AesCipher;
import app.biometric.BitmapUtils;
import app.session.SessionStore;
import app.ui.SelectionDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;

import org.json.JSONArray;

public class TopUpFragment extends BaseFragment {

    /**
     * One SelectionDialog, created in bindViews, serves both account lists; its item list and
     * dismiss listener are replaced each time the account row is tapped.
     */
    public Dialog accountDialog;
    public ConstraintLayout reloadLayout, accountListLayout;
    public RadioButton balanceRadio, cardRadio;
    public EditText amountInput;
    public TextView cardNoText, amount100Text, amount150Text, amount200Text;
    public Button selectButton;
    public CardView fpxButton;
    public ImageView cardBrandLogo, expandIcon;
    /**
     * Raw account array from the last successful list response; onAccountDismissed searches it to
     * find the id of a chosen balance account.
     */
    public JSONArray accounts;
    /**
     * Request code passed to startActivityForResult for the Custom Tab and matched again in
     * onActivityResult.
     */
    public int fpxRequestCode;
    /**
     * Parallel arrays built in the same loop: balanceLabels[i] describes balanceAccountNos[i], and
     * cardLabels[i], cardAccountNos[i] and cardAccountIds[i] describe one card account. They stay
     * null until a non-empty list arrives, which keeps the account row from opening.
     */
    public String[] balanceLabels, cardLabels, cardAccountNos, balanceAccountNos, cardAccountIds;
    /**
     * Account id sent as acc_id and folded into the checksum; it comes from the session
     * preselection or from a dialog choice.
     */
    public String selectedAccountId;
    public String fpxUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((BaseActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.title_top_up));
        // Pan mode moves the window up for the keyboard instead of resizing the layout, so the
        // amount field stays visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        View rootView = inflater.inflate(R.layout.fragment_top_up, container, false);

        bindViews(rootView);

        return rootView;
    }

    public final void bindViews(View view) {
        reloadLayout = view.findViewById(R.id.cl_reload);
        RadioGroup radioGroup = view.findViewById(R.id.reload_option_group);
        balanceRadio = view.findViewById(R.id.reload_balance);
        cardRadio = view.findViewById(R.id.reload_mastercard);
        amountInput = view.findViewById(R.id.edt_reload_amount);
        amountInput.addTextChangedListener(amountWatcher);
        accountListLayout = view.findViewById(R.id.reload_account_list_layout);
        cardNoText = view.findViewById(R.id.reload_card_no);
        amount100Text = view.findViewById(R.id.txt_reload_100);
        amount150Text = view.findViewById(R.id.txt_reload_150);
        amount200Text = view.findViewById(R.id.txt_reload_200);
        selectButton = view.findViewById(R.id.btn_select);
        FrameLayout doneLayout = view.findViewById(R.id.frame_done);
        cardBrandLogo = view.findViewById(R.id.reload_card_brand_logo);
        expandIcon = view.findViewById(R.id.reload_expand_card);
        fpxButton = view.findViewById(R.id.btn_reload_fpx);

        // Both radios share one listener, which resets the account row to its placeholder whenever
        // either option becomes checked.
        balanceRadio.setOnCheckedChangeListener(checkedChangeListener);
        cardRadio.setOnCheckedChangeListener(checkedChangeListener);
        accountListLayout.setOnClickListener(clickListener);
        fpxButton.setOnClickListener(clickListener);
        NumberPicker mNumberPicker = view.findViewById(R.id.picker_acc_sel);

        selectButton.setOnClickListener(clickListener);
        amount100Text.setOnClickListener(clickListener);
        amount150Text.setOnClickListener(clickListener);
        amount200Text.setOnClickListener(clickListener);


        // preselect the account stored in the session

        if(SessionStore.SessionData.get("acc_no_flag") != null ) {
            // setChecked runs before setText in each case below, because setChecked fires
            // checkedChangeListener, which writes the placeholder text; the later lines then
            // overwrite it with the stored account. An accountGroupID other than "1" or "2" leaves
            // both radios unchecked.
            selectedAccountId = SessionStore.SessionData.get("accountId");

            switch (SessionStore.SessionData.get("accountGroupID")) {
                case "1":
                    balanceRadio.setChecked(true);
                    cardNoText.setText(formatMask(SessionStore.SessionData.get("accountNo"), "#### ##** **** ####"));
                    cardNoText.setTextColor(getResources().getColor(R.color.colorBlack));
                    cardBrandLogo.setVisibility(View.VISIBLE);
                    cardBrandLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_mpay_logo));
                    expandIcon.setVisibility(View.GONE);
                    break;
                case "2":
                    cardRadio.setChecked(true);
                    cardNoText.setText(formatMask(SessionStore.SessionData.get("accountNo"), "#### ##** **** ####"));
                    cardNoText.setTextColor(getResources().getColor(R.color.colorBlack));
                    cardBrandLogo.setVisibility(View.VISIBLE);
                    cardBrandLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_mastercard_logo));
                    expandIcon.setVisibility(View.GONE);
                    break;
            }


        }

        // The list request is asynchronous, so the label arrays stay null until its response
        // arrives, and taps on the account row before then do nothing.
        loadAccountList();

        accountDialog = new SelectionDialog(getActivity());
    }

    /**
     * Both cases do the same thing: they hide the brand logo, show the placeholder in grey and
     * make the row clickable. validateForm later treats that placeholder text as "no account
     * chosen", so any change of option forces a new selection.
     */
    public CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton btn, boolean isClick) {
            switch (btn.getId()) {
                case R.id.reload_balance:
                    if (isClick) {
                        cardBrandLogo.setVisibility(View.GONE);
                        cardNoText.setText("Please choose your account");
                        cardNoText.setTextColor(getResources().getColor(R.color.colorLightGray));
                        accountListLayout.setClickable(true);
                    }
                    break;
                case R.id.reload_mastercard:
                    if (isClick) {
                        cardBrandLogo.setVisibility(View.GONE);
                        cardNoText.setText("Please choose your account");
                        cardNoText.setTextColor(getResources().getColor(R.color.colorLightGray));
                        accountListLayout.setClickable(true);
                    }
                    break;
            }
        }
    };

    public TextWatcher amountWatcher = new TextWatcher() {
        // Last text this watcher wrote itself; comparing against it lets both callbacks tell their
        // own edits apart from the user's.
        String lastText = "";

        public void afterTextChanged(Editable s) {
            // If the text parses above 10000, it is replaced with "10000.00". That setText runs
            // onTextChanged again, which strips the dot to "1000000" (7 digits) and formats it
            // back to "10000.00", so lastText then matches.
            if (!s.toString().equals(lastText) && !s.toString().isEmpty()) { // Not the case when we change text ourselves
                    // Cap the amount at 10,000
                    if (Double.parseDouble(s.toString()) > 10000) {
                        showInfoDialog("", "Amount cannot be more than 10,000.");  // Show prompt
                        amountInput.setText("10000.00");  // Set the amount input to "10000.00"
                    }

                }

        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // Reformats the text as a two-decimal amount built from the digits alone, so typing
            // shifts digits in from the right. For example, typing 1, 2, 5 into an empty field
            // gives "0.01", then "0.012" to "0.12", then "0.125" to "1.25".
            if (!s.toString().equals(lastText)) { // Not the case when we change text ourselves
                // Make changes to the amount input stopping recursive loops
                amountInput.removeTextChangedListener(this);
                String withoutDot = s.toString().replaceAll("[,.]", "");  // Remove all commas and dots
                // At most 7 digits, meaning amounts up to 99999.99, are reformatted. With 8 or
                // more digits the text is left as typed and lastText is not updated, so
                // afterTextChanged still sees a change and applies the 10,000 cap.
                if (withoutDot.length() < 8) {
                    double value;
                    // The US locale forces a dot as the decimal separator, so the text always
                    // parses with Double.parseDouble and matches the "100.00" style preset checks
                    // below.
                    NumberFormat nf = new DecimalFormat("####0.00", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US));  // Define "nf" as the number format we want
                    try {
                        // The digit string is read as hundredths, e.g. "12345" / 100 = 123.45. An
                        // empty string makes parseDouble throw, and the catch turns that into 0,
                        // so clearing the field shows "0.00".
                        value = Double.parseDouble(withoutDot) / (long) Math.pow(10D, 2D);  // Convert the amount to double and divide it by the decimal place
                    } catch (Exception e) {  // Occurs when the user clear the amount (do not have any value)
                        e.printStackTrace();
                        value = 0D;  // Set value to "0.00"
                    }
                    lastText = nf.format(value);  // Format the value to fit the format base
                    amountInput.setText(lastText);  // Update the amount input with the new correct format value
                    amountInput.setSelection(lastText.length());  // Make sure the cursor is on the right side of the input
                } else {  // Occurs when the input has more than 7 digits
                    amountInput.setSelection(amountInput.getText().toString().length());  // Make sure the cursor is on the right side of the input
                }

                // Set watcher back to amount input
                amountInput.addTextChangedListener(this);
            }
            // Any preset chip whose amount no longer matches the field goes back to the unselected
            // drawable. The padding is set again after each background so every chip keeps 12 px
            // padding.
            if(!amountInput.getText().toString().equalsIgnoreCase("100.00")) {
                amount100Text.setBackground(getResources().getDrawable(R.drawable.shape_reload_amount));
                amount100Text.setPadding(12,12,12,12);
            }

            if(!amountInput.getText().toString().equalsIgnoreCase("150.00")) {
                amount150Text.setBackground(getResources().getDrawable(R.drawable.shape_reload_amount));
                amount150Text.setPadding(12,12,12,12);
            }

            if(!amountInput.getText().toString().equalsIgnoreCase("200.00")) {
                amount200Text.setBackground(getResources().getDrawable(R.drawable.shape_reload_amount));
                amount200Text.setPadding(12,12,12,12);
            };
        }

    };

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.reload_account_list_layout:
                    // && binds tighter than ||, so this breaks out when the checked option's label
                    // array is still null, that is, before the list has loaded.
                    if (balanceRadio.isChecked() && balanceLabels == null || cardRadio.isChecked() && cardLabels == null) break;
                    if(balanceRadio.isChecked()) {
                        ((SelectionDialog) accountDialog).setReasons(Arrays.asList(balanceLabels));
                        accountDialog.show();
                        accountDialog.setCancelable(false);
                        accountDialog.setCanceledOnTouchOutside(false);
                        accountDialog.setOnDismissListener(di -> onAccountDismissed(di));
                    }

                    if(cardRadio.isChecked()) {
                        ((SelectionDialog) accountDialog).setReasons(Arrays.asList(cardLabels));
                        accountDialog.show();
                        accountDialog.setCanceledOnTouchOutside(false);
                        // A card choice is resolved through cardAccountIds by position rather than
                        // by searching accounts.
                        accountDialog.setOnDismissListener(di -> onCardDismissed(di));
                    }

                    break;
                case R.id.btn_reload_fpx:

                    // The chosen account text and amount go into SessionStore before the agreement
                    // dialog, so they are stored even if the user does not continue.
                    if (validateForm()) {

                        SessionStore.SessionData.put("topup_account", cardNoText.getText().toString().trim());
                        SessionStore.SessionData.put("topup_amount", amountInput.getText().toString());

                        View dialogView = getLayoutInflater().inflate(R.layout.checkbox_dialog, null);
                        final CheckBox checkBox = dialogView.findViewById(R.id.checkbox);

                        showCheckboxDialog(getResources().getString(R.string.title_topup_popup), getResources().getString(R.string.description_topup_popup), true, getResources().getString(R.string.btn_continue), false, "", false, false, "", dialogView, true, android.R.drawable.ic_dialog_alert, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Only the positive button with the agreement box ticked starts
                                // the payment; an unticked box shows a toast and nothing else
                                // happens.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    if (checkBox.isChecked()) {
                                        launchFpxPayment();
                                    } else {
                                        Toast.makeText(getActivity(), "Please tick the agreement in order to continue.", Toast.LENGTH_LONG).show();
                                    }

                                }

                            }
                        });
                    }
                    break;

                case R.id.txt_reload_100:
                    // setText goes through amountWatcher, which turns "100.00" into the digits
                    // "10000" and back to "100.00". The watcher's reset leaves this chip
                    // highlighted and resets the others, and the explicit backgrounds below do the
                    // same.
                    amountInput.setText("100.00");
                    amount100Text.setBackground(getResources().getDrawable(R.drawable.shape_reload_amount_1));
                    amount150Text.setBackground(getResources().getDrawable(R.drawable.shape_reload_amount));
                    amount200Text.setBackground(getResources().getDrawable(R.drawable.shape_reload_amount));
                    amount100Text.setPadding(12,12,12,12);
                    amount150Text.setPadding(12,12,12,12);
                    amount200Text.setPadding(12,12,12,12);
                    break;
                case R.id.txt_reload_150:
                    amountInput.setText("150.00");
                    amount100Text.setBackground(getResources().getDrawable(R.drawable.shape_reload_amount));
                    amount150Text.setBackground(getResources().getDrawable(R.drawable.shape_reload_amount_1));
                    amount200Text.setBackground(getResources().getDrawable(R.drawable.shape_reload_amount));
                    amount100Text.setPadding(12,12,12,12);
                    amount150Text.setPadding(12,12,12,12);
                    amount200Text.setPadding(12,12,12,12);

                    break;
                case R.id.txt_reload_200:
                    amountInput.setText("200.00");
                    amount100Text.setBackground(getResources().getDrawable(R.drawable.shape_reload_amount));
                    amount150Text.setBackground(getResources().getDrawable(R.drawable.shape_reload_amount));
                    amount200Text.setBackground(getResources().getDrawable(R.drawable.shape_reload_amount_1));
                    amount100Text.setPadding(12,12,12,12);
                    amount150Text.setPadding(12,12,12,12);
                    amount200Text.setPadding(12,12,12,12);
                    break;
            }
        }
    };

    /**
     * An empty selected value means nothing was chosen, and the row is left unchanged. Otherwise
     * the chosen position indexes balanceAccountNos, which is aligned with balanceLabels, the list
     * the dialog showed.
     */
    private void onAccountDismissed(DialogInterface dialog) {
        if (!((SelectionDialog) accountDialog).getSelectedValue().isEmpty()) {
            cardNoText.setText(formatMask(balanceAccountNos[((SelectionDialog) accountDialog).getSelectedPosition()], "#### ##** **** ####"));
            cardNoText.setTextColor(getResources().getColor(R.color.colorBlack));
            cardBrandLogo.setVisibility(View.VISIBLE);
            cardBrandLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_mpay_logo));

            try {
                // The balance arrays hold no ids, so the id is found by matching group "1" and the
                // account number in the raw array; if several entries match, the last one wins.
                for (int i = 0; i < accounts.length(); i++) if (accounts.optJSONObject(i).optString("accountGroupID").equalsIgnoreCase("1") && accounts.optJSONObject(i).optString("accountNo").equals(balanceAccountNos[((SelectionDialog) accountDialog).getSelectedPosition()]))
                    selectedAccountId = accounts.optJSONObject(i).optString("accountId");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onCardDismissed(DialogInterface dialog) {
        if (!((SelectionDialog) accountDialog).getSelectedValue().isEmpty()) {
            // The card number is shown with the all-# pattern here, while the dialog labels use
            // the partly starred pattern.
            cardNoText.setText(formatMask(cardAccountNos[((SelectionDialog) accountDialog).getSelectedPosition()], "#### #### #### ####"));
            cardNoText.setTextColor(getResources().getColor(R.color.colorBlack));
            cardBrandLogo.setVisibility(View.VISIBLE);
            cardBrandLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_mastercard_logo));

            try {
                    selectedAccountId = cardAccountIds[((SelectionDialog) accountDialog).getSelectedPosition()];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a progress dialog and requests the accounts that qualify for this top up. Both
     * callbacks call popIfNeeded first. Error codes get a dialog, and the list body fills the
     * per-group arrays.
     */
    public final void loadAccountList() {

        ((BaseActivity) getActivity()).showProgressDialog();

        HashMap<String, String> params = new HashMap<>();
        params.put("listacctype", "fpx_topup");

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String requestType, int responseCode, String responseMessage) {
                popIfNeeded();
                Log.i("responseCode", "" + responseCode);

                // Codes 401, 500, 404 and 400 each show a dialog whose OK button goes to
                // HomeActivity, using the server message when there is one. Any other code is only
                // logged.
                switch (responseCode) {
                    case 401:
                        showConfirmDialog("Error Code :" + responseCode, responseMessage != null ? responseMessage : getResources().getString(R.string.response_code_401), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == dialog.BUTTON_POSITIVE) {
                                    Intent activity = new Intent(getActivity(), HomeActivity.class);
                                    ((BaseActivity) getActivity()).startActivityWithFlags(activity, false, true);
                                }
                            }
                        });
                        break;
                    case 500:
                        showConfirmDialog("Error Code :" + responseCode, responseMessage != null ? responseMessage : getResources().getString(R.string.response_code_500), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == dialog.BUTTON_POSITIVE) {
                                    Intent activity = new Intent(getActivity(), HomeActivity.class);
                                    ((BaseActivity) getActivity()).startActivityWithFlags(activity, false, true);
                                }
                            }
                        });
                        break;
                    case 404:
                        showConfirmDialog("Error Code :" + responseCode, responseMessage != null ? responseMessage : getResources().getString(R.string.response_code_404), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == dialog.BUTTON_POSITIVE) {
                                    Intent activity = new Intent(getActivity(), HomeActivity.class);
                                    ((BaseActivity) getActivity()).startActivityWithFlags(activity, false, true);
                                }
                            }
                        });
                        break;
                    case 400:
                        showConfirmDialog("TopUp Failed", responseMessage != null ? responseMessage : "Failed.", true,
                                getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            Intent activity = new Intent(getActivity(), HomeActivity.class);
                                            ((BaseActivity) getActivity()).startActivityWithFlags(activity, false, true);
                                        }
                                    }
                                });
                        break;
                }
            }

            @Override
            public void onMessage(String messageBody, String requestType) {
                popIfNeeded();
                if (messageBody != null) {
                    try {
                        // Only a "ListAcc" body is parsed. An empty array leaves the label arrays
                        // as they were, and a parse failure is printed and leaves them too.
                        if (requestType.equalsIgnoreCase("ListAcc")) {

                                accounts = new JSONArray(messageBody);

                                if (accounts != null && accounts.length() > 0) {

                                    List<String> blabels = new ArrayList<>();
                                    List<String> bAccNos = new ArrayList<>();
                                    List<String> clabels = new ArrayList<>();
                                    List<String> cAccNos = new ArrayList<>();
                                    List<String> cAccIds = new ArrayList<>();

                                    // Entries whose group is neither "1" nor "2" go into no list.
                                    // Each label is the masked number, a newline, the account type
                                    // and " RM " plus the amount, e.g. a group "2" entry gives its
                                    // masked number over "<accountType> RM <amount>".
                                    for (int i = 0; i < accounts.length(); i++) {
                                        if(accounts.optJSONObject(i).optString("accountGroupID").equals("1")) {
                                            blabels.add(
                                                    formatMask(accounts.optJSONObject(i).optString("accountNo"), "#### ##** **** ####").
                                                            concat("\n" + accounts.optJSONObject(i).optString("accountType")).
                                                            concat(" RM " + accounts.optJSONObject(i).optString("amount")));
                                            bAccNos.add(accounts.optJSONObject(i).optString("accountNo"));
                                        }

                                        if(accounts.optJSONObject(i).optString("accountGroupID").equals("2")) {
                                            clabels.add(
                                                    formatMask(accounts.optJSONObject(i).optString("accountNo"), "#### ##** **** ####").
                                                            concat("\n" + accounts.optJSONObject(i).optString("accountType")).
                                                            concat(" RM " + accounts.optJSONObject(i).optString("amount")));
                                            cAccNos.add(accounts.optJSONObject(i).optString("accountNo"));
                                            cAccIds.add(accounts.optJSONObject(i).optString("accountId"));
                                        }


                                    }
                                    balanceLabels = blabels.toArray(new String[blabels.size()]);
                                    balanceAccountNos = bAccNos.toArray(new String[bAccNos.size()]);

                                    cardLabels = clabels.toArray(new String[clabels.size()]);
                                    cardAccountNos = cAccNos.toArray(new String[cAccNos.size()]);
                                    cardAccountIds = cAccIds.toArray(new String[cAccIds.size()]);
                                }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, params, getResources().getString(R.string.api_account_list_with_condition), "ListAcc", Request.Priority.NORMAL);
    }

    /**
     * Every check runs, even after one fails, so all the errors show at once. The allowed range is
     * 100 to 10000 inclusive: "99.99" fails, while "100.00" and "10000.00" pass. An empty field
     * sets its error and then makes parseDouble throw; the catch then returns false.
     */
    public final boolean validateForm() {
        boolean hasInvalidField = false;
        try {

            // No account counts as chosen while the row still shows the placeholder written by
            // checkedChangeListener.
            if (cardNoText.getText().toString().equalsIgnoreCase("Please choose your account")) {
                Snackbar.make(reloadLayout, "Please select your account", Snackbar.LENGTH_SHORT).show();
                hasInvalidField = true;
            }

            if (amountInput.getText().toString().trim().isEmpty()) {
                amountInput.setError("Please Enter Amount.");
                hasInvalidField = true;
            }

            if (Double.parseDouble(amountInput.getText().toString().trim()) < 100) {
                amountInput.setError("Amount Less Than RM 100.00");
                hasInvalidField = true;
            }

            if (Double.parseDouble(amountInput.getText().toString().trim()) > 10000) {
                amountInput.setError("Amount More Than RM 10000.00");
                hasInvalidField = true;
            }
            return !hasInvalidField;

        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * Builds a Custom Tab and opens the payment URL for result. The checksum is AesCipher.encrypt
     * of the account id, the trimmed amount and a fixed suffix, with a fixed key, so the amount
     * sent as reload_amt must be the same trimmed text. Any exception is printed and nothing is
     * opened or shown.
     */
    public final void launchFpxPayment() {
        try {

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setStartAnimations(getActivity(),
                    R.anim.slide_in_right,
                    R.anim.slide_out_left);
            builder.setExitAnimations(getActivity(),
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
            builder.setShowTitle(true);
            builder.setToolbarColor(getResources().getColor(R.color.colorSemiGray));

            CustomTabsIntent customTabsIntent = builder.build();

            String checksum = AesCipher.encrypt(selectedAccountId + amountInput.getText().toString().trim() + "YOUR_SALT", "YOUR_16_BYTE_KEY");
            // fpxUrl is rebuilt from the two string resources on every launch.
            fpxUrl = getResources().getString(R.string.api_domain) + getResources().getString(R.string.api_FPX_url);
            HashMap<String, String> params = new HashMap<>();
            params.put("acc_id", selectedAccountId);
            params.put("reload_amt", amountInput.getText().toString().trim());
            params.put("step2", "1");
            params.put("checksum", checksum);
            // The URL that BitmapUtils.buildUrl returns from these parameters and fpxUrl is the
            // one loaded in the tab.
            String secondUrl = BitmapUtils.buildUrl(params, fpxUrl, true);

            customTabsIntent.intent.setData(Uri.parse(secondUrl));
            startActivityForResult(customTabsIntent.intent, fpxRequestCode);

        } catch (Exception e) {

            e.printStackTrace();
        }


    }

    /**
     * resultCode and data are not read: any return from the payment tab with the matching request
     * code clears the task and goes to HomeActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == fpxRequestCode) {

            Log.i("finished", "finished");
            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);

        }


    }
}
