/*
 * Lists the user's enrolled bank accounts as swipeable cards and routes each card's buttons to
 * transfer, resubmission, edit or delete screens. setupViews wires the views and adapter to the
 * fragment's accounts list and then calls loadBankAccounts, which requests the list through
 * ApiRequests. The callback clears and refills that same list in place and notifies the adapter,
 * so the pager shows new data without a new adapter. Page changes and button taps write the chosen
 * account's fields into the shared SessionData map for later screens. The value under "from" in
 * that map decides whether cards show transfer controls or edit and delete controls.
 */
package app.fundtransfer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.AppFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;

import app.session.SessionStore;

import static app.session.SessionStore.SessionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import mpay.apps.mpaywallet.ui.ScrollingPagerIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankAccountFragment extends AppFragment {

    /**
     * Backing list for the adapter. loadBankAccounts clears and refills it in place, so it must
     * stay the same instance that setupViews hands to the adapter.
     */
    public List<BankAccount> accounts = new ArrayList<>();
    public BankAccountAdapter adapter;
    public TextView emptyText;
    /**
     * Number of accounts kept from the last response. It is reset to zero before each parse and
     * decides whether the empty prompt appears.
     */
    public int accountCount = 0;
    public ViewPager2 viewPager;
    public ScrollingPagerIndicator pagerIndicator;


    public ImageButton addBankButton;



    /**
     * Sends the account-list request with an empty parameter map, the tag "BankAccountList" and
     * high priority. The callback below uses emptyText and adapter, so it relies on setupViews
     * having created them first.
     */
    public final void loadBankAccounts() {
        HashMap<String, String> params = new HashMap<>();
StatusCallback callback=new StatusCallback() {
    @Override
    public void onStatusUpdate(final String response, int responseCode, String status) {
        Log.i("responseCode", "" + responseCode);

        // A 401 response shows a toast and sends the user back to the landing screen through the
        // hosting BaseActivity. No other code is handled here.
        if (responseCode == 401) {
            Toast.makeText(getActivity(), "No Card Available.", Toast.LENGTH_LONG).show();
            ((BaseActivity) getActivity()).navigateToLanding();
        }
    }

    @Override
    public void onMessage(String curMessage, String identifier) {

        try {
            // Only messages tagged BankAccountList are parsed. Any other identifier skips straight
            // to the adapter refresh.
            if (identifier.equalsIgnoreCase("BankAccountList") && curMessage != null) {
                // Clearing first means a repeated load replaces the cards instead of appending
                // duplicates.
                accounts.clear();
                accountCount = 0;
                JSONObject rootObject = new JSONObject(curMessage);
                // The bankacclist field is read with getString and then parsed again as a
                // JSONArray. If the field is absent, getString throws and the catch block still
                // refreshes the adapter.
                String dataList = rootObject.getString("bankacclist").toString();
                JSONArray data_result_JsonArray = new JSONArray(dataList);

                if(data_result_JsonArray.length()>0) {
                    for (int i = 0; i <data_result_JsonArray.length(); i++){
                        // Only entries whose bank_id is "9000" are kept. For example, a
                        // three-entry array with one such id yields one card and accountCount 1.
                        if(data_result_JsonArray.getJSONObject(i).optString("bank_id").equalsIgnoreCase("9000")) {
                            // The constructor order is bankId, accountNumber, description,
                            // docStatusId, bankInfoId, bankName, accountTypeId, bankCode, so
                            // bank_id fills both bankId and bankCode.
                            accounts.add(new BankAccount(data_result_JsonArray.getJSONObject(i).optString("bank_id"),
                                    data_result_JsonArray.getJSONObject(i).optString("acc_no"),
                                    data_result_JsonArray.getJSONObject(i).optString("acc_desc"),
                                    data_result_JsonArray.getJSONObject(i).optString("doc_status_id"),
                                    data_result_JsonArray.getJSONObject(i).optString("bankinfo_id"),
                                    data_result_JsonArray.getJSONObject(i).optString("bank_name"),
                                    data_result_JsonArray.getJSONObject(i).optString("acctype_id"),
                                    data_result_JsonArray.getJSONObject(i).optString("bank_id")));
                            accountCount++;
                        }
                    }

                    // A non-empty array with no matching entries is handled like an empty one: the
                    // empty text and the enrol prompt both appear.
                    if(accountCount == 0){
                        emptyText.setVisibility(View.VISIBLE);

                        // Asks whether to enrol an account. The else branch below shows the same
                        // dialog for an empty array.
                        showConfirmDialog("", getResources().getString(R.string.error_quickash_empty), true,
                                getResources().getString(R.string.defaultDialogButton_OK), true,
                                getResources().getString(R.string.defaultDialogButton_NO), false, false, "",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // -1 is DialogInterface.BUTTON_POSITIVE, so only the OK
                                        // button opens enrolment. Other buttons do nothing in this
                                        // listener.
                                        if (which == -1) {
                                            replaceFragment(new EnrolBankAccountFragment(), true);
                                        }
                                    }
                                });
                    }
                }
                else{
                    emptyText.setVisibility(View.VISIBLE);

                    showConfirmDialog("", getResources().getString(R.string.error_quickash_empty), true,
                            getResources().getString(R.string.defaultDialogButton_OK), true,
                            getResources().getString(R.string.defaultDialogButton_NO), false, false, "",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    if (which == -1) {
                                        replaceFragment(new EnrolBankAccountFragment(), true);
                                    }
                                }
                            });
                }
            }
            // Runs for every message, including ignored identifiers, so the pager always reflects
            // what the list currently holds.
            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            // After a parse failure the list may be partly filled or empty. The refresh keeps the
            // pager consistent with whatever it holds.
            adapter.notifyDataSetChanged();
            e.printStackTrace();
        }
    }
};

        new ApiRequests(callback, params, getResources().getString(R.string.api_transferfund_bank_account_list), "BankAccountList", com.android.volley.Request.Priority.HIGH);
    }

    /**
     * Dispatches by view id. Only the add-bank button is handled, and it opens enrolment with the
     * same call the empty prompt uses.
     */
    public View.OnClickListener addBankClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgbtn_add_bank:
                replaceFragment(new EnrolBankAccountFragment(), true);
                break;

        }
    }
};

    /**
     * Sets up the views and then starts the load itself, so the callback always finds emptyText
     * and adapter already assigned.
     */
    public final void setupViews(View v) {
        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.send_money));
        emptyText = v.findViewById(R.id.txt_no_enrolled_account);




        addBankButton = v.findViewById(R.id.imgbtn_add_bank);
        addBankButton.setOnClickListener(addBankClickListener);


        // The adapter receives the fragment's own list, so the clear and add calls in
        // loadBankAccounts are exactly what it displays.
        adapter = new BankAccountAdapter(accounts);
        viewPager = v.findViewById(R.id.viewpager2);
        // Keeps up to three pages on each side of the current page laid out.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
        pagerIndicator = v.findViewById(R.id.scrolling_pager_indicator);
        pagerIndicator.attachToPager(viewPager);
        // The dot count is taken from the list size at this moment, before loadBankAccounts has
        // returned.
        pagerIndicator.setDotCount(accounts.size());


        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            // Each selection records the shown account's number and bank name in SessionData for
            // later screens.
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            // position indexes the same list the adapter shows, so it stays in range as long as
            // the two share that list.
            BankAccount account=accounts.get(position);
                SessionData.put("acc_no", account.getAccountNumber());
                SessionData.put("bank_name", account.getBankName());
            }
        });

        loadBankAccounts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bank_account_selection, container, false);


        setupViews(v);
        return v;
    }

    /**
     * An inner class so it can reach the fragment's replaceFragment, showConfirmDialog,
     * getResources and getActivity. It keeps the reference it is given, which is the fragment's
     * accounts list.
     */
    public class BankAccountAdapter extends RecyclerView.Adapter<BankAccountAdapter.BankAccountViewHolder> {
        public List<BankAccount> accounts;


        public BankAccountAdapter(List<BankAccount> accounts) {
            this.accounts = accounts;
        }

        @Override
        public BankAccountAdapter.BankAccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_bank_account_list, parent, false);
            BankAccountViewHolder viewHolder = new BankAccountAdapter.BankAccountViewHolder(view);
            return viewHolder;
        }
        @Override
        public int getItemCount() {
            return accounts.size();
        }

        /**
         * Binds each card in three passes. First, the document status sets the status text and the
         * transfer button. Next, the "banksettings" origin overrides those with edit controls.
         * Last, the bank id picks the logo.
         */
        @Override
        public void onBindViewHolder(final BankAccountViewHolder holder, int position) {
            final BankAccount bankAccount = accounts.get(position);
            // Maps docStatusId as follows: "1" or "3" is pending, "2" is resubmit, "4" or "6" is
            // approved, "5" is rejected. Anything else shows "n/a" and hides the button.
            switch (bankAccount.getDocStatusId()) {
                case "1":
                case "3":
                    holder.statusText.setText("Pending Approval");
                    holder.transferButton.setVisibility(View.GONE);
                    holder.pendingStatusText.setVisibility(View.VISIBLE);
                    holder.pendingStatusText.setText("Pending Approval");
                    break;
                case "2": //document resubmission
                    holder.statusText.setText("Resubmit Document");
                    holder.transferButton.setVisibility(View.VISIBLE);
                    holder.pendingStatusText.setVisibility(View.GONE);
                    holder.transferButton.setText("Resubmit");
                    holder.transferButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stores the resubmission origin in SessionData before opening
                            // BankStatementFragment.
                            SessionData.put("from", "resubmitbankdocument");
                            replaceFragment(new BankStatementFragment(), true);
                        }
                    });
                    break;
                case "4":
                case "6":
                    holder.statusText.setText("Approved");
                    holder.transferButton.setVisibility(View.VISIBLE);
                    holder.transferButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The stored bank code is bank_id as copied during parsing.
                            // SessionStore.isFundTransfer then decides whether
                            // FundTransferFragment or AccountSelectionFragment opens.
                            SessionData.put("bank_id", bankAccount.getBankCode());

                            if (SessionStore.isFundTransfer) {
                                replaceFragment(new FundTransferFragment(), true);
                            } else {
                                replaceFragment(new AccountSelectionFragment(), true);
                            }

                        }
                    });
                    // For bank id "9000" the approved button is relabelled and the pending text
                    // hidden. Other ids keep the label from the layout.
                    if (bankAccount.getBankId().equals("9000")) {
                        holder.transferButton.setText("Deposit Money");
                        holder.pendingStatusText.setVisibility(View.GONE);
                    }
                    break;
                case "5": //account rejected
                    holder.statusText.setText("Account Rejected");
                    holder.transferButton.setVisibility(View.GONE);
                    holder.pendingStatusText.setVisibility(View.VISIBLE);
                    holder.pendingStatusText.setText("Account Rejected");
                    break;
                default:
                    holder.statusText.setText("n/a");
                    holder.transferButton.setVisibility(View.GONE);
                    break;
            }

            // Only the banksettings origin changes anything here. Because this pass runs after the
            // status switch, it overrides the transfer button that switch set.
            switch (SessionStore.SessionData.get("from")) {
                case "banksettings":

                    if (bankAccount.getDocStatusId().equals("2")) {
                        holder.resubmitButton.setVisibility(View.VISIBLE);
                        holder.resubmitButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SessionData.put("from", "resubmitbankdocument");
                                replaceFragment(new BankStatementFragment(), true);
                            }
                        });
                    }

                    // In settings mode the transfer button is hidden whatever the status pass
                    // decided, and edit takes its place.
                    holder.transferButton.setVisibility(View.GONE);
                    holder.editButton.setVisibility(View.VISIBLE);
                    holder.editButton.setText(getResources().getString(R.string.btn_edit));
                    // Tapping edit reveals delete and back. The delete listener is only attached
                    // once edit has been tapped.
                    holder.editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View btnEdit) {
                            holder.deleteButton.setVisibility(View.VISIBLE);
                            holder.deleteButton.setText(getResources().getString(R.string.btn_delete));
                            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View btnDelete) {
                                    showConfirmDialog("", "Are you sure you want to delete this bank account?", true,
                                            getResources().getString(R.string.defaultDialogButton_OK), true,
                                            getResources().getString(R.string.defaultDialogButton_NO), false, false, "",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // On OK, stores the deletebank origin and the
                                                    // account's bankinfo_id in SessionData, then opens
                                                    // SecurityPinActivity through
                                                    // startActivityClearTask.
                                                    if (which == -1) {
                                                        SessionData.put("from", "deletebank");
                                                        SessionData.put("bankinfo_id", bankAccount.getBankInfoId());
                                                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), SecurityPinActivity.class), false);
                                                    }
                                                }
                                            });

                                }
                            });
                            holder.backButton.setText(getResources().getString(R.string.btn_back));
                            holder.backButton.setVisibility(View.VISIBLE);
                            // Back hides delete and itself and restores the edit label, returning
                            // the card to its state before edit was tapped.
                            holder.backButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View btnBack) {
                                    holder.deleteButton.setVisibility(View.GONE);
                                    holder.editButton.setVisibility(View.VISIBLE);
                                    holder.editButton.setText(getResources().getString(R.string.btn_edit));
                                    holder.backButton.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
            }

            // Only bank id "9000" sets a logo. Other ids leave the logo view unchanged.
            switch (bankAccount.getBankId()) {
                case "9000":
                    holder.logoImage.setImageResource(R.drawable.quickash2_logo);
                    break;

            }

            holder.accountDescriptionText.setText(bankAccount.getDescription());
            // Shows the account number with its type label. For example, "12345" with
            // accountTypeId "0" shows "12345 (Savings)", and an unknown type shows "12345 ()".
            holder.accountNumberText.setText(bankAccount.getAccountNumber() + " (" + bankAccount.getAccountTypeName() + ")");
        }



        /**
         * Holds one card's views, looked up once per inflated item and reused each time
         * RecyclerView rebinds it.
         */
        public class BankAccountViewHolder extends RecyclerView.ViewHolder {
        public ImageView logoImage;
        public TextView accountNumberText, statusText, accountDescriptionText, pendingStatusText;
        public Button transferButton, editButton, deleteButton, backButton, resubmitButton;

            public BankAccountViewHolder(View itemView) {
                super(itemView);
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int width = display.getWidth();
                accounts.size();

                pendingStatusText = itemView.findViewById(R.id.iv_pending_status);
                logoImage = itemView.findViewById(R.id.txt_title);
                ConstraintLayout btnLayout = itemView.findViewById(R.id.btn_layout);
                transferButton = itemView.findViewById(R.id.btn_transfer);
                editButton = itemView.findViewById(R.id.btn_edit);
                deleteButton = itemView.findViewById(R.id.btn_delete);
                backButton = itemView.findViewById(R.id.btn_back);
                resubmitButton = itemView.findViewById(R.id.btn_resubmit);
                accountNumberText = itemView.findViewById(R.id.txt_accountNumber);
                accountDescriptionText = itemView.findViewById(R.id.txt_account_description);
                statusText = itemView.findViewById(R.id.txt_status);
            }
        }

    }

    /**
     * Holds one parsed account entry. Every field is the raw string from the JSON, empty where the
     * key was missing because optString was used.
     */
    public class BankAccount {


        public String bankId, accountNumber, accountTypeId, description, docStatusId, bankInfoId, bankCode, bankName;

        public BankAccount(String bankId, String accountNumber, String description, String docStatusId, String bankInfoId, String bankName, String accountTypeId, String bankCode) {
            this.bankId = bankId;
            this.accountNumber = accountNumber;
            this.description = description;
            this.docStatusId = docStatusId;
            this.bankInfoId = bankInfoId;
            this.bankName = bankName;
            this.accountTypeId = accountTypeId;
            this.bankCode = bankCode;
        }

        public String getDescription() {
            return description;
        }

        public String getAccountNumber() {
            return accountNumber;
        }

        /**
         * Maps accountTypeId "1", "0", "2" and "3" to display labels. Any other value gives an
         * empty string.
         */
        public String getAccountTypeName() {
            return accountTypeId.equals("1") ? "Current" : accountTypeId.equals("0") ? "Savings" : accountTypeId.equals("2") ? "Investment Account" : accountTypeId.equals("3") ? "QuicKash" : "";
        }

        public String getBankCode() {
            return bankCode;
        }

        public String getBankId() {
            return bankId;
        }

        public String getBankName() {
            return bankName;
        }

        public String getBankInfoId() {
            return bankInfoId;
        }

        public String getDocStatusId() {
            return docStatusId;
        }
    }
}
