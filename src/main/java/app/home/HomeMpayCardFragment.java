/*
 * Shows the user's wallet cards as a swipeable pager that ends with an "add card" page, and lists
 * recent transactions for whichever card is selected. Card data comes from a JSON snapshot saved
 * in preferences under pref_home_info, which loadCards turns into CardItem objects that
 * CardAdapter reads from the same list. Selecting a card page updates the balance line, records
 * the account in SessionStore and calls requestRecentTrx. That call's response goes through
 * renderRecentTrx into TrxItem objects, which RecentTrxAdapter keeps newest-first in a SortedList.
 * Tapping a card copies its fields into SessionStore and opens AccountCardDialog, whose menu
 * choices arrive at cardListener and start other screens.
 */
package app.home;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import androidx.recyclerview.widget.SortedList;

import com.android.volley.Request;

import app.accountselection.BaseFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.ui.AccountCardDialog;
import app.ui.GridSpacingItemDecoration;
import app.ui.ItemClickListener;

import app.util.Prefs;
import app.session.SessionStore;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.EnrolCardActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import mpay.apps.mpaywallet.activities.TopUpActivity;
import mpay.apps.mpaywallet.activities.TransactionHistoryActivity;
import mpay.apps.mpaywallet.ui.ScrollingPagerIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every inner class is non-static, so the adapters and listeners reach getString, getResources and
 * getActivity through HomeMpayCardFragment.this.
 */
public class HomeMpayCardFragment extends BaseFragment {

    public SwipeRefreshLayout swipeLayout;
    /**
     * CardAdapter holds this same list instance, so loadCards changes it in place and only has to
     * call notifyDataSetChanged. After a successful load, the last entry is the add-card
     * placeholder.
     */
    public List<CardItem> cards;
    public TextView balanceText, clickMoreText, noTrxText;
    public RecyclerView recentTrxList;
    /**
     * RecentTrxAdapter receives this list as its fallback items, and renderRecentTrx clears and
     * refills it on each response.
     */
    public List<TrxItem> recentTrx = new ArrayList<>();
    public ViewPager2 cardPager;
    public ScrollingPagerIndicator pagerIndicator;
    public CardAdapter cardAdapter;
    public RecentTrxAdapter recentAdapter = new RecentTrxAdapter(recentTrx);
    public Dialog cardDialog;
    /**
     * Transaction array from the most recent response. It stays null until renderRecentTrx has
     * run.
     */
    public JSONArray trxList;
    public int currentPage;
    /**
     * Account number of the most recently selected real card page. The top-up choice in
     * cardListener reads this field, not the card whose dialog was tapped.
     */
    public String accountNo;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.fragment_home_mpay_card_child, viewGroup, false);
        setupViews(root);
        return root;
    }

    /**
     * The pager adapter is attached while the card list is still empty, and loadCards runs last,
     * so every view and listener exists by the time the data arrives.
     */
    public final void setupViews(View root) {
        cardPager = root.findViewById(R.id.vp_mpay_cards);
        cards = new ArrayList<>();
        cardAdapter = new CardAdapter(cards);
        cardPager.setAdapter(cardAdapter);
        recentTrxList = root.findViewById(R.id.rv_recent_trx_list);
        noTrxText = root.findViewById(R.id.tv_no_recent_transaction);
        balanceText = root.findViewById(R.id.tv_balance);
        clickMoreText = root.findViewById(R.id.tv_clickmore);
        clickMoreText.setOnClickListener(this::onClickMore);
        //Margin for recyclerview
        recentTrxList.addItemDecoration(new GridSpacingItemDecoration(1, 16, true));
        recentTrxList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        // Keeps up to three pages on each side of the current one alive, so the neighbouring cards
        // are already laid out when the user swipes.
        cardPager.setOffscreenPageLimit(3);
        // Applies equal 24dp horizontal padding, converted with dpToPx, to the pager itself.
        cardPager.setPadding(((BaseActivity) getActivity()).dpToPx(24, getActivity()), 0, ((BaseActivity) getActivity()).dpToPx(24, getActivity()), 0);
        // Adds a 4dp margin between adjacent card pages.
        cardPager.setPageTransformer(new androidx.viewpager2.widget.MarginPageTransformer(((BaseActivity) getActivity()).dpToPx(4, getActivity())));
        cardPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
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
                // Records the index of the page just selected.
                currentPage = position;
                // The placeholder is always last. With two real cards the list size is 3, so
                // position 2 shows the default balance and skips the transaction request.
                if (position == addCardPosition()) {

                    balanceText.setText(getResources().getString(R.string.txt_default_currency).concat(" " + getResources().getString(R.string.txt_default_value)));

                } else {

                    // For a real card, the balance line is the default-currency string, a space
                    // and the card's amount string.
                    balanceText.setText(getResources().getString(R.string.txt_default_currency).concat(" " + cards.get(position).getAmount()));
                    // Starts loading recent transactions for this account. The result comes back
                    // asynchronously through the callback in requestRecentTrx.
                    requestRecentTrx(cards.get(position).getAccountNo());
                    accountNo = cards.get(position).getAccountNo();
                    // Puts the account number and type into SessionStore so that screens opened
                    // later can read the selected account.
                    SessionStore.SessionData.put("accountNo", cards.get(position).getAccountNo());
                    SessionStore.SessionData.put("accountType", cards.get(position).getAccountType());
                }
            }

            // The last page is the "add card" item
            public int addCardPosition() {
                // Returns -1 when the list is empty, and no page matches -1.
                return cards.size() - 1;
            }
        });

        pagerIndicator = root.findViewById(R.id.scrolling_pager_indicator);
        pagerIndicator.attachToPager(cardPager);
        pagerIndicator.setDotCount(cards.size());

        swipeLayout = root.findViewById(R.id.swipe_layout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Shows the spinner explicitly. The request callbacks turn it off on both success
                // and failure.
                swipeLayout.setRefreshing(true);
                int position = cardPager.getCurrentItem();
                // Ends the refresh at once when there is no real card under the pager, either
                // because the list is shorter than the current index or because the add-card page
                // is showing.
                if (position >= cards.size() || cards.get(position).isAddCard()) {
                    swipeLayout.setRefreshing(false);
                    return;
                }
                requestRecentTrx(cards.get(position).getAccountNo());
            }
        });

        // Reads the cached home-info JSON string. Any parse failure inside loadCards leaves the
        // card list unchanged.
        String jsonResult = Prefs.getString(getActivity(), "pref_home_info");
        loadCards(jsonResult);
    }

    private void onClickMore(View v) {
        // Opens the full history screen only when checkKycStatus(true) allows it, and first
        // records in SessionStore which flow started it.
        if (((BaseActivity) getActivity()).checkKycStatus(true)) {
            SessionStore.SessionData.put("from", "transaction_history");
            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), TransactionHistoryActivity.class), false);
        }
    }

    public final void requestRecentTrx(String accountNo) {
        // Builds the request parameters: the account number and an empty trx_type.
        HashMap<String, String> map = new HashMap<>();
        map.put("account_no", accountNo);
        map.put("trx_type", "");

        // Hands ApiRequests the callback, the parameters, the endpoint string resource, the tag
        // "Recent_Transaction_History" and high priority.
        new ApiRequests(new StatusCallback() {

            @Override
            public void onStatusUpdate(String string, int code, String url) {

                // Both callbacks stop the refresh spinner, because a pull-to-refresh may have
                // started it.
                swipeLayout.setRefreshing(false);
                Log.i("responseCode", "" + code);
                // An HTTP 401 shows a toast and sends the user to the landing screen. Every other
                // status code gets a generic failure toast.
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Toast.makeText(getActivity(), "Unauthorized", Toast.LENGTH_LONG).show();
                    ((BaseActivity) getActivity()).navigateToLanding();
                } else {
                    Toast.makeText(getActivity(), "Get trx history list failed.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onMessage(String response, String requestTag) {
                swipeLayout.setRefreshing(false);
                try {
                    // Renders only responses whose tag matches the one passed to ApiRequests
                    // above. Any exception thrown while rendering is caught and logged.
                    if (requestTag.equalsIgnoreCase("Recent_Transaction_History")) {
                        renderRecentTrx(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, map, getResources().getString(R.string.api_get_recent_trx_list), "Recent_Transaction_History", Request.Priority.HIGH);
    }

    /**
     * Parses the response and either fills the list with rows or shows the empty-state text. Any
     * exception is caught and logged, and the views keep their previous state.
     */
    public final void renderRecentTrx(String response) {
        try {
            JSONObject object = new JSONObject(response);
            // optJSONArray returns null when the key is absent. The length call below then throws,
            // and the catch block below handles it.
            trxList = object.optJSONArray("trx_History_List");
            if (trxList.length() > 0) {
                recentTrxList.setVisibility(View.VISIBLE);
                noTrxText.setVisibility(View.INVISIBLE);
                recentTrx.clear();
                for (int i = 0; i < trxList.length(); i++) {
                    // By default the amount text is a red minus sign, the currency and the debit
                    // amount. A non-empty credit_amount replaces it with a green plus: currency
                    // "ABC" and credit "10.00" give "+ ABC 10.00".
                    String transactionType = "<font color=\"red\"><b>-</b></font> " + trxList.getJSONObject(i).optString("Currency") + " " + trxList.getJSONObject(i).optString("debit_amount");
                    if (!trxList.getJSONObject(i).optString("credit_amount").equals("")) {
                        transactionType = "<font color=\"#33cc33\"><b>+</b></font> " + trxList.getJSONObject(i).optString("Currency") + " " + trxList.getJSONObject(i).optString("credit_amount");
                    }
                    // Each row keeps the raw datetimecreated string, the detail text, the HTML
                    // amount and the status id. The sorter and the divider logic both depend on
                    // the datetime string.
                    recentTrx.add(new TrxItem(trxList.getJSONObject(i).optString("datetimecreated"), trxList.getJSONObject(i).optString("trx_detail"), transactionType, i,trxList.optJSONObject(i).optString("trx_status_id")));
                }
                recentTrxList.setAdapter(recentAdapter);
                // configureSorter must run before replaceItems. It builds a fresh, empty
                // SortedList, and because areItemsTheSame always returns false, rows from earlier
                // responses would otherwise pile up.
                recentAdapter.configureSorter(Boolean.FALSE);
                recentAdapter.replaceItems(recentTrx);
                recentAdapter.notifyDataSetChanged();
            } else {
                recentTrxList.setVisibility(View.GONE);
                noTrxText.setVisibility(View.VISIBLE);
                // The adapter reports a positive count only after an earlier successful render has
                // created sortedItems, so clearItems has a list to work on.
                if (recentAdapter.getItemCount() > 0) {
                    recentTrx.clear();
                    recentAdapter.clearItems();
                    recentAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the card list from the cached JSON. The list is cleared only after the array has
     * been parsed, so malformed input leaves the old cards in place.
     */
    public final void loadCards(String jsonResult) {
        try {
            JSONObject jsonBody = new JSONObject(jsonResult);
            // optString returns the array's JSON text, which is then parsed again as a JSONArray.
            // A missing key gives an empty string, and parsing that throws.
            JSONArray accountList = new JSONArray(jsonBody.optString("mpay_master_card_list"));
            cards.clear();
            for (int i = 0; i < accountList.length(); i++) {
                // optString turns missing fields into empty strings, so a real card never has a
                // null account number. CardAdapter uses that null to tell real cards from the
                // placeholder.
                cards.add(new CardItem(
                        accountList.getJSONObject(i).optString("accountNo"),
                        accountList.getJSONObject(i).optString("amount"),
                        accountList.getJSONObject(i).optString("expDate"),
                        accountList.getJSONObject(i).optString("name"),
                        accountList.getJSONObject(i).optString("masked_account_no"),
                        accountList.getJSONObject(i).optString("cvv_2"),
                        accountList.getJSONObject(i).optString("accountGroupID"),
                        accountList.getJSONObject(i).optString("accountId"),
                        accountList.getJSONObject(i).optString("accountType"),
                        accountList.getJSONObject(i).optString("accountTypeID"),
                        accountList.getJSONObject(i).optString("accountGroupName"),
                        accountList.getJSONObject(i).optString("close_loop")));
            }
            // Appends the add-card placeholder last. addCardPosition and the refresh guard both
            // depend on this.
            cards.add(new CardItem(true));
            cardAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds one card's display and session fields as plain strings. A placeholder instance has
     * every string null and isAddCard set to true.
     */
    public class CardItem {
        public String accountNo;
        public String amount;
        public String expDate;
        public String name;
        public String maskedAccountNo;
        public String cvv;
        public String accountGroupId;
        public String accountId;
        public String accountType;
        public String accountTypeId;
        public String accountGroupName;
        public String closeLoop;
        public boolean isAddCard;

        public CardItem(String accountNo, String amount, String expDate, String name, String maskedAccountNo, String cvv, String accountGroupId, String accountId, String accountType, String accountTypeId, String accountGroupName, String closeLoop) {
            this.accountNo = accountNo;
            this.amount = amount;
            this.expDate = expDate;
            this.name = name;
            this.maskedAccountNo = maskedAccountNo;
            this.cvv = cvv;
            this.accountGroupId = accountGroupId;
            this.accountId = accountId;
            this.accountType = accountType;
            this.accountTypeId = accountTypeId;
            this.accountGroupName = accountGroupName;
            this.closeLoop = closeLoop;
        }

        /**
         * Used only for the trailing add-card entry. Its accountNo stays null, so the account
         * branch in onBindViewHolder is skipped for it.
         */
        public CardItem(boolean isAddCard) {
            this.isAddCard = isAddCard;
        }

        public String getAccountGroupId() {
            return accountGroupId;
        }

        public String getAccountGroupName() {
            return accountGroupName;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getAccountType() {
            return accountType;
        }

        public String getAccountTypeId() {
            return accountTypeId;
        }

        public String getAmount() {
            return amount;
        }

        public String getAccountNo() {
            return accountNo;
        }

        public String getCloseLoop() {
            return closeLoop;
        }

        public String getCvv() {
            return cvv;
        }

        public String getExpDate() {
            return expDate;
        }

        public String getMaskedAccountNo() {
            return maskedAccountNo;
        }

        public String getName() {
            return name;
        }

        public boolean isAddCard() {
            return isAddCard;
        }
    }

    /**
     * Shows each CardItem as a page in the ViewPager2. It reads the fragment's card list by
     * reference.
     */
    public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

        public List<CardItem> cards;

        public CardAdapter(List<CardItem> cards) {
            this.cards = cards;
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_card_account, viewGroup, false);
            return new CardViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CardViewHolder cardViewHolder, int position) {

            CardItem card = cards.get(position);

            // The placeholder hides the account layout, shows the add-card layout and sets the
            // balance label to the default-currency and default-value strings.
            if (card.isAddCard) {
                cardViewHolder.accountContainer.setVisibility(View.INVISIBLE);
                cardViewHolder.addCardContainer.setVisibility(View.VISIBLE);
                cardViewHolder.balanceLabel.setText(HomeMpayCardFragment.this.getString(R.string.txt_default_currency).concat(HomeMpayCardFragment.this.getResources().getString(R.string.txt_default_value)));
                cardViewHolder.addCardContainer.setOnClickListener(this::onAddCardClick);
            }

            // A non-null account number marks a real card, because loadCards fills it with
            // optString.
            if (card.getAccountNo() != null) {
                cardViewHolder.accountNoText.setText(card.getMaskedAccountNo());
                cardViewHolder.expiryText.setText(card.getExpDate());
                cardViewHolder.nameText.setText(card.getName());
                // Here the currency string and the amount are joined with no space, unlike the
                // fragment's balance line.
                cardViewHolder.balanceText.setText(HomeMpayCardFragment.this.getString(R.string.txt_default_currency).concat(card.getAmount()));
                cardViewHolder.balanceLabel.setText(HomeMpayCardFragment.this.getString(R.string.txt_default_currency).concat(card.getAmount()));
                // Picks the card artwork from the account type id. The ids listed each have their
                // own drawable, and every other id falls back to the default design.
                switch (card.getAccountTypeId()) {
                    case "11":
                        cardViewHolder.cardBackground.setImageResource(R.drawable.kash_gold_front_rotate);
                        break;
                    case "12":
                        cardViewHolder.cardBackground.setImageResource(R.drawable.kash_gold_johor_rotate);
                        break;
                    case "6":
                        cardViewHolder.cardBackground.setImageResource(R.drawable.mpay_virtual_card);
                        break;
                    case "16":
                        cardViewHolder.cardBackground.setImageResource(R.drawable.negaraku_vcn_front);
                        break;
                    default:
                        cardViewHolder.cardBackground.setImageResource(R.drawable.mastercard_design_mc_rotate);
                        break;
                }
                // Binds the tap on this card's layout to showCardDetails with this holder and
                // item.
                cardViewHolder.accountContainer.setOnClickListener(view -> showCardDetails(cardViewHolder, card, view));
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so RecyclerView reuses a holder only at the same
            // position.
            return position;
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }

        public class CardViewHolder extends RecyclerView.ViewHolder {

            public ImageView cardBackground, eyeIcon;
            public TextView accountNoText, expiryText, nameText, balanceText, balanceLabel;
            public ConstraintLayout accountContainer, addCardContainer;

            public CardViewHolder(View itemView) {
                super(itemView);
                CardView cardview = itemView.findViewById(R.id.cardview_childmpay);
                accountContainer = itemView.findViewById(R.id.cl_account);
                addCardContainer = itemView.findViewById(R.id.cl_add_account);
                cardBackground = itemView.findViewById(R.id.img_card_background);
                accountNoText = itemView.findViewById(R.id.txt_acc_no);
                balanceText = itemView.findViewById(R.id.txt_balance);
                expiryText = itemView.findViewById(R.id.txt_expiry_date);
                nameText = itemView.findViewById(R.id.txt_name);
                balanceLabel = itemView.findViewById(R.id.tv_balance);
                eyeIcon = itemView.findViewById(R.id.iv_eyes);
            }
        }

        /**
         * Opens card enrolment only when checkKycStatus(true) allows it, recording
         * "EnrolMPayMasterCard" as the origin in SessionStore.
         */
        private void onAddCardClick(View view) {
            if (((BaseActivity) HomeMpayCardFragment.this.getActivity()).checkKycStatus(true)) {
                SessionStore.SessionData.put("from", "EnrolMPayMasterCard");
                ((BaseActivity) HomeMpayCardFragment.this.getActivity()).startActivityClearTask(new Intent(HomeMpayCardFragment.this.getActivity(), EnrolCardActivity.class), false);
            }
        }

        /**
         * Switches the eye icon to open, copies every field of the tapped card into SessionStore
         * and shows AccountCardDialog with cardListener. Dismissing the dialog switches the icon
         * back to closed.
         */
        private void showCardDetails(CardViewHolder holder, CardItem card, View view) {
            holder.eyeIcon.setImageResource(R.drawable.ic_open_eye);
            SessionStore.SessionData.put("acc_no_flag", card.getAccountNo());
            SessionStore.SessionData.put("accountNo", card.getAccountNo());
            SessionStore.SessionData.put("accountNo", card.getAccountNo());
            SessionStore.SessionData.put("expDate", card.getExpDate());
            SessionStore.SessionData.put("name", card.getName());
            SessionStore.SessionData.put("amount", card.getAmount());
            SessionStore.SessionData.put("cvv_2", card.getCvv());
            SessionStore.SessionData.put("accountGroupID", card.getAccountGroupId());
            SessionStore.SessionData.put("accountId", card.getAccountId());
            SessionStore.SessionData.put("accountType", card.getAccountType());
            SessionStore.SessionData.put("acc_type_id", card.getAccountTypeId());
            SessionStore.SessionData.put("accountGroupName", card.getAccountGroupName());
            // The amount is stored a second time under sender_balance for flows that read that
            // key.
            SessionStore.SessionData.put("sender_balance", card.getAmount());
            SessionStore.SessionData.put("close_loop", card.getCloseLoop());
            cardDialog = new AccountCardDialog(HomeMpayCardFragment.this.getActivity(), cardListener);
            cardDialog.setOnDismissListener(dialog -> holder.eyeIcon.setImageResource(R.drawable.ic_close_eye));
            cardDialog.show();
        }
    }

    /**
     * Shows recent transactions from a SortedList ordered by datetime string. It uses the plain
     * list only for its item count until configureSorter has run.
     */
    public class RecentTrxAdapter extends RecyclerView.Adapter<RecentTrxAdapter.TrxViewHolder> {

        public List<TrxItem> items;
        public SortedList<TrxItem> sortedItems;

        public RecentTrxAdapter(List<TrxItem> items) {
            this.items = items;
        }

        public void replaceItems(List<TrxItem> items) {
            // Between begin and end, SortedList holds back its insert callbacks, so consecutive
            // inserts reach the adapter as merged ranges.
            sortedItems.beginBatchedUpdates();
            for (int i = 0; i < items.size(); i++) {
                sortedItems.add(items.get(i));
            }
            sortedItems.endBatchedUpdates();
        }

        public void clearItems() {
            sortedItems.beginBatchedUpdates();
            // Removes from the end so the remaining indices do not shift while the loop runs.
            while (sortedItems.size() > 0) {
                sortedItems.removeItemAt(sortedItems.size() - 1);
            }
            sortedItems.endBatchedUpdates();
        }

        public int lastIndex() {
            return sortedItems.size() - 1;
        }

        @Override
        public void onBindViewHolder(TrxViewHolder viewHolder, int position) {
            // Looks at the following row to decide on the divider. On the last row it compares the
            // row with itself.
            int nextIndex = position + 1;
            TrxItem item = sortedItems.get(position);
            if (nextIndex >= sortedItems.size()) {
                nextIndex = position;
            }
            TrxItem nextItem = sortedItems.get(nextIndex);
            viewHolder.titleText.setText(item.getDetail());
            viewHolder.dateText.setText(item.getDateTime());
            // Status "9" draws the amount struck through. Other statuses clear the flag, because
            // reused holders keep the paint flags from their previous row.
            if(item.getStatus().equals("9")) {
                viewHolder.amountText.setPaintFlags(viewHolder.amountText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                viewHolder.amountText.setPaintFlags(viewHolder.amountText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            // Renders the coloured sign markup built in renderRecentTrx.
            viewHolder.amountText.setText(Html.fromHtml(item.getAmountHtml()));
            viewHolder.bottomView.setVisibility(View.VISIBLE);
            String dateOnly = item.getDateOnly();
            // The divider under a row is hidden when the next row falls on the same calendar day,
            // and always on the last row. If two rows share a day, only the later one in the list
            // shows the divider.
            if (dateOnly != null && dateOnly.equals(nextItem.getDateOnly())) {
                viewHolder.bottomView.setVisibility(View.GONE);
            }
            if (position == lastIndex()) {
                viewHolder.bottomView.setVisibility(View.GONE);
            }
        }

        @Override
        public TrxViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_trx_recent_list, viewGroup, false);
            return new TrxViewHolder(view);
        }

        /**
         * Replaces any earlier SortedList and forwards its change callbacks to the adapter's
         * notify methods. renderRecentTrx passes false, so rows are ordered newest first.
         */
        public void configureSorter(final Boolean ascending) {
            sortedItems = new SortedList<>(TrxItem.class, new SortedList.Callback<TrxItem>() {
                @Override
                public void onRemoved(int i, int i1) {
                    RecentTrxAdapter.this.notifyItemRangeRemoved(i, i1);
                }

                @Override
                public void onInserted(int i, int i1) {
                    RecentTrxAdapter.this.notifyItemRangeInserted(i, i1);
                }

                @Override
                public void onChanged(int i, int i1) {
                    RecentTrxAdapter.this.notifyItemRangeChanged(i, i1);
                }
                public void onMoved(int i, int i1) { RecentTrxAdapter.this.notifyItemMoved(i, i1); }

                @Override
                public boolean areContentsTheSame(TrxItem a, TrxItem b) {
                    // Two rows count as having the same contents when they fall on the same
                    // calendar day.
                    return a.getDateOnly().equals(b.getDateOnly());
                }

                @Override
                public boolean areItemsTheSame(TrxItem a, TrxItem b) {
                    // No two rows are ever treated as the same item, so adding one never replaces
                    // an existing row.
                    return false;
                }

                @Override
                public int compare(TrxItem a, TrxItem b) {

                    // Compares the raw datetime strings. In the fixed-width yyyy-MM-dd HH:mm form,
                    // lexical order matches chronological order.
                    if (ascending) {
                        return a.getDateTime().compareTo(b.getDateTime());
                    }
                    return b.getDateTime().compareTo(a.getDateTime());
                }
            });
        }

        @Override
        public int getItemCount() {
            // Falls back to the shared list's size before configureSorter has created sortedItems.
            if (sortedItems != null) {
                return sortedItems.size();
            }
            return items.size();
        }

        public class TrxViewHolder extends RecyclerView.ViewHolder {

            public TextView titleText, dateText, amountText;
            public View bottomView;

            public TrxViewHolder(View itemView) {
                super(itemView);
                bottomView = itemView.findViewById(R.id.btm_view);
                titleText = itemView.findViewById(R.id.txt_trx_history_item_title);
                dateText = itemView.findViewById(R.id.txt_trx_history_date);
                amountText = itemView.findViewById(R.id.txt_trx_history_amount);
            }
        }
    }

    /**
     * One row of the recent-transaction list. Each instance carries its own formatters to extract
     * the calendar day from its datetime string.
     */
    public class TrxItem {
        public String amountHtml;
        public String dateTime;
        public String detail;
        public String status;
        public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        /**
         * The index argument is accepted but not stored.
         */
        public TrxItem(String dateTime, String detail, String amountHtml, int index, String status) {
            this.amountHtml = amountHtml;
            this.dateTime = dateTime;
            this.detail = detail;
            this.status = status;
        }

        /**
         * Parses the datetime string as yyyy-MM-dd HH:mm and formats only the date part back. A
         * string like "YYYY-MM-DD 13:45" gives "YYYY-MM-DD", and an unparseable string gives null.
         */
        public String getDateOnly() {
            try {
                Date date = dateTimeFormat.parse(getDateTime());
                return dateFormat.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public String getAmountHtml() {
            return amountHtml;
        }

        public String getDateTime() {
            return dateTime;
        }

        public String getDetail() {
            return detail;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Receives the menu choice from AccountCardDialog by position and starts the matching screen
     * with startActivityClearTask.
     */
    public ItemClickListener cardListener = new ItemClickListener() {

        @Override
        public void onItemClick(View view, int position) {
            switch (position) {
                // Position 0 opens the security PIN screen in change-card-PIN mode without a KYC
                // check.
                case 0:
                    SessionStore.SessionData.put("from", "changeCardPin");
                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), SecurityPinActivity.class), false);
                    break;
                case 1:
                    // Position 1 records the fragment's accountNo, not necessarily the tapped
                    // card's, before the KYC-gated top-up screen opens.
                    SessionStore.SessionData.put("acc_no_flag", accountNo);
                    if (((BaseActivity) getActivity()).checkKycStatus(true)) {
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), TopUpActivity.class), false);
                    }
                    break;
                case 2:
                    // Position 2 opens transaction history only when checkKycStatus(true) allows
                    // it.
                    if (((BaseActivity) getActivity()).checkKycStatus(true)) {
                        SessionStore.SessionData.put("from", "transaction_history");
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), TransactionHistoryActivity.class), false);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    };

}
