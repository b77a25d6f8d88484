/*
 * Shows the user's enrolled bank accounts as swipeable cards and routes each card to a transfer,
 * resubmission, edit or delete flow. Each onResume requests the account list through ApiRequests,
 * and the callback refills the shared bankAccounts list in place. The adapter built in setupViews
 * holds that same list, so it is notified to redraw after each refill. Selecting a page stores the
 * card's account number and bank name in SessionStore.sessionData, and card buttons write further
 * keys there ("bank_id", "from", "bankinfo_id") before swapping fragments or starting
 * SecurityPinActivity. The "from" session value, set before this screen opens, decides whether
 * cards show transfer actions or the bank-settings edit controls.
 */
package app.fundtransfer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import mpay.apps.mpaywallet.ui.ScrollingPagerIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment owns the account list, the pager and its indicator, and every listener here reaches
 * back to it for replaceFragment, showConfirmDialog and the host BaseActivity.
 */
public class BankAccountSelectionFragment extends AppFragment {
    private ImageButton addBankButton;
    /**
     * Created once and never reassigned, because the adapter keeps a reference to this exact list.
     * Reloads must clear and add to it rather than assign a new list, or the pager would keep
     * drawing the old entries.
     */
    private List<BankAccount> bankAccounts = new ArrayList<>();
    private TextView emptyText;
    private BankAccountAdapter adapter;
    /**
     * Assigned in setupViews. onPageSelected indexes bankAccounts by the position this pager
     * reports.
     */
    ViewPager2 viewPager;
    ScrollingPagerIndicator pagerIndicator;

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the cards after returning from enrolment,
        // resubmission or the PIN screen. It runs after onCreateView, so the adapter the callback
        // notifies already exists.
        loadBankAccounts();
    }

    /**
     * Sends an empty parameter map to the bank account list endpoint, tagged "BankAccountList" at
     * HIGH priority. Parsed results arrive through onMessage and HTTP status codes through
     * onStatusUpdate.
     */
    private void loadBankAccounts() {
        HashMap<String, String> params = new HashMap<>();

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String Tag, int responseCode, String res) {
                Log.i("responseCode", responseCode + "");

                // A 401 response shows a toast and asks the host to navigate to the landing
                // screen. The cast requires the host activity to be a BaseActivity.
                if (responseCode == 401) {
                    Toast.makeText(getActivity(), "No Card Available.", Toast.LENGTH_LONG).show();
                    ((BaseActivity) getActivity()).navigateToLanding();
                }
            }

            @Override
            public void onMessage(String result, String tag) {
                try {
                    // Only responses tagged "BankAccountList" are parsed. A result with any other
                    // tag skips straight to the adapter notify with the list unchanged.
                    if (tag.equalsIgnoreCase("BankAccountList")) {
                        if (result != null) {
                            // Clearing before adding stops each resume from appending a second
                            // copy of every account.
                            bankAccounts.clear();

                            JSONObject mJSONObject = new JSONObject(result);

                            // The "bankacclist" value is read as a string and parsed again as an
                            // array. A missing key throws a JSONException, which lands in the
                            // catch below.
                            JSONArray array = new JSONArray(mJSONObject.getString("bankacclist").toString());

                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    // Each element becomes one BankAccount. optString returns ""
                                    // for absent fields, so a missing doc_status_id shows "n/a"
                                    // and a missing acctype_id gives an empty type name. The first
                                    // and last arguments both read "bank_id", so getBankId and
                                    // getBankCode return the same value.
                                    bankAccounts.add(new BankAccount(array.getJSONObject(i).optString("bank_id"), array.getJSONObject(i).optString("acc_no"), array.getJSONObject(i).optString("acc_desc"), array.getJSONObject(i).optString("doc_status_id"), array.getJSONObject(i).optString("bankinfo_id"), array.getJSONObject(i).optString("bank_name"), array.getJSONObject(i).optString("acctype_id"), array.getJSONObject(i).optString("bank_id")));
                                }
                            } else {
                                // An empty array reveals the empty-state text and offers
                                // enrolment. Only the positive button acts, opening
                                // EnrolBankAccountFragment; any other button does nothing in this
                                // listener.
                                emptyText.setVisibility(View.VISIBLE);
                                showConfirmDialog("", "Bank list empty. Do you want to add an account?", true, getResources().getString(R.string.defaultDialogButton_OK), true, getResources().getString(R.string.defaultDialogButton_NO), false, false, "", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (id == DialogInterface.BUTTON_POSITIVE) {
                                            replaceFragment(new EnrolBankAccountFragment(), true);
                                        }
                                    }
                                });
                            }

                        }
                    }

                    // This runs for any tag, including when nothing was parsed. If parsing throws
                    // first, the catch notifies instead, because the list may already have been
                    // cleared. It relies on adapter being set in setupViews, because onCreateView
                    // runs before onResume.
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    // Also notifies here, so the pager matches the list's current contents even
                    // when parsing stops partway.
                    adapter.notifyDataSetChanged();
                    e.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_transferfund_bank_account_list), "BankAccountList", com.android.volley.Request.Priority.HIGH);
    }

    /**
     * Called from onCreateView. It wires the views and creates the adapter that loadBankAccounts
     * later notifies, so it must run before the first response arrives.
     */
    private void setupViews(View view) {
        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_send_money));

        emptyText = view.findViewById(R.id.txt_no_enrolled_account);
        addBankButton = view.findViewById(R.id.imgbtn_add_bank);
        addBankButton.setOnClickListener(addBankClickListener);

        // The adapter receives the fragment's own list, not a copy, so later clear/add calls in
        // loadBankAccounts show up after notifyDataSetChanged.
        adapter = new BankAccountAdapter(bankAccounts);

        viewPager = view.findViewById(R.id.viewpager2);
        // Keeps pages up to three positions on each side of the current one created and bound, so
        // neighbouring cards are ready while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
        pagerIndicator = view.findViewById(R.id.scrolling_pager_indicator);
        pagerIndicator.attachToPager(viewPager);
        // The dot count is taken from the list size at view creation. On a first creation that is
        // usually zero, because the list is filled after onResume.
        pagerIndicator.setDotCount(bankAccounts.size());

        // Of the three callbacks, only onPageSelected does work; the other two just call the
        // superclass.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The position comes from the pager over the same list, so it indexes bankAccounts
                // directly.
                final BankAccount bank = bankAccounts.get(position);


                //save data
                SessionStore.sessionData.put("acc_no", bank.getAccountNumber());
                // Written on every selection, so these two session keys always describe the card
                // currently in view.
                SessionStore.sessionData.put("bank_name", bank.getBankName());

            }
        });
    }

    /**
     * Checks the view id, so it acts only when the add-bank button is clicked, opening the
     * enrolment fragment.
     */
    private View.OnClickListener addBankClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.imgbtn_add_bank) {
                replaceFragment(new EnrolBankAccountFragment(), true);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_bank_account_selection, container, false);

        setupViews(view);
        return view;
    }

    /**
     * Binds one card per BankAccount. The item count reads the live size of the shared list, so it
     * changes as soon as loadBankAccounts refills it.
     */
    public class BankAccountAdapter extends RecyclerView.Adapter<BankAccountAdapter.BankAccountViewHolder> {

        private List<BankAccount> accounts;

        public BankAccountAdapter(List<BankAccount> accounts) {
            this.accounts = accounts;
        }

        @Override
        public BankAccountViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_bank_account_list, viewGroup, false);
            return new BankAccountViewHolder(view);
        }

        /**
         * Attached to the edit button only in bank-settings mode. It captures the holder and the
         * account from bind time so the delete and back flows act on that card.
         */
        private class EditButtonListener implements View.OnClickListener {

            private final BankAccountViewHolder holder;
            private final BankAccount bank;

            public EditButtonListener(BankAccountViewHolder holder, BankAccount bank) {
                this.holder = holder;
                this.bank = bank;
            }

            @Override
            public void onClick(View v) {
                // Each click reveals the delete and back buttons and attaches fresh listeners that
                // carry this listener, so nested listeners reach the holder and account through
                // it.
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setText(getResources().getString(R.string.btn_delete));
                holder.deleteButton.setOnClickListener(new DeleteButtonListener(this));

                holder.backButton.setText(getResources().getString(R.string.btn_back));
                holder.backButton.setVisibility(View.VISIBLE);
                holder.backButton.setOnClickListener(new CancelEditListener(this));
            }

            /**
             * Asks for confirmation before anything is stored. The dialog result goes to
             * ConfirmDeleteListener.
             */
            private class DeleteButtonListener implements View.OnClickListener {
                private final EditButtonListener editListener;

                public DeleteButtonListener(EditButtonListener editListener) {
                    this.editListener = editListener;
                }

                @Override
                public void onClick(View v) {
                    showConfirmDialog("", "Are you sure you want to delete this bank account?", true, getResources().getString(R.string.defaultDialogButton_OK), true, getResources().getString(R.string.defaultDialogButton_NO), false, false, "", new ConfirmDeleteListener(this));
                }

                /**
                 * On the positive button, records the delete intent and the account's bankinfo_id
                 * in the session, then opens SecurityPinActivity. No request is sent here, and the
                 * PIN screen is expected to read these keys.
                 */
                private class ConfirmDeleteListener implements DialogInterface.OnClickListener {

                    private final DeleteButtonListener deleteListener;

                    public ConfirmDeleteListener(DeleteButtonListener deleteListener) {
                        this.deleteListener = deleteListener;
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // "from" is overwritten with "deletebank". This also changes what
                            // onBindViewHolder sees if cards are rebound before the mode is set
                            // again.
                            SessionStore.sessionData.put("from", "deletebank");
                            SessionStore.sessionData.put("bankinfo_id", deleteListener.editListener.bank.getBankInfoId());

                            Intent intent = new Intent(getActivity(), SecurityPinActivity.class);

                            ((BaseActivity) getActivity()).startActivityClearTask(intent, false);
                        }
                    }
                }
            }

            /**
             * Returns the card to its resting edit state, undoing what EditButtonListener.onClick
             * revealed.
             */
            private class CancelEditListener implements View.OnClickListener {
                private final EditButtonListener editListener;

                public CancelEditListener(EditButtonListener editListener) {
                    this.editListener = editListener;
                }

                @Override
                public void onClick(View v) {
                    // Hides delete and back, and shows the edit button with its label reset.
                    editListener.holder.deleteButton.setVisibility(View.GONE);
                    editListener.holder.editButton.setVisibility(View.VISIBLE);
                    editListener.holder.editButton.setText(getResources().getString(R.string.btn_edit));

                    editListener.holder.backButton.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Binds in four passes: the status switch sets labels and the transfer button, the mode
         * switch can override them, the logo switch picks an image, and the final lines set the
         * texts. Holders are recycled, so each pass sets visibility again on every bind.
         */
        @Override
        public void onBindViewHolder(BankAccountViewHolder holder, final int position) {
            final BankAccount account = accounts.get(position);

            // Document status codes: "1" and "3" show pending, "2" offers resubmission, "4" and
            // "6" are approved, "5" is rejected, and any other value shows "n/a" with the transfer
            // button hidden.
            switch (account.getDocumentStatusId()) {
                case "1":
                    holder.statusText.setText("Pending Approval");
                    holder.pendingStatusText.setText("Pending Approval");
                    holder.transferButton.setVisibility(View.GONE);
                    holder.pendingStatusText.setVisibility(View.VISIBLE);

                    break;
                case "2":
                    holder.statusText.setText("Resubmit Document");
                    holder.transferButton.setVisibility(View.VISIBLE);
                    holder.pendingStatusText.setVisibility(View.GONE);
                    holder.transferButton.setText("Resubmit");
                    // Sets "from" to "resubmitbankdocument" before opening BankStatementFragment,
                    // which is how that screen is put into resubmission mode.
                    holder.transferButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SessionStore.sessionData.put("from", "resubmitbankdocument");
                            replaceFragment(new BankStatementFragment(), true);
                        }
                    });
                    break;
                case "3":
                    holder.statusText.setText("Pending Approval");
                    holder.pendingStatusText.setText("Pending Approval");
                    holder.transferButton.setVisibility(View.GONE);
                    holder.pendingStatusText.setVisibility(View.VISIBLE);

                    break;
                case "4":
                case "6":
                    holder.statusText.setText("Approved");
                    holder.transferButton.setVisibility(View.VISIBLE);
                    holder.transferButton.setText(R.string.title_transfer);
                    holder.pendingStatusText.setVisibility(View.GONE);
                    // The approved-card click stores this account's bank code, then
                    // SessionStore.isFundTransfer chooses between FundTransferFragment and
                    // AccountSelectionFragment.
                    holder.transferButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //save data
                            SessionStore.sessionData.put("bank_id", account.getBankCode());

                            if (SessionStore.isFundTransfer) {
                                replaceFragment(new FundTransferFragment(), true);
                            } else {
                                replaceFragment(new AccountSelectionFragment(), true);
                            }
                        }
                    });
                    // Bank id "9000" only relabels the approved button to "Deposit Money". Its
                    // click behaviour is the same as for other approved cards.
                    if (account.getBankId().equals("9000")) {
                        holder.transferButton.setText("Deposit Money");
                        holder.pendingStatusText.setVisibility(View.GONE);
                    }
                    break;
                case "5":
                    holder.statusText.setText("Account Rejected");
                    holder.pendingStatusText.setText("Account Rejected");
                    holder.transferButton.setVisibility(View.GONE);
                    holder.pendingStatusText.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.statusText.setText("n/a");
                    holder.transferButton.setVisibility(View.GONE);
                    break;
            }
            //For bank managemnet settings access
            holder.resubmitButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.backButton.setVisibility(View.GONE);

            // The session's "from" value picks the card mode. Only "banksettings" changes anything
            // here; every other value leaves the status-pass result as it is.
            switch (SessionStore.sessionData.get("from")) {
                case "banksettings":
                    // In bank settings, a resubmit button appears only for status "2" and sets the
                    // same "from" value as the status-pass resubmit action.
                    if (account.getDocumentStatusId().equals("2")) {
                        holder.resubmitButton.setVisibility(View.VISIBLE);
                        holder.resubmitButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SessionStore.sessionData.put("from", "resubmitbankdocument");
                                replaceFragment(new BankStatementFragment(), true);

                            }
                        });
                    }
                    // Bank settings always hides the transfer button, whatever the status set, and
                    // shows edit. So in that mode a card can only be edited, deleted or
                    // resubmitted.
                    holder.transferButton.setVisibility(View.GONE);
                    holder.editButton.setVisibility(View.VISIBLE);
                    holder.editButton.setText(getResources().getString(R.string.btn_edit));
                    holder.editButton.setOnClickListener(new EditButtonListener(holder, account));
                    break;
                default:
                    break;
            }

            // Maps bank ids "0" through "40" and "9000" to logo drawables. Any other id sets no
            // image in this switch.
            switch (account.getBankId()){
                case "0":
                    holder.bankLogo.setImageResource(R.drawable.affinbank);
                    break;
                case "1":
                    holder.bankLogo.setImageResource(R.drawable.alliancebank);
                    break;
                case "2":
                    holder.bankLogo.setImageResource(R.drawable.ambank);
                    break;
                case "3":
                    holder.bankLogo.setImageResource(R.drawable.bankislam);
                    break;
                case "4":
                    holder.bankLogo.setImageResource(R.drawable.bankrakyat);
                    break;
                case "5":
                    holder.bankLogo.setImageResource(R.drawable.bankmuamalat);
                    break;
                case "6":
                    holder.bankLogo.setImageResource(R.drawable.bankofamerica);
                    break;
                case "7":
                    holder.bankLogo.setImageResource(R.drawable.banksimpanannasional);
                    break;
                case "8":
                    holder.bankLogo.setImageResource(R.drawable.cimbbank);
                    break;
                case "9":
                    holder.bankLogo.setImageResource(R.drawable.citibank);
                    break;
                case "10":
                    holder.bankLogo.setImageResource(R.drawable.deutschebank);
                    break;
                case "11":
                    holder.bankLogo.setImageResource(R.drawable.hongleongbank);
                    break;
                case "12":
                    holder.bankLogo.setImageResource(R.drawable.hsbcbank);
                    break;
                case "13":
                    holder.bankLogo.setImageResource(R.drawable.maybank);
                    break;
                case "14":
                    holder.bankLogo.setImageResource(R.drawable.ocbobank);
                    break;
                case "15":
                    holder.bankLogo.setImageResource(R.drawable.publicbank);
                    break;
                case "16":
                    holder.bankLogo.setImageResource(R.drawable.rhbbank);
                    break;
                case "17":
                    holder.bankLogo.setImageResource(R.drawable.standardcharteredbank);
                    break;
                case "18":
                    holder.bankLogo.setImageResource(R.drawable.royalbankofscotland);
                    break;
                case "19":
                    holder.bankLogo.setImageResource(R.drawable.uobbank);
                    break;
                case "20":
                    holder.bankLogo.setImageResource(R.drawable.affinislamicbank);
                    break;
                case "21":
                    holder.bankLogo.setImageResource(R.drawable.agrobank);
                    break;
                case "22":
                    holder.bankLogo.setImageResource(R.drawable.allianceislamicbank);
                    break;
                case "23":
                    holder.bankLogo.setImageResource(R.drawable.ambankislamic);
                    break;
                case "24":
                    holder.bankLogo.setImageResource(R.drawable.cimbislamicbank);
                    break;
                case "25":
                    holder.bankLogo.setImageResource(R.drawable.hongleongislamicbank);
                    break;
                case "26":
                    holder.bankLogo.setImageResource(R.drawable.hsbcamanah);
                    break;
                case "27":
                    holder.bankLogo.setImageResource(R.drawable.jpmorganchasebankberhad);
                    break;
                case "28":
                    holder.bankLogo.setImageResource(R.drawable.kuwaitfinancehouse);
                    break;
                case "29":
                    holder.bankLogo.setImageResource(R.drawable.maybankislamic);
                    break;
                case "30":
                    holder.bankLogo.setImageResource(R.drawable.ocbcalaminbank);
                    break;
                case "31":
                    holder.bankLogo.setImageResource(R.drawable.publicislamicbank);
                    break;
                case "32":
                    holder.bankLogo.setImageResource(R.drawable.rhbislamicbank);
                    break;
                case "33":
                    holder.bankLogo.setImageResource(R.drawable.standardcharteredsaadiq);
                    break;
                case "34":
                    holder.bankLogo.setImageResource(R.drawable.sumitomomitsuibankingcorporationmalaysiaberhad);
                    break;
                case "35":
                    holder.bankLogo.setImageResource(R.drawable.airajhibankinginvestmentcorp);
                    break;
                case "36":
                    holder.bankLogo.setImageResource(R.drawable.bankofchinamalaysiaberhad);
                    break;
                case "37":
                    holder.bankLogo.setImageResource(R.drawable.bankoftokyomitsubishiufj);
                    break;
                case "38":
                    holder.bankLogo.setImageResource(R.drawable.bnpparibasmalaysiaberhad);
                    break;
                case "39":
                    holder.bankLogo.setImageResource(R.drawable.industrialandcommercialbankofchinamalaysiaberhad);
                    break;
                case "40":
                    holder.bankLogo.setImageResource(R.drawable.mizuhobank);
                    break;
                case "9000":
                    holder.bankLogo.setImageResource(R.drawable.quickash2_logo);
                    break;

                default:
                    break;
            }

            holder.accountDescriptionText.setText(account.getAccountDescription());
            // Shows the account number followed by the type in parentheses. For example, acc_no
            // "12345" with acctype_id "1" shows "12345 (Savings)", and an unknown type shows
            // "12345 ()".
            holder.accountNumberText.setText(account.getAccountNumber() + " (" + account
                    .getAccountTypeName() + ")");
        }

        @Override
        public int getItemCount() {
            return accounts.size();
        }

        /**
         * Looks up each child view once when the holder is created, so binding only updates texts,
         * images and visibility.
         */
        public class BankAccountViewHolder extends RecyclerView.ViewHolder {


            private TextView pendingStatusText;
            private ImageView bankLogo;
            private Button transferButton;
            private Button editButton;
            private Button backButton;
            private Button deleteButton;
            private Button resubmitButton;
            private TextView accountNumberText;
            private TextView accountDescriptionText;
            private TextView statusText;

            public BankAccountViewHolder(View view) {
                super(view);

                pendingStatusText = view.findViewById(R.id.iv_pending_status);
                bankLogo = view.findViewById(R.id.txt_title);
                ConstraintLayout buttonLayout = view.findViewById(R.id.btn_layout);
                transferButton = view.findViewById(R.id.btn_transfer);
                editButton = view.findViewById(R.id.btn_edit);
                deleteButton = view.findViewById(R.id.btn_delete);
                backButton = view.findViewById(R.id.btn_back);
                resubmitButton = view.findViewById(R.id.btn_resubmit);
                accountNumberText = view.findViewById(R.id.txt_accountNumber);
                accountDescriptionText = view.findViewById(R.id.txt_account_description);
                statusText = view.findViewById(R.id.txt_status);
            }

        }
    }

    /**
     * Holds one account's fields as strings copied from the list response. Status, type and bank
     * ids are compared as strings everywhere, never parsed as numbers.
     */
    public class BankAccount {
        private String bankId;
        private String accountNumber;
        private String accountDescription;
        private String documentStatusId;
        private String bankInfoId;
        private String bankName;
        private String accountType;
        private String bankCode;

        public BankAccount(String bankId, String accountNumber, String accountDescription, String documentStatusId, String bankinfoId, String bankName, String accountType, String bankCode) {
            this.bankId = bankId;
            this.accountNumber = accountNumber;
            this.accountDescription = accountDescription;
            this.documentStatusId = documentStatusId;
            this.bankInfoId = bankinfoId;
            this.bankName = bankName;
            this.accountType = accountType;
            this.bankCode = bankCode;
        }

        public String getAccountDescription() {
            return accountDescription;
        }

        public String getAccountNumber() {
            return accountNumber;
        }

        public String getAccountTypeName() {
            // Maps type codes to labels: "2" gives "Current", "1" gives "Savings", "3" gives the
            // third label, and anything else, including "", gives an empty string.
            return accountType.equals("2") ? "Current" : accountType.equals("1") ? "Savings" : accountType.equals("3") ? "QuicKash" : "";
        }

        public String getBankCode() {
            return bankCode;
        }

        public String getBankId(){
            return bankId;
        }

        public String getBankName() {
            return bankName;
        }

        public String getBankInfoId() {
            return bankInfoId;
        }

        public String getDocumentStatusId() {
            return documentStatusId;
        }

    }
}
