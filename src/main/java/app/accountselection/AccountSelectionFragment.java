/*
 * Lets the user pick the account or card to pay from or receive into, for whichever flow stored
 * its name under "from" in SessionData. On each resume, onResume sets the titles and an account
 * list type for that flow, and fetchAccounts requests the list and stores the JSON array.
 * populateBalanceAccounts and populateMastercardAccounts then split that array by accountGroupID
 * into two lists, and the RecyclerView shows one of them at a time, chosen by two radio buttons. A
 * tap, caught by RecyclerTouchListener, copies the chosen Account into SessionData and moves on to
 * the next screen for the same "from" value. The views must be bound in onCreateView before
 * onResume writes to them.
 */
package app.accountselection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.payment.request.RequestPaymentFragment;
import app.qr.QrReceiveFragment;
import app.qr.QrTransferFragment;
import app.fundtransfer.FundTransferFragment;
import app.fundtransfer.FundTransferFragment2;
import app.util.Prefs;
import app.ui.GridSpacingItemDecoration;
import app.ui.payment.QuickreditPaymentFragment;

import static app.session.SessionStore.SessionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;

import org.json.JSONArray;

/**
 * Shared state lives in the public fields: accounts holds the last fetched array, the two lists
 * hold its split, and selectedAccount holds the last tapped entry.
 */
public class AccountSelectionFragment extends BaseFragment {
    /**
     * Replaced with a new instance on each repopulation, so it may wrap either list; the
     * RecyclerView's current adapter is set separately.
     */
    public AccountAdapter adapter;
    public RecyclerView recyclerView;
    public RadioButton balanceRadio, mastercardRadio;
    public TextView accountTypeView, subtitleView;
    /**
     * Rebuilt from accounts by populateBalanceAccounts; the tap handler indexes it by adapter
     * position, so its order must match what the balance adapter shows.
     */
    public List<Account> balanceAccounts = new ArrayList<>();
    /**
     * Holds every fetched entry whose accountGroupID is not "1", rebuilt in place by
     * populateMastercardAccounts.
     */
    public List<Account> mastercardAccounts = new ArrayList<>();
    /**
     * Read from SessionData in the "mpass" case to choose which list type to request.
     */
    public boolean paymentByBalance;
    public boolean paymentByEnrolledCard;
    /**
     * Last array returned by the account request; it stays null until the first response arrives.
     */
    public JSONArray accounts;
    public Account selectedAccount;
    /**
     * Fires both for the button turned off and for the one turned on; acting only when isChecked
     * prevents a second rebuild for the button that lost its check.
     */
    public RadioButton.OnCheckedChangeListener checkedChangeListener = new RadioButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            switch (buttonView.getId()) {
                case R.id.acc_type_balance:
                    if (isChecked) {
                        populateBalanceAccounts();
                    }
                    break;
                case R.id.acc_type_mastercard:
                    if (isChecked) {
                        populateMastercardAccounts();
                    }
                    break;
            }
        }
    };

    /**
     * Forces one radio on and the other off; setChecked notifies checkedChangeListener only on a
     * real change, so the list is repopulated for the button that became checked.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.acc_type_balance:
                    // The order of these two calls does not matter to checkedChangeListener,
                    // because it ignores the unchecked event.
                    balanceRadio.setChecked(true);
                    mastercardRadio.setChecked(false);
                    break;
                case R.id.acc_type_mastercard:
                    balanceRadio.setChecked(false);
                    mastercardRadio.setChecked(true);
                    break;
            }
        }
    };

    /**
     * Runs on every return to the fragment, so each resume refetches the accounts and rebuilds the
     * lists. A "from" value not matched below leaves the titles unchanged and sends no request.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Each case sets the toolbar title and subtitle and passes a list type to fetchAccounts;
        // some flows share a type, for example "entertainment" requests "mobiletopup" and
        // "make_payment" requests "RequestPaymentReceiver".
        switch (SessionData.get("from")) {
            case "FundTransferBank":
            case "FundTransferQuickash":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_send_money));
                subtitleView.setText(getString(R.string.txt_account_selection_transfer));
                fetchAccounts("casa");
                break;
            case "FundTransferOther":
            case "FundTransferOwn":
                ((BaseActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.title_transfer));
                subtitleView.setText(getResources().getString(R.string.txt_select_account));
                accountTypeView.setText(getResources().getString(R.string.txt_account_selection_send_money));
                fetchAccounts("fundtransfer_sender");
                break;
            case "ScanQRPay":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_pay_merchant));
                subtitleView.setText(getString(R.string.txt_qrpayment_title));
                accountTypeView.setText(getResources().getString(R.string.txt_account_selection_make_payment));
                fetchAccounts("qrpayment");
                break;
            case "BuyVoucher":
            case "voucher_combineqr":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_buy_voucher));
                subtitleView.setText(getString(R.string.txt_qrpayment_title));
                fetchAccounts("voucher");
                break;
            // This case changes only the subtitle and leaves the toolbar title as it was.
            case "ScanQRTransfer":
                subtitleView.setText(getString(R.string.txt_qrpayment_title));
                fetchAccounts("ScanPay");
                break;
            case "ReceiveQRTransfer":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_receive_money));
                subtitleView.setText(getResources().getString(R.string.txt_select_account));
                accountTypeView.setText(getResources().getString(R.string.txt_account_selection_receive_money));
                fetchAccounts("RequestPaymentReceiver");
                break;
            case "mpass":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_mpay_mpass));
                subtitleView.setText(getString(R.string.txt_qrpayment_title));
                // Boolean.valueOf yields true only for the text "true" in any letter case, so a
                // missing or other value counts as not allowed.
                paymentByBalance = Boolean.valueOf(SessionData.get("paymentByMPayBalance"));
                paymentByEnrolledCard = Boolean.valueOf(SessionData.get("paymentByEnrolledCard"));

                // nothing is listed when neither payment source is allowed
                if (this.paymentByBalance && this.paymentByEnrolledCard) {
                    fetchAccounts("MPass_All");
                } else if (this.paymentByBalance && !this.paymentByEnrolledCard) {
                    fetchAccounts("MPass_Balance");
                } else if (!this.paymentByBalance && this.paymentByEnrolledCard) {
                    fetchAccounts("MPass_Enrolled_card");
                }


                break;
            case "mytv":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_mytv));
                subtitleView.setText(getString(R.string.txt_qrpayment_title));
                fetchAccounts("buymalaysia_mytv");
                break;
            case "mobiletopup":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_mobile_top_up));
                subtitleView.setText(getString(R.string.txt_qrpayment_title));
                fetchAccounts("mobiletopup");
                break;
            case "billpayment":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_bill_payment));
                subtitleView.setText(getString(R.string.txt_qrpayment_title));
                fetchAccounts("billpayment");
                break;
            case "entertainment":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_entertainment));
                subtitleView.setText(getString(R.string.txt_qrpayment_title));
                fetchAccounts("mobiletopup");
                break;
            case "donate":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_donate));
                subtitleView.setText(getString(R.string.txt_donation_title));
                fetchAccounts("donation");
                break;
            case "repayment":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_walet_payment));
                subtitleView.setText(getString(R.string.subtitle_quickredit_choose_card));
                fetchAccounts("qkrdit");
                break;
            case "make_payment":
                subtitleView.setText(getString(R.string.txt_account_selection_send_money));
                fetchAccounts("RequestPaymentReceiver");
                break;
            case "insurance_purchase":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_insurance));
                subtitleView.setText(getString(R.string.txt_purchase_insurance_title));
                fetchAccounts("insurance");
                break;
            case "jalbezo":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_pay));
                subtitleView.setText(getString(R.string.txt_qrpayment_title));
                fetchAccounts("jalbezo");
                break;
            case "event":
            case "event_send":
                // Only event ids "3" and "4" change the titles; every event id, known or not,
                // requests the same "fundtransfer_sender" list.
                switch (SessionData.get("event_id")) {
                    case "3":
                        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_send_ang_pow));
                        subtitleView.setText(getString(R.string.txt_event_transfer_ang_pow_title));
                        fetchAccounts("fundtransfer_sender");
                        break;
                    case "4":
                        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_send_duit_raya));
                        subtitleView.setText(getString(R.string.txt_event_transfer_title));
                        fetchAccounts("fundtransfer_sender");
                        break;
                    default:
                        fetchAccounts("fundtransfer_sender");
                        break;
                }
                break;
            case "EnrolMpayVirtualCard":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_enrol_virtual_card));
                subtitleView.setText(getString(R.string.txt_account_selection_buy_vcn));
                fetchAccounts("buy_vcn");
                break;
            case "request_payment":
                ((BaseActivity) getActivity()).setTitle(R.string.title_send_request_for_money);
                subtitleView.setText(getResources().getString(R.string.txt_select_account));
                accountTypeView.setText(getString(R.string.txt_account_selection_receive_money));
                fetchAccounts("RequestPaymentSender");
                break;
        }
    }

    /**
     * The layout is inflated and bound here, before onResume, because onResume writes to
     * subtitleView and accountTypeView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View v = inflater.inflate(R.layout.fragment_account_selection, container, false);
        bindViews(v);
        return v;
    }

    /**
     * Wires both radios, the list's spacing and animation, and the tap handler that leads to the
     * next screen.
     */
    public final void bindViews(View v) {
        accountTypeView = v.findViewById(R.id.tv_acc_type);
        balanceRadio = v.findViewById(R.id.acc_type_balance);
        mastercardRadio = v.findViewById(R.id.acc_type_mastercard);
        // Checked before the listeners are attached, so no populate call runs now while accounts
        // is still null; the balance list becomes the default view once data arrives.
        balanceRadio.setChecked(true);
        //radio button
        balanceRadio.setOnCheckedChangeListener(checkedChangeListener);
        mastercardRadio.setOnCheckedChangeListener(checkedChangeListener);
        //text click
        balanceRadio.setOnClickListener(clickListener);
        mastercardRadio.setOnClickListener(clickListener);

        subtitleView = v.findViewById(R.id.txt_accountselection_subtitle);
        recyclerView = v.findViewById(R.id.account_sel_recycleview);
        // Passed to GridSpacingItemDecoration as a single-column grid, using the
        // fundtransfer_margin dimension for spacing.
        int spanCount = 1;
        int spacing = getResources().getDimensionPixelSize(R.dimen.fundtransfer_margin);
        boolean includeEdge = true;
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Taps are detected by RecyclerTouchListener rather than by the rows themselves, and
        // reported with the row's adapter position.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position is looked up in the list of whichever radio is checked, which is
                // the list the adapter was built from when that radio was selected.
                if (balanceRadio.isChecked()) {
                    selectedAccount = balanceAccounts.get(position);
                } else if (mastercardRadio.isChecked()) {
                    selectedAccount = mastercardAccounts.get(position);
                }

                // Ten fields of the chosen account go into SessionData for the following screens;
                // "amount" and "sender_balance" both receive the same balance text.
                SessionData.put("accountId", selectedAccount.getAccountId());
                SessionData.put("accountNo", selectedAccount.getAccountNo());
                SessionData.put("amount", selectedAccount.getAmount());
                SessionData.put("sender_balance", selectedAccount.getAmount());
                SessionData.put("accountGroupName", selectedAccount.getGroupName());
                SessionData.put("accountGroupID", selectedAccount.getGroupId());
                SessionData.put("accountType", selectedAccount.getAccountType());
                SessionData.put("acc_type_id", selectedAccount.getAccTypeId());
                SessionData.put("name", selectedAccount.getName());
                SessionData.put("expDate", selectedAccount.getExpiryDate());

                // Routes by the same "from" value that onResume used; a value with no case here
                // stores the account in SessionData but stays on this screen.
                switch (SessionData.get("from")) {
                    case "make_payment":
                        replaceFragment(new SecurityPinFragment(), true);
                        break;
                    case "FundTransferBank":
                    case "FundTransferQuickash":
                        replaceFragment(new FundTransferFragment(), true);
                        break;
                    case "FundTransferOther":
                    case "FundTransferOwn":
                        replaceFragment(new FundTransferFragment2(), false);
                        break;
                    case "ReceiveQRTransfer":
                        replaceFragment(new QrReceiveFragment(), false);
                        break;
                    case "request_payment":
                        replaceFragment(new RequestPaymentFragment(), false);
                        break;
                    // Besides SessionData, this flow also saves the account to Prefs under its own
                    // key names, such as accountID, accountBal and typeDesc, before starting
                    // SecurityPinActivity with the task cleared.
                    case "ScanQRPay":
                        Prefs.save(getActivity(), "accountID", selectedAccount.getAccountId());
                        Prefs.save(getActivity(), "accountNo", selectedAccount.getAccountNo());
                        Prefs.save(getActivity(), "accountBal", selectedAccount.getAmount());
                        Prefs.save(getActivity(), "groupName", selectedAccount.getGroupName());
                        Prefs.save(getActivity(), "groupID", selectedAccount.getGroupId());
                        Prefs.save(getActivity(), "typeDesc", selectedAccount.getAccountType());
                        Prefs.save(getActivity(), "typeID", selectedAccount.getAccTypeId());
                        Prefs.save(getActivity(), "name", selectedAccount.getName());
                        Prefs.save(getActivity(), "expDate", selectedAccount.getExpiryDate());

                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), SecurityPinActivity.class), false);
                        break;
                    case "ScanQRTransfer":
                        replaceFragment(new QrTransferFragment(),false);
                        break;
                    case "repayment":
                        replaceFragment(new QuickreditPaymentFragment(), true);
                        break;
                    // These flows all continue in SecurityPinActivity, started with the task
                    // cleared.
                    case "insurance_purchase":
                    case "mpass":
                    case "mytv":
                    case "BuyVoucher":
                    case "billpayment":
                    case "mobiletopup":
                    case "entertainment":
                    case "donate":
                    case "jalbezo":
                    case "EnrolMpayVirtualCard":
                    case "event":
                    case "event_send":
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), SecurityPinActivity.class), false);
                        break;
                    // Unlike "BuyVoucher", this flow stays in the current activity and opens
                    // SecurityPinFragment under the "VoucherAccSelection" tag.
                    case "voucher_combineqr":
                        openFragment(new SecurityPinFragment(), "VoucherAccSelection");
                        break;
                }
            }

            // Long presses are delivered here but ignored.
            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
    }

    /**
     * Shows the progress dialog, then requests the account list at api_account_list_with_condition
     * with the given type as "listacctype", tagged "ListAcc" at high priority. Results arrive on
     * the StatusCallback below.
     */
    public final void fetchAccounts(String accType) {
        ((BaseActivity) getActivity()).showProgressDialog();

        HashMap<String, String> params = new HashMap<>();
        params.put("listacctype", accType);

        new ApiRequests(new StatusCallback() {

            @Override
            public void onStatusUpdate(String versionCode, int HttpStatusCode, String message) {

                // popIfNeeded runs first in both callbacks, whatever the status.
                popIfNeeded();
                Log.i("responseCode", HttpStatusCode + "");
                // A 401 shows a toast and returns to the landing screen; other status codes are
                // only logged.
                if (HttpStatusCode == 401) {
                    Toast.makeText(getActivity(), "No Card Available.", Toast.LENGTH_LONG).show();
                    ((BaseActivity) getActivity()).navigateToLanding();
                }
            }

            @Override
            public void onMessage(String response, String TAG) {
                try {
                    popIfNeeded();
                    // The tag matches the one passed with the request; responses under any other
                    // tag are ignored.
                    if (TAG.equalsIgnoreCase("ListAcc")) {
                        // The whole response must be a JSON array; if parsing fails, the exception
                        // is printed and the lists keep their previous contents.
                        accounts = new JSONArray(response);
                        // Both lists are rebuilt on each response. The balance call does work only
                        // if its radio is checked, while the other always runs, so an empty result
                        // can hide its radio even while the balance view is showing.
                        populateBalanceAccounts();
                        populateMastercardAccounts();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, params, getString(R.string.api_account_list_with_condition), "ListAcc", com.android.volley.Request.Priority.HIGH);
    }

    /**
     * Splits accounts into balanceAccounts and shows them, but only while balanceRadio is checked;
     * otherwise it returns without changes.
     */
    public final void populateBalanceAccounts() {
        try {
            if (balanceRadio.isChecked()) {
                // Cleared first because onResume refetches on every resume; without this, entries
                // would repeat.
                balanceAccounts.clear();
                for (int i = 0; i < accounts.length(); i++) {
                    // accountGroupID "1" marks balance accounts
                    if (accounts.getJSONObject(i).optString("accountGroupID").equalsIgnoreCase("1")) {
                        // The image id argument is 0 at both call sites, and the constructor does
                        // not store it.
                        balanceAccounts.add(new Account(
                                accounts.getJSONObject(i).optString("accountGroupName"),
                                accounts.getJSONObject(i).optString("accountNo"),
                                accounts.getJSONObject(i).optString("amount"),
                                0,
                                accounts.getJSONObject(i).optString("accountId"),
                                accounts.getJSONObject(i).optString("acc_type_id"),
                                accounts.getJSONObject(i).optString("accountType"),
                                accounts.getJSONObject(i).optString("accountGroupID"),
                                accounts.getJSONObject(i).optString("name"),
                                accounts.getJSONObject(i).optString("expDate")
                        ));
                    }
                }
                // An empty result replaces the subtitle set in onResume; the empty adapter is
                // still installed, so old rows disappear.
                if (balanceAccounts.isEmpty()) {
                    subtitleView.setText("No Balance Account");
                }
                // A fresh adapter wraps the list itself, so the adapter and the tap handler read
                // the same entries.
                adapter = new AccountAdapter(balanceAccounts);
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects every entry whose accountGroupID is not "1", including entries with no group id,
     * since optString returns an empty string for a missing key. For entries in groups "1", "2"
     * and "3", those in "2" and "3" land here.
     */
    public final void populateMastercardAccounts() {
        try {
            // Cleared before each rebuild so repeated fetches do not duplicate entries.
            mastercardAccounts.clear();

            for (int i = 0; i < accounts.length(); i++) {
                if (!accounts.getJSONObject(i).optString("accountGroupID").equalsIgnoreCase("1")) {
                    mastercardAccounts.add(new Account(
                            accounts.getJSONObject(i).optString("accountGroupName"),
                            accounts.getJSONObject(i).optString("accountNo"),
                            accounts.getJSONObject(i).optString("amount"),
                            0,
                            accounts.getJSONObject(i).optString("accountId"),
                            accounts.getJSONObject(i).optString("acc_type_id"),
                            accounts.getJSONObject(i).optString("accountType"),
                            accounts.getJSONObject(i).optString("accountGroupID"),
                            accounts.getJSONObject(i).optString("name"),
                            accounts.getJSONObject(i).optString("expDate")
                    ));
                }
            }

            // With no such accounts, the radio is hidden and the subtitle replaced; onMessage
            // calls this after the balance populate, so this message wins when both lists are
            // empty.
            if (mastercardAccounts.isEmpty()) {
                mastercardRadio.setVisibility(View.GONE);
                subtitleView.setText("No Fenwick Mastercard Account");
                // The empty adapter is installed only when this list is on view, which clears old
                // rows; the balance view is left alone.
                if (mastercardRadio.isChecked()) {
                    recyclerView.setAdapter(new AccountAdapter(mastercardAccounts));
                }
            } else {
                // The adapter is created even when the balance list is on view, but the
                // RecyclerView receives it only while this radio is checked.
                adapter = new AccountAdapter(mastercardAccounts);
                if (mastercardRadio.isChecked()) {
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holder for one row of the fetched array, with every value kept as the string read from JSON.
     */
    public class Account {
        public String
                groupId, groupName, accountType, accountNo, accountId, accTypeId, name,expiryDate;
        public String amount;

        /**
         * Arguments arrive in a different order from the fields: paramName fills groupName,
         * paramNo fills accountNo, and imageId is not stored.
         */
        public Account(String paramName, String paramNo, String paramAmount, int imageId, String accId, String accTypeId, String accountType, String accountGroupID, String name,String expiryDate) {
            this.accountId = accId;
            this.groupName = paramName;
            this.accountNo = paramNo;
            this.amount = paramAmount;
            this.accTypeId = accTypeId;
            this.accountType = accountType;
            this.groupId = accountGroupID;
            this.name = name;
            this.expiryDate = expiryDate;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getAccountType() {
            return accountType;
        }

        public String getAccTypeId() {
            return accTypeId;
        }

        public String getAmount() {
            return amount;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getAccountNo() {
            return accountNo;
        }

        public String getExpiryDate() {
            return expiryDate;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Renders a list of Account rows; it keeps the list passed in rather than a copy, so later
     * clears or additions to that list show after the next notify.
     */
    public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {
        public List<Account> accounts;

        public AccountAdapter(List<Account> accounts) {
            this.accounts = accounts;
        }

        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_accountselection_list, parent, false);
            return new AccountViewHolder(itemView);
        }

        /**
         * Views are recycled, so each bind resets the shared fields first; the type label is made
         * visible because a previous group "3" row may have hidden it.
         */
        @Override
        public void onBindViewHolder(AccountViewHolder holder, final int pos) {
            Account a = this.accounts.get(pos);
            holder.cardNameView.setText(a.getAccountType());
            holder.cardBalanceView.setText(a.getAmount());
            // The account number is shown through formatMask with a sixteen-position pattern in
            // four groups, in gold.
            holder.cardNumberView.setText(formatMask(a.getAccountNo(), "#### ##** **** ####"));
            holder.cardNumberView.setTextColor(getResources().getColor(R.color.colorGold));
            holder.cardTypeLabelView.setVisibility(View.VISIBLE);

            // The logo depends on accountGroupID and then acc_type_id. Unknown type ids in groups
            // "1" and "2" fall back to a default image, while group ids other than "1", "2" and
            // "3" set no logo.
            switch (a.getGroupId()) {
                case "1":
                    switch (a.getAccTypeId()) {
                        case "19":
                            holder.cardBrandLogo.setImageDrawable(getResources().getDrawable(R.drawable.mai_lifestyle_2));
                            break;
                        case "13":
                            holder.cardBrandLogo.setImageDrawable(getResources().getDrawable(R.drawable.kash_front));
                            break;
                        default:
                            holder.cardBrandLogo.setImageDrawable(getResources().getDrawable(R.drawable.balance_original));
                            break;
                    }
                    break;
                case "2":
                    switch (a.getAccTypeId()) {
                        case "11":
                            holder.cardBrandLogo.setImageResource(R.drawable.kash_gold_front_rotate);
                            break;
                        case "12":
                            holder.cardBrandLogo.setImageResource(R.drawable.kash_gold_johor_rotate);
                            break;
                        case "6":
                            holder.cardBrandLogo.setImageResource(R.drawable.mpay_virtual_card);
                            break;
                        case "16":
                            holder.cardBrandLogo.setImageResource(R.drawable.negaraku_vcn_front);
                            break;
                        default:
                            holder.cardBrandLogo.setImageResource(R.drawable.mastercard_design_mc_rotate);
                            break;
                    }
                    break;
                // Group "3" rows show the expiry date in the balance field and no type label; an
                // unknown type id clears the logo.
                case "3":
                    holder.cardTypeLabelView.setVisibility(View.GONE);
                    holder.cardBalanceView.setText(a.getExpiryDate());
                    if (a.getAccTypeId().equals("8")) {
                        holder.cardBrandLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_visa_logo));
                    } else if (a.getAccTypeId().equals("7")) {
                        holder.cardBrandLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_mastercard_logo));
                    } else {
                        holder.cardBrandLogo.setImageDrawable(null);
                    }
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return this.accounts.size();
        }

        /**
         * Holds the five views of one row, looked up once when the row is inflated.
         */
        public class AccountViewHolder extends RecyclerView.ViewHolder {
            public TextView cardNameView, cardNumberView, cardBalanceView, cardTypeLabelView;
            public ImageView cardBrandLogo;

            public AccountViewHolder(View itemView) {
                super(itemView);

                cardNameView = itemView.findViewById(R.id.card_name);
                cardNumberView = itemView.findViewById(R.id.card_no);
                cardBalanceView = itemView.findViewById(R.id.card_balance);
                cardTypeLabelView = itemView.findViewById(R.id.textView2);
                cardBrandLogo = itemView.findViewById(R.id.card_brand_logo);
            }
        }
    }

    /**
     * Turns raw touches on the RecyclerView into item taps and long presses, each reported with
     * the view under the finger and its position.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final OnItemClickListener listener) {
            this.listener = listener;

            // The detector decides what counts as a tap or a long press; it is built once per
            // listener.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                // Returning true on a single tap-up is what makes gestureDetector.onTouchEvent
                // return true, which triggers onItemClick in onInterceptTouchEvent.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                // The row is found from the event coordinates because the detector gives no view;
                // nothing is reported when no row is under the finger.
                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        public OnItemClickListener listener;
        public GestureDetector gestureDetector;

        /**
         * Each touch event passes through here. The detector is fed only while a row lies under
         * the finger and a listener exists, because the && stops at the first false term.
         */
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildPosition(child));
            }
            // Always returns false, so the RecyclerView keeps handling scrolls and flings; the tap
            // is reported as a side effect rather than by taking over the gesture.
            return false;
        }

        /**
         * Not reached in practice, since onInterceptTouchEvent never claims the gesture.
         */
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    /**
     * Callback pair used by RecyclerTouchListener; the fragment's implementation acts only on
     * onItemClick.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
