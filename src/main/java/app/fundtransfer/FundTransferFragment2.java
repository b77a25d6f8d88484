/*
 * Second step of a fund transfer: it collects a recipient, an amount, a purpose reference and a
 * remark, checks the recipient with a server call, then writes the details into the shared
 * SessionStore.data map and opens the next screen. The "from" value in that map picks the mode.
 * "FundTransferOwn" and "float" load the user's own accounts and turn the account field into a
 * picker. Other values show a strip of recent recipients. Clicks and focus changes lead into
 * validateAccount, whose response checks readyToProceed and validateInputs before it stores the
 * details and navigates. One SelectionDialog serves both the purpose list and the account list.
 */
package app.fundtransfer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.AppFragment;
import app.accountselection.SecurityPinFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.session.SessionStore;
import app.ui.ItemClickListener;
import app.ui.RecyclerItemClickListener;
import app.ui.SelectableAdapter;
import app.ui.SelectionDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state lives in public fields. The listeners, the network callbacks and the inner adapter
 * all read and write them, so the order in which they run decides what ends up in the session.
 */
public class FundTransferFragment2 extends AppFragment {

    public EditText accountInput, referenceInput, amountInput, remarkInput;
    public RadioButton accountNoRadio, mobileNoRadio;
    public Button nextButton;
    public NumberPicker accountPicker;
    public String[] accountLabels;
    public String[] accountNumbers;
    /**
     * Trimmed purpose text from the reference field. validateInputs fills it, and it is copied to
     * the session under "reference".
     */
    public String reference;
    public String remark;
    public String amount;
    /**
     * Raw text of the recipient field, captured by validateInputs. It becomes "destAcc" in the
     * session.
     */
    public String recipientAccount;
    /**
     * "0" means the recipient field holds an account number and "1" means a mobile number. It is
     * sent as recipient_type when validating and stored as "recipientType".
     */
    public String recipientType;
    /**
     * Uid of the recent recipient that was last bound as selected.
     */
    public String destAccount;
    public String recipientName;
    /**
     * Name of the recent recipient that was last bound as selected. It becomes "recipient_name"
     * when a recent item starts the transfer.
     */
    public String selectedRecipientName;

    /**
     * Mobile number of a picked recent recipient. Null or empty means nothing was picked, and the
     * typed field text is used instead. It is emptied on pause, stop and destroy.
     */
    public String recipientMobile;
    public String recipientProfile;
    public ImageView contactButton;
    public TextView payerNameText;
    public ImageView brandLogo;
    public TextView balanceText, brandText, cardNameText, cardNumberText, accountLabelText, subtitleText;
    public MaterialCardView cardView;
    public RecyclerView recentList;
    /**
     * The adapter below holds this same list object. loadRecentList therefore refills it in place
     * and then notifies the adapter, rather than replacing it.
     */
    public List<RecentItem> recentItems = new ArrayList<>();
    public RecentAdapter recentAdapter = new RecentAdapter(recentItems);
    /**
     * A single dialog that shows either the purpose list or the account list. onAccountPicked
     * decides which field gets the choice by checking which field has focus.
     */
    public Dialog accountDialog;

    /**
     * Set to true only by a successful ValidateAccNo response or by selecting a recent item.
     * validateAccount resets it to false before each request.
     */
    public boolean accountValidated = false;
    /**
     * When true, a successful validation goes straight on to validateInputs and navigation. When
     * false, validation only refreshes the recipient name. The Next button and recent items set
     * it; blur, contact and dialog paths clear it.
     */
    public boolean readyToProceed;
    /**
     * Cases that break fall through to validateAccount at the bottom. Cases that return skip
     * validation.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.account_list_layout:

                    replaceFragment(new AccountSelectionFragment(), false);
                    return;
                // Validation is reached only if the account field is focusable and the account
                // list is loaded. Then the field gets the reference text and readyToProceed is
                // cleared, so the check only refreshes the name. Otherwise this case just closes
                // the dialog, or does nothing.
                case R.id.btn_done:
                    // set account if it's from account selection
                    if (accountInput.isFocusable()) {
                        accountDialog.dismiss();
                        if (accountLabels != null) {
                            accountInput.setText(reference);
                            readyToProceed = false;
                            break;
                        }
                    }
                    return;
                // Tapping the amount field validates the recipient without changing
                // readyToProceed.
                case R.id.edt_amount:
                    // validate the recipient when the amount field is tapped
                    break;
                // The reference field has no keyboard input type, so the choice comes from the
                // purpose list. onAccountPicked writes it back because this field has focus.
                case R.id.edt_receipent_ref:
                    ((BaseActivity) getActivity()).hideKeyboard();
                    ((SelectionDialog) accountDialog).setReasons(Arrays.asList(getResources().getStringArray(R.array.purpose)));
                    accountDialog.show();
                    return;
                // In transfers to others a click does nothing here; validation runs when the field
                // loses focus. In own and float transfers a click shows the loaded accounts. If
                // the list is not loaded yet, it is requested again, and the user must tap once
                // more after it arrives.
                case R.id.edt_recipient_account:
                    // first check if it's own account transfer
                    if (!SessionStore.data.get("from").equals("FundTransferOwn")
                            && !SessionStore.data.get("from").equals("float")) {
                        return;
                    }
                    // second, check if account list is loaded
                    if (accountLabels != null) {
                        ((BaseActivity) getActivity()).hideKeyboard();
                        ((SelectionDialog) accountDialog).setReasons(Arrays.asList(accountLabels));
                        accountDialog.show();
                        return;
                    }
                    // if account list is not yet loaded, reload it
                    loadAccountList();
                    return;
                // Next marks the flow as ready and then falls through to validateAccount. A
                // successful response then runs validateInputs and navigates.
                case R.id.btn_transfer_next:
                    // validate details
                    readyToProceed = true;
                    break;
                // Switching to account-number mode clears the field and the shown name, hides the
                // contact button and sets recipientType to "0".
                case R.id.radioAccountNo:
                    contactButton.setVisibility(View.GONE);
                    accountNoRadio.setBackgroundColor(getResources().getColor(R.color.colorRedHome));
                    mobileNoRadio.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                    accountNoRadio.setChecked(true);
                    mobileNoRadio.setChecked(false);
                    accountLabelText.setText("Recipient Account Number");
                    accountInput.setHint(getString(R.string.hint_account_no));
                    accountInput.setText("");
                    payerNameText.setText("");
                    // A new filter array replaces any earlier filters. The length cap becomes 16
                    // characters here, and 20 in mobile mode below.
                    InputFilter[] AC_FilterArray = new InputFilter[1];
                    AC_FilterArray[0] = new InputFilter.LengthFilter(16);
                    recipientType = "0";
                    accountInput.setFilters(AC_FilterArray);
                    accountInput.requestFocus();
                    return;
                // Mirror of the account-number case for mobile numbers: the contact button is
                // shown, the cap is 20 and recipientType is "1".
                case R.id.radioMobileNo:
                    contactButton.setVisibility(View.VISIBLE);
                    mobileNoRadio.setBackgroundColor(getResources().getColor(R.color.colorRedHome));
                    accountNoRadio.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                    accountNoRadio.setChecked(false);
                    mobileNoRadio.setChecked(true);
                    accountLabelText.setText("Recipient Phone Number");
                    accountInput.setHint(getString(R.string.hint_mobile_no));
                    accountInput.setText("");
                    payerNameText.setText("");
                    InputFilter[] ph_FilterArray = new InputFilter[1];
                    ph_FilterArray[0] = new InputFilter.LengthFilter(20);
                    recipientType = "1";
                    accountInput.setFilters(ph_FilterArray);
                    accountInput.requestFocus();
                    return;

                // onActivityResult handles a successful result with request code 0 by filling in
                // the number and validating it.
                case R.id.imgbtn_contact:
                    pickContact();
                    return;
                default:
                    return;
            }

            // Only the cases that break above reach this validation.
            validateAccount();
        }
    };
    /**
     * Shows the selection dialog when the reference field gains focus. For the recipient field the
     * behaviour depends on the session's "from" mode.
     */
    public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean focused) {
            switch (view.getId()) {
                // Only gaining focus opens the purpose list. Losing focus does nothing.
                case R.id.edt_receipent_ref:
                    if (!focused) {
                        return;
                    }

                    ((BaseActivity) getActivity()).hideKeyboard();
                    ((SelectionDialog) accountDialog).setReasons(Arrays.asList(getResources().getStringArray(R.array.purpose)));
                    accountDialog.show();

                    break;
                // The account-picker modes only react to gaining focus, and unlike the click path
                // they do not reload a missing list. Transfers to others validate the typed
                // recipient when the field loses focus.
                case R.id.edt_recipient_account:

                    switch (SessionStore.data.get("from")) {
                        case "FundTransferOwn":
                        case "float":
                            // first check if account list is loaded
                            if (!focused) {
                                return;
                            } else if (accountLabels != null) {
                                ((BaseActivity) getActivity()).hideKeyboard();
                                ((SelectionDialog) accountDialog).setReasons(Arrays.asList(accountLabels));
                                accountDialog.show();
                            }
                            return;
                        // On blur with text present, the recipient is validated without
                        // proceeding, so only the name is filled, and focus moves to the amount
                        // field. On focus the matching hint comes back with the keyboard.
                        case "FundTransferOther":
                            if (!focused) {
                                accountInput.setHint(null);

                                if (!accountInput.getText().toString().isEmpty()) {
                                    readyToProceed = false;
                                    validateAccount();

                                    amountInput.requestFocus();
                                }
                            } else {
                                accountInput.setHint(mobileNoRadio.isChecked() ? getString(R.string.hint_mobile_no) : getString(R.string.hint_account_no));
                                ((BaseActivity) getActivity()).showKeyboard();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Treats the typed digits as cents. Typing 1, 2, 3 shows 0.01, then 0.12, then 1.23. Amounts
     * above 10,000 are replaced by the maximum text resource.
     */
    public TextWatcher amountWatcher = new TextWatcher() {
        // The last text this watcher set itself. Comparing against it keeps the watcher from
        // reformatting its own output.
        private String previousText = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // amount is capped at 10,000
            if (!s.toString().isEmpty()) {
                // The field always holds plain Locale.US text with a dot and no grouping, so
                // parseDouble can read it. For example "10000.01" is over the limit and gets
                // replaced.
                if (Double.parseDouble(s.toString()) > 10_000) {
                    showInfoDialog("", "Amount cannot be more than 10,000.");
                    amountInput.setText(getString(R.string.txt_max_transfer));
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!s.toString().equals(previousText)) {
                // Detached while setText runs, so the change made here does not call this method
                // again recursively.
                amountInput.removeTextChangedListener(this);

                // Removes separators to leave a string of digits in cents. For example "0.12" plus
                // a typed 3 gives "0.123", which becomes "0123".
                String cleanString = s.toString().replaceAll("[,.]", "");

                // At 8 or more digits (100000.00 and up) the text is not reformatted; only the
                // cursor is moved to the end.
                if (cleanString.length() < 8) {
                    // US symbols keep the decimal separator a dot whatever the device locale. The
                    // pattern always shows two decimals and at least one integer digit.
                    DecimalFormat df = new DecimalFormat("####0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    double parsed = 0;
                    try {
                        parsed = Double.parseDouble(cleanString);
                        // Dividing by 100 shifts two places: "0123" parses to 123, which gives
                        // 1.23, shown as "1.23". A single 5 gives "0.05".
                        parsed = (double) parsed / (long) Math.pow(10, 2);
                    } catch (Exception e) {
                        // unparsable input keeps the amount at 0
                    }

                    // Remembered before setText so the nested text change it causes is recognised
                    // as our own.
                    previousText = df.format(parsed).toString();
                    amountInput.setText(previousText);
                    amountInput.setSelection(previousText.length());
                } else {
                    // The long input is left as typed and the cursor is pushed to the end.
                    amountInput.setSelection(amountInput.getText().toString().length());
                }

                // Re-attached so the next keystroke is formatted again.
                amountInput.addTextChangedListener(this);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        recipientMobile = ""; // reset to indicate that no smart select is set

        // A recent pick is dropped when the screen leaves, so coming back needs a fresh pick. A
        // pick in the strip starts navigation as soon as it is bound.
        if (recentAdapter.getSelectedItemCount() == 1) {
            recentAdapter.clearSelections();
        }
    }

    /**
     * The same reset as onPause, repeated when the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        recipientMobile = ""; // reset to indicate that no smart select is set

        if (recentAdapter.getSelectedItemCount() == 1) {
            recentAdapter.clearSelections();
        }
    }

    /**
     * The same reset as onPause, repeated when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        recipientMobile = ""; // reset to indicate that no smart select is set

        if (recentAdapter.getSelectedItemCount() == 1) {
            recentAdapter.clearSelections();
        }
    }

    /**
     * Builds an ApiRequests call tagged "getRecentList" with no parameters. Its onMessage callback
     * rebuilds recentItems from the JSON array in the response and refreshes the strip.
     */
    public final void loadRecentList() {
        HashMap<String, String> data = new HashMap<>();

        // get recent list api
        new ApiRequests(
                new StatusCallback() {
                    @Override
                    public void onStatusUpdate(String downloadInfo, int responseCode, String response) {
                        Log.i("responseCode", "" + responseCode);
                        // Only a 401 status is shown to the user; any other status is just logged.
                        if (responseCode == 401) {
                            Toast.makeText(getActivity(), "Get Recent List Failed.", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onMessage(String responseText, String responseCode) {
                        try {
                            // The tag check ignores messages that belong to other requests.
                            if (responseCode.equalsIgnoreCase("getRecentList")) {
                                JSONArray result = new JSONArray(responseText);

                                // Cleared before refilling so repeated loads do not duplicate
                                // entries. A body that is not a JSON array throws before this
                                // line, so the old entries stay.
                                recentItems.clear();

                                for (int i = 0; i < result.length(); i++) {
                                    // optString returns an empty string for a missing key instead
                                    // of throwing, so partial rows still appear.
                                    recentItems.add(new RecentItem(result.getJSONObject(i).optString("userlogin_uid"),
                                            result.getJSONObject(i).optString("name"), result.getJSONObject(i).optString("mobile_no"),
                                            result.getJSONObject(i).optString("user_profile_pic")));
                                }

                                recentAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            // Errors are only logged. If a row fails partway through the loop, the
                            // rows added so far stay in the list without a notify call.
                            e.printStackTrace();
                        }
                    }
                },
                data,
                getResources().getString(R.string.api_get_recent_list),
                "getRecentList",
                com.android.volley.Request.Priority.NORMAL
        );
    }

    /**
     * Looks up every view, wires the listeners and sets the default mobile-number mode, then
     * changes the layout for the session's "from" mode and starts the matching load. The dialog is
     * created last, after those requests have been started.
     */
    public void setupViews(View view) {
        accountLabelText = view.findViewById(R.id.tv_rpn);
        accountInput = view.findViewById(R.id.edt_recipient_account);
        accountInput.requestFocus();
        payerNameText = view.findViewById(R.id.edt_payer_name1);
        cardView = view.findViewById(R.id.materialCardView3);
        cardNameText = view.findViewById(R.id.card_name_ft);
        cardNameText.setText(SessionStore.data.get("accountType"));
        cardNumberText = view.findViewById(R.id.card_no_ft);
        // The sender's account number from the session is grouped in blocks of four for display.
        cardNumberText.setText(formatMask(SessionStore.data.get("accountNo"), "#### #### #### ####"));
        balanceText = view.findViewById(R.id.card_balance_ft);
        balanceText.setText(SessionStore.data.get("sender_balance"));
        brandLogo = view.findViewById(R.id.card_brand_logo_ft);
        brandText = view.findViewById(R.id.textView2_ft);

        // enable horizontal scrolls
        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        recentList = view.findViewById(R.id.rv_recent_list);
        recentList.setLayoutManager(horizontalLayoutManager);
        recentList.setHasFixedSize(true);
        // The strip is horizontal. Caching up to 30 item views keeps scrolling back from rebinding
        // them.
        recentList.setItemViewCacheSize(30);
        recentList.setDrawingCacheEnabled(true);
        recentList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recentList.setScrollbarFadingEnabled(true);
        recentList.setAdapter(recentAdapter);
        view.findViewById(R.id.account_list_layout).setOnClickListener(clickListener);
        // A tap selects a recent recipient through selectRecentItem; long presses are ignored.
        recentList.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), recentList, new ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        selectRecentItem(position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                })
        );

        showBalanceCard(brandLogo, brandText, balanceText);

        // reference number
        referenceInput = view.findViewById(R.id.edt_receipent_ref);
        // amount
        amountInput = view.findViewById(R.id.edt_amount);

        // remarks
        remarkInput = view.findViewById(R.id.edt_remark);

        // recipient type radio
        accountNoRadio = view.findViewById(R.id.radioAccountNo);
        // The two radios set recipientType and decide which empty-field error validateInputs
        // shows.
        mobileNoRadio = view.findViewById(R.id.radioMobileNo);
        nextButton = view.findViewById(R.id.btn_transfer_next);
        accountPicker = view.findViewById(R.id.picker_acc_sel);
        subtitleText = view.findViewById(R.id.tv_fundtransfer_subtitle);

        // attach on click listener
        accountPicker.setOnClickListener(clickListener);
        // The picker, the radios, Next, the account field, the reference field, the amount field
        // and the contact button all share clickListener and are told apart by view id.
        accountNoRadio.setOnClickListener(clickListener);
        mobileNoRadio.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        accountInput.setOnFocusChangeListener(focusListener);
        accountInput.setOnClickListener(clickListener);
        // set input type none to prevent default soft keyboard call on focus
        referenceInput.setInputType(InputType.TYPE_NULL);
        // With TYPE_NULL input, this field is filled only through the dialog opened by the focus
        // and click handlers.
        referenceInput.setOnFocusChangeListener(focusListener);
        referenceInput.setOnClickListener(clickListener);
        amountInput.setOnClickListener(clickListener);
        amountInput.setOnFocusChangeListener(focusListener);
        contactButton = view.findViewById(R.id.imgbtn_contact);
        contactButton.setOnClickListener(clickListener);

        // set default selection on mobile
        mobileNoRadio.setChecked(true);
        // Mobile-number mode is the default for transfers to others.
        mobileNoRadio.setBackgroundColor(getResources().getColor(R.color.colorRedHome));
        accountNoRadio.setBackgroundColor(getResources().getColor(R.color.colorWhite));

        // recipientType is derived from whichever radio is checked, so it matches the default just
        // set.
        if (accountNoRadio.isChecked()) {
            recipientType = "0";
        } else if (mobileNoRadio.isChecked()) {
            recipientType = "1";
        }

        amountInput.addTextChangedListener(amountWatcher);

        // Own-account mode hides the sender card and forces account-number mode. The recipient
        // field becomes read-only, so it can only be filled from the account dialog. The account
        // list then starts loading.
        if (SessionStore.data.get("from").equalsIgnoreCase("FundTransferOwn")) {
            cardView.setVisibility(View.GONE);
            // set default and make phone/account field readonly
            accountNoRadio.setChecked(true);
            mobileNoRadio.setChecked(false);
            // TYPE_NULL keeps the keyboard away, so the field is filled only from the account
            // dialog.
            accountInput.setInputType(InputType.TYPE_NULL);
            accountLabelText.setText("Recipient Account Number");
            accountNoRadio.setVisibility(View.GONE);
            mobileNoRadio.setVisibility(View.GONE);
            contactButton.setVisibility(View.GONE);
            recipientType = "0";
            accountInput.setHint(getString(R.string.txt_recipient_acc));
            payerNameText.setText("Own Account Transfer");

            loadAccountList();
        } else if (SessionStore.data.get("from").equalsIgnoreCase("float")) {
            // Float mode mirrors own-account mode and also shows the float balance in the
            // subtitle.
            cardView.setVisibility(View.GONE);
            // float_balance is parsed as a double and shown with grouping and two decimals; for
            // example 1234.5 becomes "1,234.50".
            DecimalFormat formatter = new DecimalFormat("#,###.00");
            subtitleText.setText(String.format(Locale.getDefault(), "You have RM%s available to be transferred",
                    formatter.format(Double.parseDouble(SessionStore.data.get("float_balance")))
            ));

            // set default and make phone/account field readonly
            accountNoRadio.setChecked(true);
            mobileNoRadio.setChecked(false);
            accountInput.setInputType(InputType.TYPE_NULL);
            accountNoRadio.setVisibility(View.GONE);
            mobileNoRadio.setVisibility(View.GONE);
            contactButton.setVisibility(View.GONE);
            recipientType = "0";
            accountInput.setHint(getString(R.string.txt_recipient_acc));

            loadAccountList();
        } else{

            // Transfers to others show the recent recipients strip and load it.
            recentList.setVisibility(View.VISIBLE);
            loadRecentList();

            if (mobileNoRadio.isChecked()){

            }
        }
        // account list dialog
        accountDialog = new SelectionDialog(getActivity());
        // Every dismissal, including one without a choice, goes through onAccountPicked. That
        // method ignores an empty selection.
        accountDialog.setOnDismissListener(di -> onAccountPicked(di));
        accountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done action only hides the keyboard. Validation for transfers to others
                // happens when the field loses focus.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ((BaseActivity) getActivity()).hideKeyboard();
                }
                // Returning false lets the system's default handling of the action run as well.
                return false;
            }
        });
    }


    /**
     * Keeps at most one recent item selected.
     */
    public final void selectRecentItem(int position) {
        // Any earlier selection is cleared first, so the toggle below leaves only the tapped item
        // selected. The transfer itself starts in onBindViewHolder when that item is drawn as
        // selected.
        if (recentAdapter.getSelectedItemCount() == 1) {
            recentAdapter.clearSelections();
        }

        recentAdapter.toggleSelection(position);
    }

    /**
     * Load account lists
     */
    public final void loadAccountList() {
        // Requests the user's accounts (listacctype=fundtransfer, tag "ListAcc") and fills
        // accountLabels, the display texts, and accountNumbers, the raw numbers, as arrays with
        // matching indexes. It also sets up the picker and restores its saved position.
        HashMap<String, String> data = new HashMap<>();
        data.put("listacctype", "fundtransfer");

        // api
        new ApiRequests(
                new StatusCallback() {
                    @Override
                    public void onStatusUpdate(String downloadInfo, int responseCode, String response) {
                        Log.i("responseCode", "" + responseCode);
                        if (responseCode == 401) {
                            Toast.makeText(getActivity(), "No Card Available.", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onMessage(String responseText, String responseCode) {
                        try {
                            // Only the "ListAcc" reply is handled; other tags are ignored.
                            if (responseCode.equalsIgnoreCase("ListAcc")) {
                                JSONArray result = new JSONArray(responseText);

                                // Float mode lists every returned account, with no exclusion and
                                // no minimum count.
                                if (SessionStore.data.get("from").equals("float")) {
                                    List<String> labels = new ArrayList<>();
                                    List<String> accountNumbers = new ArrayList<>();

                                    for (int i = 0; i < result.length(); i++) {
                                        // Each label is the account number, a newline, then the
                                        // type, " RM " and the amount. For example "123",
                                        // "Savings" and "50.00" give "123\nSavings RM 50.00".
                                        labels.add(
                                                result.getJSONObject(i).getString("accountNo")
                                                .concat("\n" + result.getJSONObject(i).getString("accountType"))
                                                .concat(" RM ")
                                                .concat(result.getJSONObject(i).getString("amount"))
                                        );

                                        accountNumbers.add(result.getJSONObject(i).getString("accountNo"));
                                    }

                                    // set accounts to be selected in the dialog
                                    accountLabels = labels.toArray(new String[labels.size()]);
                                    // account numbers matching the labels
                                    FundTransferFragment2.this.accountNumbers = accountNumbers.toArray(
                                            new String[accountNumbers.size()]
                                    );

                                    // Picker positions run from 0 to n-1 and line up with the
                                    // label array.
                                    accountPicker.setMinValue(0);
                                    accountPicker.setMaxValue(accountLabels.length - 1);
                                    accountPicker.setDisplayedValues(accountLabels);

                                    // Restores a picker position saved in the session under this
                                    // key. A value that is not a number throws and is caught
                                    // below.
                                    if (SessionStore.data.get("picker_account_selection_value") != null) {
                                        accountPicker.setValue(
                                                Integer.valueOf(SessionStore.data.get("picker_account_selection_value"))
                                        );
                                    }
                                    return;
                                }

                                // With one account or none there is no other account to pick. On
                                // OK the user is sent back to the previous screen.
                                if (result.length() <= 1) {
                                    // has no other account
                                    accountPicker.setVisibility(View.GONE);
                                    showConfirmDialog("", "You do not have another account to transfer to.",
                                            true, getResources().getString(R.string.defaultDialogButton_OK), false, "",
                                            false, false, "", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                                        getActivity().onBackPressed();
                                                    }
                                                }
                                            });
                                    return;
                                }

                                List<String> labels = new ArrayList<>();
                                List<String> accountNumbers = new ArrayList<>();

                                // The account in the session's "accountNo" (the sender) is left
                                // out, so 3 returned accounts give 2 labels.
                                for (int i = 0; i < result.length(); i++) {
                                    // don't include the currently used account
                                    if (!result.getJSONObject(i).getString("accountNo")
                                            .equals(SessionStore.data.get("accountNo"))) {
                                        // Labels and numbers are added together, so a dialog
                                        // position maps to the right number in onAccountPicked.
                                        labels.add(
                                                result.getJSONObject(i).getString("accountNo")
                                                        .concat("\n" + result.getJSONObject(i).getString("accountType"))
                                                        .concat(" RM ")
                                                        .concat(result.getJSONObject(i).getString("amount"))
                                        );

                                        accountNumbers.add(result.getJSONObject(i).getString("accountNo"));
                                    }
                                }

                                // set accounts to be selected in the dialog
                                accountLabels = labels.toArray(new String[labels.size()]);
                                // account numbers matching the labels
                                FundTransferFragment2.this.accountNumbers = accountNumbers.toArray(
                                        new String[accountNumbers.size()]
                                );

                                accountPicker.setMinValue(0);
                                accountPicker.setMaxValue(accountLabels.length - 1);
                                accountPicker.setDisplayedValues(accountLabels);

                                if (SessionStore.data.get("picker_account_selection_value") != null) {
                                    accountPicker.setValue(
                                            Integer.valueOf(SessionStore.data.get("picker_account_selection_value"))
                                    );
                                }
                            }
                        } catch (Exception e) {
                            // A parse failure or missing key leaves the earlier arrays and the
                            // picker unchanged.
                            e.printStackTrace();
                        }
                    }
                },
                data,
                getResources().getString(R.string.api_account_list_with_condition),
                "ListAcc",
                com.android.volley.Request.Priority.NORMAL
        );
    }

    /**
     * Validates the recipient account
     */
    public final void validateAccount() {
        // Validates the recipient field with the server (tag "ValidateAccNo"). accountValidated is
        // reset first so a failed or pending check never leaves an old true in place.
        accountValidated = false;

        // set details
        HashMap<String, String> data = new HashMap<>();
        // The raw field text is sent as typed, together with the current recipientType. The sender
        // account type is always "0".
        data.put("account_number", accountInput.getText().toString());
        data.put("recipient_type", recipientType);
        data.put("sender_acc_type", "0");

        // api
        new ApiRequests(
                new StatusCallback() {
                    @Override
                    public void onStatusUpdate(String downloadInfo, int responseCode, String response) {
                        Log.i("responseCode", "" + responseCode);
                        if (responseCode == 401) {
                            Toast.makeText(getActivity(), "Get Account Details Failed.", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onMessage(String responseText, String responseCode) {
                        // Messages for other tags are ignored, and accountValidated keeps the
                        // false set above.
                        if (responseCode.equalsIgnoreCase("ValidateAccNo")) {
                            try {
                                JSONObject result = new JSONObject(responseText);

                                // Only an explicit user_exist of "0" means the recipient was not
                                // found. A reply without that key counts as a success.
                                if (result.has("user_exist") && result.getString("user_exist").equalsIgnoreCase("0")) {
                                    // show error on field
                                    if (SessionStore.data.get("from").equals("float")) {
                                        accountInput.setError("Invalid Account No");
                                        accountInput.requestFocus();

                                        // set hint on payer name
                                        payerNameText.setText("User Not Found");
                                    } else {
                                        // Outside float mode, the error message follows the
                                        // checked radio. The last branch covers the case where
                                        // neither radio is checked.
                                        if (mobileNoRadio.isChecked()) {
                                            accountInput.setError(getString(R.string.error_invalid_mobile_no));
                                            accountInput.requestFocus();
                                            payerNameText.setText("User Not Found");
                                        } else if (accountNoRadio.isChecked()) {
                                            accountInput.setError(getString(R.string.error_invalid_account_no));
                                            accountInput.requestFocus();
                                            payerNameText.setText("User Not Found");
                                        } else {
                                            accountInput.setError(getString(R.string.error_user_no_valid_acc));
                                            accountInput.requestFocus();
                                            payerNameText.setText("User Not Found");
                                        }
                                    }

                                    accountValidated = false;
                                } else {
                                    // optString gives an empty name if the key is missing.
                                    recipientName = result.optString("name");
                                    payerNameText.setText(recipientName);

                                    accountInput.setError(null);
                                    // Focus is cleared only on a check-only run. On the proceed
                                    // path the screen is about to change.
                                    if (!readyToProceed) accountInput.clearFocus();
                                    accountValidated = true;
                                    // Float transfers also keep the recipient's account id for the
                                    // steps that follow.
                                    if (SessionStore.data.get("from").equals("float")) SessionStore.data.put("accountId", result.optString("acc_id"));

                                    // validateInputs also copies the field values into
                                    // recipientAccount, amount, reference and remark, which are
                                    // stored just below.
                                    if (readyToProceed && validateInputs()) {
                                        // hide keyboard to prevent errors
                                        ((BaseActivity) getActivity()).hideKeyboard();
                                        SessionStore.data.put("recipientType", recipientType);
                                        SessionStore.data.put("destAcc", recipientAccount);
                                        SessionStore.data.put("amount", amount);
                                        SessionStore.data.put("reference", reference);
                                        SessionStore.data.put("recipient_name", recipientName);
                                        // When no recent item was chosen (null or empty), the typed field
                                        // text is used as the recipient mobile.
                                        SessionStore.data.put("recipient_mobile_no", recipientMobile == null || recipientMobile.isEmpty() ? accountInput.getText().toString().trim() : recipientMobile);
                                        // Filled only by a recent-item pick; after a typed entry
                                        // it holds whatever an earlier pick left.
                                        SessionStore.data.put("recipient_profile", recipientProfile);
                                        SessionStore.data.put("sender_balance", balanceText.getText().toString().trim());
                                        SessionStore.data.put("remark", remark);

                                        // Float transfers go straight to PIN entry; all other
                                        // modes go to FundTransferFragment3.
                                        if (SessionStore.data.get("from").equals("float")) {
                                            openFragment(new SecurityPinFragment(), "FundTransfer");
                                        } else {
                                            replaceFragment(new FundTransferFragment3(), true);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // A malformed reply counts as not validated and does not navigate.
                                e.printStackTrace();
                                accountValidated = false;
                            }
                        }
                    }
                },
                data,
                getResources().getString(R.string.api_validate_acc_no),
                "ValidateAccNo",
                com.android.volley.Request.Priority.NORMAL
        );
    }

    /**
     * Check if inputs are valid
     *
     * @return boolean Whether inputs are valid or not
     */
    public final boolean validateInputs() {
        // Copies all four fields into the member fields. It returns true only when the recipient
        // field is not empty for the checked radio and accountValidated is set; the amount,
        // reference and remark are captured but not checked.
        try {
            // convert input to string
            recipientAccount = accountInput.getText().toString();
            amount = amountInput.getText().toString().trim();
            reference = referenceInput.getText().toString().trim();
            remark = remarkInput.getText().toString().trim();

            boolean hasError = false;

            // When neither radio is checked, emptiness is not checked at all.
            if (accountNoRadio.isChecked()) {
                // check if account number is provided
                if (recipientAccount.isEmpty()) {
                    accountInput.setError(getString(R.string.error_enter_recipient_account));
                    hasError = true;
                }
            } else if (mobileNoRadio.isChecked()) {
                // check if mobile number is provided
                if (recipientAccount.isEmpty()) {
                    accountInput.setError(getString(R.string.error_enter_recipient_mobile));
                    hasError = true;
                }
            }

            // A recipient that was typed but not confirmed by the server still fails, without a
            // field error.
            if (!accountValidated) {
                hasError = true;
            }

            // return false if there is error in the inputs
            return !hasError;
        } catch (Exception e) {
            // Any exception while reading the fields counts as invalid input.
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Set the account to transfer
     *
     * @param di The dialog interface
     */
    private void onAccountPicked(DialogInterface di) {
        // A dismissal with no choice, such as a cancel, leaves both fields unchanged.
        if (((SelectionDialog) accountDialog).getSelectedValue().isEmpty()) {
            return;
        }

        // The field with focus decides where the choice goes. In own and float mode the account
        // field gets the raw number at the chosen position, not the multi-line label.
        if (accountInput.isFocused() && (SessionStore.data.get("from").equals("FundTransferOwn") || SessionStore.data.get("from").equals("float"))) {
            accountInput.setText(accountNumbers[((SelectionDialog) accountDialog).getSelectedPosition()]);
        } else if (referenceInput.isFocused()) {
            // The reference field gets the chosen purpose text as shown.
            referenceInput.setText(((SelectionDialog) accountDialog).getSelectedValue());
        }
    }

    /**
     * Recent-recipients adapter. SelectableAdapter tracks which positions are selected. Binding a
     * selected row highlights it and also runs the whole hand-off to the next screen.
     */
    public class RecentAdapter extends SelectableAdapter<RecentAdapter.RecentViewHolder> {
        public List<RecentItem> items;

        public class RecentViewHolder extends RecyclerView.ViewHolder {
            public MaterialCardView cardView;
            public TextView titleText;
            public ImageView imageView;

            /**
             * Caches the card, the title and the avatar view for binding; the other views are
             * looked up but not kept.
             */
            public RecentViewHolder(View itemView) {
                super(itemView);

                cardView = itemView.findViewById(R.id.mcv_adapter);

                final ConstraintLayout itemViewLayout = itemView.findViewById(R.id.cl_adapter);
                titleText = itemView.findViewById(R.id.txt_title);
                imageView = itemView.findViewById(R.id.img_title);
                View overlay = itemView.findViewById(R.id.selected_overlay);
            }
        }

        /**
         * Keeps the fragment's own list rather than a copy, so refills in loadRecentList show up
         * after notifyDataSetChanged.
         */
        public RecentAdapter(List<RecentItem> items) {
            this.items = items;
        }

        @Override
        public RecentViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View itemView =
                    LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.adapter_transfer_recent, parent, false
                    );
            return new RecentViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecentViewHolder holder, final int position) {
            // Reads the row straight from the shared list, so the position must be valid for its
            // current contents.
            final RecentItem item = items.get(position);

            holder.titleText.setText(item.getName());

            // The avatar URL is the api_domain resource plus "upload/avatar/" plus the file name.
            // Disk and memory caching are off, so each bind fetches it again. The default account
            // icon shows while loading and on error.
            com.bumptech.glide.Glide.with(FundTransferFragment2.this.getActivity()).load(
                    FundTransferFragment2.this.getResources().getString(R.string.api_domain) + "upload/avatar/" + item.getProfilePic()
            )
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true).circleCrop()
                            .error(R.drawable.ic_account_circle_black_24dp)
                            .placeholder(R.drawable.ic_account_circle_black_24dp)
                    ).into(holder.imageView);

            // A selected row is highlighted. Its details are copied into the fragment and the
            // recipient field, and the transfer proceeds without a server validation call.
            if (isSelected(position)) {
                holder.cardView.setStrokeColor(
                        FundTransferFragment2.this.getResources().getColor(R.color.colorPrimary)
                );
                holder.cardView.setStrokeWidth(2);
                holder.titleText.setTextColor(
                        FundTransferFragment2.this.getResources().getColor(R.color.colorPrimary)
                );

                // The recipient field gets the mobile number, whichever radio is checked.
                recipientMobile = item.getMobileNo();
                destAccount = item.getUid();
                selectedRecipientName = item.getName();
                recipientProfile = item.getProfilePic();
                accountInput.setText(recipientMobile);
                payerNameText.setText(selectedRecipientName);

                // These flags stand in for a server check, so validateInputs passes as long as the
                // field is not empty.
                readyToProceed = true;
                accountValidated = true;

                // hide keyboard to prevent errors
                ((BaseActivity) FundTransferFragment2.this.getActivity()).hideKeyboard();
                // recipientAccount, amount, reference and remark are read from the fields by
                // validateInputs() here.
                if (!validateInputs()) {
                    // With an empty mobile number in the row, validateInputs fails here and the
                    // row stays highlighted.
                    return;
                }
                // Same session keys as the proceed path in validateAccount, so the next screen
                // reads the same values either way.
                SessionStore.data.put("recipientType", recipientType);
                SessionStore.data.put("destAcc", recipientAccount);
                SessionStore.data.put("amount", amount);
                SessionStore.data.put("reference", reference);
                // Either branch gives the recent item's name here, because payerNameText was just
                // set to selectedRecipientName.
                SessionStore.data.put("recipient_name", recipientName == null ? payerNameText.getText().toString().trim() : selectedRecipientName);
                // An empty mobile number falls back to the field text; after the setText above
                // both hold the same value.
                SessionStore.data.put("recipient_mobile_no", recipientMobile.isEmpty() ? accountInput.getText().toString().trim() : recipientMobile);
                SessionStore.data.put("recipient_profile", recipientProfile);
                SessionStore.data.put("sender_balance", balanceText.getText().toString().trim());
                SessionStore.data.put("remark", remark);

                // In account-number mode destAcc stays as the field text. In mobile mode it
                // becomes the recent mobile number, which is also what the field holds.
                if (accountNoRadio.isChecked()) {
                    SessionStore.data.put("destAcc", recipientAccount);
                } else if (mobileNoRadio.isChecked()) {
                    SessionStore.data.put(
                            "destAcc",
                            recipientMobile.isEmpty() ? accountInput.getText().toString().trim() : recipientMobile
                    );
                }

                // The destination matches validateAccount: PIN entry for float,
                // FundTransferFragment3 for the rest.
                if (SessionStore.data.get("from").equals("float")) {
                    openFragment(new SecurityPinFragment(), "FundTransfer");
                } else {
                    replaceFragment(new FundTransferFragment3(), true);
                }
            } else {
                // Rows that are not selected are drawn without a stroke and with black text, which
                // undoes an earlier highlight.
                holder.titleText.setTextColor(
                        FundTransferFragment2.this.getResources().getColor(R.color.colorBlack)
                );
                holder.cardView.setStrokeColor(null);
                holder.cardView.setStrokeWidth(0);
            }
        }

        /**
         * Follows the shared list's current size.
         */
        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * One recent recipient, built from the userlogin_uid, name, mobile_no and user_profile_pic
     * fields of the getRecentList reply.
     */
    public class RecentItem {
        public String uid;
        public String name;
        public String mobileNo;
        public String profilePic;

        public RecentItem(String uid, String name, String mobileNo, String profilePic) {
            this.uid = uid;
            this.name = name;
            this.mobileNo = mobileNo;
            this.profilePic = profilePic;
        }

        public String getMobileNo() {
            return mobileNo;
        }

        public String getName() {
            return name;
        }

        public String getProfilePic() {
            return profilePic;
        }

        public String getUid() {
            return uid;
        }
    }

    /**
     * A successful result with request code 0 is treated as a picked contact. Its phone number
     * fills the recipient field and is validated.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            accountInput.setText(getContactPhoneNumber(data));

            // unset readyToProceed flag
            readyToProceed = false;
            // readyToProceed was cleared just above, so a valid contact only shows the recipient's
            // name and does not navigate.
            validateAccount();
        }
    }

    /**
     * Sets the toolbar title, inflates the layout and wires it through setupViews before returning
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ((BaseActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.title_transfer));
        View view = inflater.inflate(R.layout.fragment_fund_transfer, container, false);
        // setupViews also starts the account-list or recent-list request, so those requests begin
        // as soon as the view is created.
        setupViews(view);

        return view;
    }
}
