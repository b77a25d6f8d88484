/*
 * Shows only the incoming (credit) settled transactions for the current account, in a single list.
 * As in TransactionHistoryAllFragment, it fetches only once it is both resumed and visible, using
 * the shared filter parameters. The response callback refills the list the adapter holds and then
 * notifies the adapter. The fragment must be nested in a parent fragment that implements
 * CashInHostListener. Each row carries pre-built HTML for its amount and a status that can strike
 * the amount through.
 */
package app.transaction.history;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;

import app.accountselection.BaseFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.session.SessionStore;
import app.ui.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionHistoryCashInFragment extends BaseFragment {

    /**
     * The parent fragment, which attaching requires.
     */
    public CashInHostListener listener;

    public RecyclerView recycler;
    public CashInAdapter adapter;
    /**
     * Shared with the adapter by reference; onMessage changes it in place instead of replacing it.
     */
    public List<CashInTransactionItem> items = new ArrayList<>();

    public TextView noHistoryText;

    public JSONArray settledArray;

    //check if a view is visible to the user
    public Boolean userVisible = false;
    //check onResume is completed yet
    public Boolean resumed = false;

    /**
     * The adapter is bound to the field list once here and reattached to each new RecyclerView by
     * bindViews.
     */
    public TransactionHistoryCashInFragment() {
        adapter = new CashInAdapter(items);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Loads only if onResume has already run, so the fetch comes from whichever of this hint
        // and onResume arrives second.
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        //our visible hint check
        if (resumed && userVisible) {
            loadTransactionHistory();

        }
    }

    @Override
    public void onResume() {
        // Marks the fragment resumed, then loads if it was already marked visible.
        super.onResume();
        //change resumed to true
        resumed = true;
        //our visible hint check
        if (userVisible) {
            loadTransactionHistory();

        }
    }

    @Override
    public void onAttach(Context context) {
        // Checks the parent fragment, not the context, so attaching this fragment directly to an
        // activity throws.
        super.onAttach(context);
        if (getParentFragment() instanceof CashInHostListener) {
            listener = (CashInHostListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnChildFragmentInteractionListener");
        }
    }

    /*connect view with graphic id*/
    public final void bindViews(View view) {
        // Must run before a response arrives, since onMessage sets these views' visibility.
        recycler = view.findViewById(R.id.recyclerview_trx_cash_in);
        noHistoryText = view.findViewById(R.id.txt_no_history_trx_cash_in);

        recycler.addItemDecoration(new GridSpacingItemDecoration(1, 16, true));
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.setAdapter(adapter);

    }

    /**
     * Uses the same endpoint and parameter building as TransactionHistoryAllFragment, but sends
     * the request at HIGH priority with the tag "Transaction_History_Cash_In".
     */
    public final void loadTransactionHistory() {

        HashMap<String, String> params = new HashMap<>();
        params.put("account_no", SessionStore.SessionData.get("accountNo"));
        params.put("trx_type", "");
        // Filter entries are added last, so they override account_no and trx_type when they share
        // a key.
        params.putAll(TransactionHistoryFragment.filterParams);

        //make a request to retrieve list
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String response, int responseCode, String extras) {
                /*determine response code 401 unauthorized*/
                popIfNeeded();
                Log.i("responseCode", responseCode + "");
                // A 401 shows a message and returns the user to the landing screen; other error
                // statuses only show a failure message.
                if (responseCode == 401) {
                    Toast.makeText(getActivity(), "Unauthorized", Toast.LENGTH_LONG).show();
                    // The cast throws a ClassCastException if the host activity is not a
                    // BaseActivity.
                    BaseActivity.class.cast(getActivity()).navigateToLanding();
                } else {
                    Toast.makeText(getActivity(), "Get trx history list failed.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onMessage(String response, String extras) {
                try {
                    // Responses with any other tag are ignored, and the list is left as it was.
                    if (extras.equalsIgnoreCase("Transaction_History_Cash_In")) {
                    /* Read data json object from response string */
                        if (response != null) {
                            JSONObject objResponse = new JSONObject(response);

                        /* Get other value json object from response data string */
                            settledArray = objResponse.optJSONArray("settled");
                            // Cleared before refilling, so a reload replaces the rows instead of
                            // appending to them.
                            items.clear();

                            // Visibility follows the raw settled count, not the number of credit
                            // rows: a response with only debits shows an empty list and hides the
                            // no-history text.
                            if (settledArray.length() > 0) {
                                recycler.setVisibility(View.VISIBLE);
                                noHistoryText.setVisibility(View.GONE);
                                for (int i = 0; i < settledArray.length(); i++) {
                                    // Debits, which have an empty credit_amount, are skipped. For
                                    // example, three settled entries with one credit give one row.
                                    if (!settledArray.optJSONObject(i).optString("credit_amount").isEmpty()) {
                                        String amountHtml = "<font color=\"#33cc33\"><b>+</b></font> " + settledArray.optJSONObject(i).optString("Currency") + " " + settledArray.optJSONObject(i).optString("credit_amount");
                                        // The server's trx_status_id is kept so the adapter can
                                        // strike through status "9".
                                        items.add(new CashInTransactionItem(settledArray.optJSONObject(i).optString("datetimecreated"), settledArray.optJSONObject(i).optString("trx_detail"), amountHtml, settledArray.optJSONObject(i).optString("trx_status_id")));
                                    }
                                }
                                // Called only in the non-empty branch; in the empty branch the
                                // list has already been cleared and the recycler hidden.
                                adapter.notifyDataSetChanged();

                            } else {
                                recycler.setVisibility(View.GONE);
                                noHistoryText.setVisibility(View.VISIBLE);
                            }

                        }
                    }

                } catch (Exception e) {
                    // Any parse failure, such as a missing "settled" key, refreshes the adapter
                    // with whatever the list holds and shows the failure message.
                    e.printStackTrace();
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(), "Get trx history list failed.", Toast.LENGTH_LONG).show();
                }
            }
        }, params, getResources().getString(R.string.api_get_trx_history_auth), "Transaction_History_Cash_In", Request.Priority.HIGH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transaction_history_cash_in, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The parent fragment must implement this marker interface; it declares no callbacks.
     */
    public interface CashInHostListener {
    }

    /**
     * Adapter for credit rows; its items field is the fragment's items list itself.
     */
    public class CashInAdapter extends RecyclerView.Adapter<CashInAdapter.CashInViewHolder> {

        public List<CashInTransactionItem> items;

        public CashInAdapter(List<CashInTransactionItem> items) {
            this.items = items;
        }

        @Override
        public CashInViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_trx_history_list_cash_in, parent, false);
            return new CashInViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CashInViewHolder holder, int position) {
            CashInTransactionItem item = items.get(position);
            holder.titleText.setText(item.getDetail());
            // Status "9" strikes the amount through. The else branch clears the flag because a
            // recycled holder keeps the flags of the row it showed before.
            if (item.getStatus().equals("9")) {
                holder.amountText.setPaintFlags(holder.amountText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.amountText.setPaintFlags(holder.amountText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            // Renders the green plus and bold markup built in onMessage.
            holder.amountText.setText(Html.fromHtml(item.getAmountHtml()));
            holder.dateText.setText(item.getDate());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class CashInViewHolder extends RecyclerView.ViewHolder {

            public TextView titleText;
            public TextView dateText;
            public TextView amountText;

            public CashInViewHolder(View view) {
                super(view);
                // The cash-in row layout has its own view ids, separate from those used by the
                // all-transactions layout.
                titleText = view.findViewById(R.id.txt_trx_history_item_title_cash_in);
                dateText = view.findViewById(R.id.txt_trx_history_date_cash_in);
                amountText = view.findViewById(R.id.txt_trx_history_amount_cash_in);
            }

        }

    }

    /**
     * Holder for one credit row. amountHtml is display markup, not a number.
     */
    public class CashInTransactionItem {

        public String amountHtml;
        public String date;
        public String detail;
        public String status;

        public CashInTransactionItem(String date, String detail, String amountHtml, String status) {
            this.amountHtml = amountHtml;
            this.date = date;
            this.detail = detail;
            this.status = status;
        }

        public String getAmountHtml() {
            return amountHtml;
        }

        public String getDate() {
            return date;
        }

        public String getDetail() {
            return detail;
        }

        public String getStatus() {
            return status;
        }

    }

}
