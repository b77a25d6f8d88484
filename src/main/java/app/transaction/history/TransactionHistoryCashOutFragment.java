/*
 * Fetches the session account's transaction history and lists only the entries with no credit
 * amount in a RecyclerView, or shows a no-history text when the server's settled array is empty.
 * Loading is gated by two flags: setUserVisibleHint records page visibility and onStart records
 * that the fragment has started, and whichever call finds both true runs loadHistory. loadHistory
 * builds the request parameters, merging the static filter map kept by TransactionHistoryFragment.
 * Its callback rebuilds the items list that CashOutAdapter shares, so the adapter renders whatever
 * the last response left there. TrxItem carries the four display strings for one row.
 */
package app.transaction.history;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.session.SessionData;
import app.accountselection.BaseFragment;
import app.ui.GridSpacingItemDecoration;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionHistoryCashOutFragment extends BaseFragment {

    public RecyclerView recyclerView;
    public JSONArray transactions;
    /**
     * This is the same list instance handed to the adapter below; loadHistory clears and refills
     * it in place, so assigning a new list here would leave the adapter showing the old one.
     */
    public List<TrxItem> items = new ArrayList<>();
    public CashOutAdapter adapter = new CashOutAdapter(items);
    public TextView noHistoryText;
    /**
     * Both flags start false and are assigned only in setUserVisibleHint and onStart; a load needs
     * both to be true.
     */
    public Boolean visibleToUser = false, resumed = false;

    public TransactionHistoryCashOutFragment() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The flag is stored before the check, so a true hint that arrives after onStart triggers
        // a load at once, while a false hint only records the state.
        this.visibleToUser = isVisibleToUser;
        // Load once the fragment is both resumed and visible
        if (resumed && visibleToUser) {
            loadHistory();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Covers the order where the page was marked visible before the fragment started, so that
        // load is not skipped.
        this.resumed = true;
        // Load if visible
        if (visibleToUser) {
            loadHistory();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transaction_history_cash_out, container, false);
        // The views bound here must exist before a response arrives, because the callback in
        // loadHistory toggles recyclerView and noHistoryText.
        bindViews(view);
        return view;
    }

    public final void bindViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerview_trx_cash_out);
        noHistoryText = view.findViewById(R.id.txt_no_history_trx_cash_out);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 16, true));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        // The adapter belongs to the fragment rather than the view, so a recreated view reattaches
        // the same adapter with its current items.
        recyclerView.setAdapter(adapter);
    }

    public final void loadHistory() {
        // Parameters are the account number from the session map under "accountNo", an empty
        // trx_type, then every entry of the shared filter map; putAll runs last, so a filter key
        // equal to an earlier key would replace its value.
        HashMap<String, String> params = new HashMap<String, String>();
        String accountNo = (String) SessionData.values.get("accountNo");
        params.put("account_no", accountNo);
        String trxType = "";
        params.put("trx_type", trxType);
        params.putAll(TransactionHistoryFragment.filterParams);

        // ApiRequests receives the callback, the parameters, the endpoint string resource and the
        // tag that onMessage filters on; getResources requires the fragment to be attached when
        // this runs.
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String msg, int status, String tag) {
                Log.i("responseCode", status + "");
                // Any status reaching this method is handled as a failure: 401 shows
                // "Unauthorized" and sends the host activity, which must be a BaseActivity, back
                // to its landing screen, and every other status shows a generic failure toast.
                if (status == 401) {
                    Toast.makeText(getActivity(), "Unauthorized", Toast.LENGTH_LONG).show();
                    BaseActivity baseActivity = (BaseActivity) getActivity();
                    baseActivity.navigateToLanding();
                } else {
                    Toast.makeText(getActivity(), "Get trx history list failed.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onMessage(String healthStr, String tag) {
                try {
                    // Replies are matched against the tag passed to ApiRequests below, ignoring
                    // case; replies carrying any other tag are left alone.
                    if (tag.equalsIgnoreCase("Transaction_History_Cash_Out")) {
                        if (healthStr != null) {
                            JSONObject res = new JSONObject(healthStr);
                            transactions = res.optJSONArray("settled");
                            // Clearing before refilling makes each load replace the rows rather
                            // than append to them.
                            items.clear();
                            // The list is shown whenever the settled array has entries, even when
                            // the filter below keeps none of them; the no-history text appears
                            // only for an empty array.
                            if (transactions.length() > 0) {
                                for (int i = 0; i < transactions.length(); i++) {
                                    // Only entries without a credit amount are listed as cash-out
                                    if (transactions.optJSONObject(i).optString("credit_amount").isEmpty()) {
                                        // optString yields an empty string for a missing key, so
                                        // entries without a credit_amount key also pass. With
                                        // Currency "EUR" and debit_amount "25.00" the markup
                                        // becomes a bold red minus followed by " EUR 25.00".
                                        String html = "<font color=\"red\"><b>-</b></font> " + transactions.optJSONObject(i).optString("Currency") + " " + transactions.optJSONObject(i).optString("debit_amount");
                                        // Arguments follow the constructor's order (date, detail,
                                        // amount markup, status id), not the order the fields are
                                        // declared in.
                                        items.add(new TrxItem(transactions.optJSONObject(i).optString("datetimecreated"), transactions.optJSONObject(i).optString("trx_detail"), html, transactions.optJSONObject(i).optString("trx_status_id")));
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                recyclerView.setVisibility(View.VISIBLE);
                                noHistoryText.setVisibility(View.GONE);
                            } else {
                                recyclerView.setVisibility(View.GONE);
                                noHistoryText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A response that fails to parse as JSON is only printed, leaving the list and
                    // the views as they were.
                    ex.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_get_trx_history_auth), "Transaction_History_Cash_Out", Request.Priority.HIGH);
    }

    /**
     * Holder for the strings of one row; amountHtml is markup that the adapter parses, not plain
     * text.
     */
    public class TrxItem {
        public String amountHtml;
        public String dateTime;
        public String detail;
        public String statusId;

        public TrxItem(String dateTime, String detail, String amountHtml, String statusId) {
            this.amountHtml = amountHtml;
            this.dateTime = dateTime;
            this.detail = detail;
            this.statusId = statusId;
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

        public String getStatusId() {
            return statusId;
        }
    }

    /**
     * Renders the list by position. It holds the fragment's own list reference, so it reflects
     * loadHistory's changes once notifyDataSetChanged is called.
     */
    public class CashOutAdapter extends RecyclerView.Adapter<CashOutAdapter.CashOutViewHolder> {

        public List<TrxItem> items;

        public CashOutAdapter(List<TrxItem> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(CashOutViewHolder holder, int position) {
            TrxItem trxItem = items.get(position);
            holder.titleView.setText(trxItem.getDetail());
            // Amounts of transactions with status "9" are struck through
            if (trxItem.getStatusId().equals("9")) {
                holder.amountView.setPaintFlags(holder.amountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                // Clearing is needed because holders are reused: without it, a row that earlier
                // showed a status-9 item would keep the strike-through for a different item.
                holder.amountView.setPaintFlags(holder.amountView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            // The stored markup is parsed here, so the minus sign shows in bold red ahead of the
            // currency and amount.
            holder.amountView.setText(Html.fromHtml(trxItem.getAmountHtml()));
            holder.dateView.setText(trxItem.getDateTime());
        }

        @Override
        public CashOutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_trx_history_list_cash_out, parent, false);

            return new CashOutViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Finds the three row views once per inflated row, so binding does not search the layout
         * again.
         */
        public class CashOutViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView, amountView, dateView;

            public CashOutViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.txt_trx_history_item_title_cash_out);
                dateView = itemView.findViewById(R.id.txt_trx_history_date_cash_out);
                amountView = itemView.findViewById(R.id.txt_trx_history_amount_cash_out);
            }
        }
    }
}
