/*
 * Shows an account's transaction history as two lists, posted (settled) entries and pending
 * (authorized) activity, and passes spending analytics to the hosting activity. A fetch starts
 * only once the fragment is both resumed and visible to the user. The response callback rebuilds
 * the two item lists, which are the same list objects the adapters hold, so clearing and refilling
 * them and then calling notifyDataSetChanged redraws both RecyclerViews. The same response also
 * supplies pie entries and in/out totals, which go to the host through
 * OnFragmentCommunicationListener. Each row is a TransactionItem whose amount is pre-built HTML.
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

import com.github.mikephil.charting.data.PieEntry;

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

public class TransactionHistoryAllFragment extends BaseFragment {

    /**
     * Host activity that receives pie data and totals. It is set in onAttach, set again in
     * onCreateView and nulled in onDestroyView, so a response that arrives with no view makes the
     * listener calls throw; the analytics catch block then logs the exception.
     */
    public OnFragmentCommunicationListener listener;

    public RecyclerView allRecycler;
    public AllTransactionAdapter allAdapter;
    /**
     * Shared with allAdapter by reference, and onMessage changes it in place, so reassigning this
     * field would leave the adapter showing the old list.
     */
    public List<TransactionItem> allItems = new ArrayList<>();

    public RecyclerView activityRecycler;
    public ActivityAdapter activityAdapter;
    /**
     * Shared with activityAdapter by reference in the same way as allItems.
     */
    public List<TransactionItem> activityItems = new ArrayList<>();

    public TextView noHistoryText;
    public TextView activityText;
    public TextView postedText;

    /**
     * Parts of the last response, kept as fields: the two arrays fill the lists and analytic fills
     * the pie chart and totals.
     */
    public JSONArray settledArray;
    public JSONArray authorizedArray;
    public JSONObject analytic;

    /**
     * Raw total strings read from analytic, passed to the host with "MYR " prepended.
     */
    public String totalIn, totalOut;

    //check if a view is visible to the user
    public Boolean userVisible = false;
    //check onResume is completed yet
    public Boolean resumed = false;

    /**
     * The adapters are built once here and bound to the field lists, so they outlive view
     * recreation; bindViews attaches them to each new RecyclerView.
     */
    public TransactionHistoryAllFragment() {
        allAdapter = new AllTransactionAdapter(allItems);
        activityAdapter = new ActivityAdapter(activityItems);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        //our visible hint check
        if (resumed && userVisible) {
            loadTransactionHistory();

        }
    }

    @Override
    public void onResume() {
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
        super.onAttach(context);
        if (context instanceof OnFragmentCommunicationListener) {
            listener = (OnFragmentCommunicationListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentCommunicationListener");
        }
    }

    /*connect view with graphic id*/
    public final void bindViews(View view) {
        // Must run before any response arrives, because onMessage sets these views' visibility and
        // adapters directly.
        allRecycler = view.findViewById(R.id.recyclerview_trx_all);
        noHistoryText = view.findViewById(R.id.txt_no_history_trx_all);

        allRecycler.addItemDecoration(new GridSpacingItemDecoration(1, 16, true));
        allRecycler.setItemAnimator(new DefaultItemAnimator());
        allRecycler.setAdapter(allAdapter);

        activityText = view.findViewById(R.id.tv_activity);
        postedText = view.findViewById(R.id.tv_posted);

        activityRecycler = view.findViewById(R.id.rv_activity);
        activityRecycler.addItemDecoration(new GridSpacingItemDecoration(1, 16, true));
        activityRecycler.setItemAnimator(new DefaultItemAnimator());
        activityRecycler.setAdapter(activityAdapter);

    }

    /**
     * Builds the parameters and sends the request. The result arrives later in onMessage on
     * success or in onStatusUpdate on an error status, tagged "Transaction_History_All" through
     * the extras argument.
     */
    public final void loadTransactionHistory() {

        // Called before each request; each callback below first calls popIfNeeded.
        popAndResetStack();

        HashMap<String, String> params = new HashMap<>();
        params.put("account_no", SessionStore.SessionData.get("accountNo"));
        params.put("trx_type", "");
        // Filter entries are added last, so any key they contain, including account_no or
        // trx_type, overrides the defaults above.
        params.putAll(TransactionHistoryFragment.filterParams);

        //make a request to retrieve list
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String response, int responseCode, String extras) {
                /*determine response code 401 unauthorized*/
                popIfNeeded();
                Log.i("responseCode", responseCode + "");
                // A 401 shows a message and returns the user to the landing screen; any other
                // error status only shows a failure message.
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
                popIfNeeded();
                try {
                    // Only responses with this fragment's tag are parsed; any other tag goes
                    // straight to the adapter refresh at the end.
                    if (extras.equalsIgnoreCase("Transaction_History_All")) {
                    /* Read data json object from response string */
                        if (response != null) {
                            JSONObject objResponse = new JSONObject(response);

                        /* Get other value json object from response data string */
                            settledArray = objResponse.optJSONArray("settled");
                            authorizedArray = objResponse.optJSONArray("authorized");
                            analytic = objResponse.optJSONObject("analytic");

                            // Both lists are cleared before refilling, so a repeated load replaces
                            // the rows instead of appending to them.
                            allItems.clear();
                            activityItems.clear();

                            if (settledArray.length() > 0) {
                                allRecycler.setVisibility(View.VISIBLE);
                                postedText.setVisibility(View.VISIBLE);
                                String amountHtml;
                                for (int i = 0; i < settledArray.length(); i++) {
                                    // An empty credit_amount marks a debit, shown as a red minus
                                    // with debit_amount; otherwise a green plus with credit_amount
                                    // is shown. For example, Currency "MYR", credit_amount "" and
                                    // debit_amount "12.50" give a red "-" followed by "MYR 12.50".
                                    if (settledArray.optJSONObject(i).optString("credit_amount").equals("")) {
                                        amountHtml = "<font color=\"red\"><b>-</b></font> " + settledArray.optJSONObject(i).optString("Currency") + " " + settledArray.optJSONObject(i).optString("debit_amount");
                                    } else {
                                        amountHtml = "<font color=\"#33cc33\"><b>+</b></font> " + settledArray.optJSONObject(i).optString("Currency") + " " + settledArray.optJSONObject(i).optString("credit_amount");
                                    }
                                    // Settled rows keep the server's trx_status_id, which
                                    // AllTransactionAdapter checks for "9" to strike the amount
                                    // through.
                                    allItems.add(new TransactionItem(settledArray.optJSONObject(i).optString("datetimecreated"), settledArray.optJSONObject(i).optString("trx_detail"), amountHtml, settledArray.optJSONObject(i).optString("trx_status_id")));
                                }
                            } else {
                                allRecycler.setVisibility(View.GONE);
                                postedText.setVisibility(View.GONE);
                            }

                            if (authorizedArray.length() > 0) {
                                activityRecycler.setVisibility(View.VISIBLE);
                                activityText.setVisibility(View.VISIBLE);
                                for (int i = 0; i < authorizedArray.length(); i++) {
                                    String amountHtml;
                                    if (authorizedArray.optJSONObject(i).optString("credit_amount").equals("")) {
                                        amountHtml = "<font color=\"red\"><b>-</b></font> " + authorizedArray.optJSONObject(i).optString("Currency") + " " + authorizedArray.optJSONObject(i).optString("debit_amount");
                                    } else {
                                        amountHtml = "<font color=\"#33cc33\"><b>+</b></font> " + authorizedArray.optJSONObject(i).optString("Currency") + " " + authorizedArray.optJSONObject(i).optString("credit_amount");
                                    }
                                    // authorized entries are always given status "9"
                                    activityItems.add(new TransactionItem(authorizedArray.optJSONObject(i).optString("datetimecreated"), authorizedArray.optJSONObject(i).optString("trx_detail"), amountHtml, "9"));
                                }
                            } else {
                                activityRecycler.setVisibility(View.GONE);
                                activityText.setVisibility(View.GONE);
                            }

                            // Runs after both branches above, which already hid the empty
                            // sections' headers. When both arrays are empty, both lists are hidden
                            // and only the no-history text shows.
                            if (settledArray.length() == 0 && authorizedArray.length() == 0) {
                                noHistoryText.setVisibility(View.VISIBLE);
                                activityRecycler.setVisibility(View.GONE);
                                allRecycler.setVisibility(View.GONE);
                            } else {
                                noHistoryText.setVisibility(View.GONE);
                            }

                            // category starts empty, but the loop below replaces it with
                            // optJSONArray, which yields null when the key is absent; the
                            // resulting exception goes to the inner catch and skips the listener
                            // calls.
                            JSONArray category = new JSONArray();
                            ArrayList<PieEntry> dataval = new ArrayList<PieEntry>();
                            try {
                                if (analytic.length() > 0) {
                                    // Each pass reads the same three keys, so the values left
                                    // after the loop equal a single read.
                                    for (int i = 0; i < analytic.length(); i++) {
                                        totalIn = analytic.optString("total_in");
                                        totalOut = analytic.optString("total_out");
                                        category = analytic.optJSONArray("category");
                                    }

                                    if (category.length() > 0) {
                                        for (int i = 0; i < category.length(); i++) {
                                            // Each category becomes one pie slice. For example,
                                            // name "Food" with percentage "25.5" gives a 25.5f
                                            // slice labelled Food. A missing key or a non-numeric
                                            // percentage throws and skips the listener calls
                                            // below.
                                            dataval.add(new PieEntry(Float.parseFloat(category.optJSONObject(i).getString("percentage")), category.optJSONObject(i).getString("name")));
                                        }
                                    }

                                    // The host receives the slices and both totals only if every
                                    // category parsed. The totals label is fixed to "MYR "
                                    // whatever Currency the entries carry.
                                    listener.setPieData(dataval);
                                    listener.setTotalIn("MYR " + totalIn);
                                    listener.setTotalOut("MYR " + totalOut);

                                }

                            } catch (Exception e) {
                                // Analytics failures stop here, so the list refresh below still
                                // runs.
                                e.printStackTrace();
                            }
                        }
                    }
                    // Runs whenever parsing did not throw, even when the tag did not match or the
                    // response was null. The adapters read the shared lists directly, so this call
                    // is what makes the cleared and refilled rows appear.
                    allAdapter.notifyDataSetChanged();
                    activityAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_get_trx_history_auth), "Transaction_History_All", Request.Priority.NORMAL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transaction_history_all, container, false);
        // Reads the host again because onDestroyView clears the listener, and onAttach does not
        // run again when only the view is recreated.
        listener = (OnFragmentCommunicationListener) getContext();
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released together with the view, so the host is not referenced while the fragment has no
        // view.
        listener = null;
    }

    /**
     * Callbacks the host activity implements to show the analytics panel; they are called once per
     * parsed response that has a non-empty analytic object.
     */
    public interface OnFragmentCommunicationListener {
        void setPieData(ArrayList<PieEntry> dataVals);

        void setTotalIn(String totalIn);

        void setTotalOut(String totalOut);
    }

    /**
     * Adapter for settled rows; its items field is the fragment's allItems list itself.
     */
    public class AllTransactionAdapter extends RecyclerView.Adapter<AllTransactionAdapter.AllViewHolder> {

        public List<TransactionItem> items;

        public AllTransactionAdapter(List<TransactionItem> items) {
            this.items = items;
        }

        @Override
        public AllViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_trx_history_list, parent, false);
            return new AllViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AllViewHolder holder, int position) {
            TransactionItem item = items.get(position);
            holder.titleText.setText(item.getDetail());
            // Status "9" strikes the amount through. The else branch clears the flag explicitly
            // because a recycled holder keeps the paint flags of the row it showed before.
            if (item.getStatus().equals("9")) {
                holder.amountText.setPaintFlags(holder.amountText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.amountText.setPaintFlags(holder.amountText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            // Html.fromHtml renders the coloured sign and bold markup built in onMessage.
            holder.amountText.setText(Html.fromHtml(item.getAmountHtml()));
            holder.dateText.setText(item.getDate());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class AllViewHolder extends RecyclerView.ViewHolder {

            public TextView titleText;
            public TextView dateText;
            public TextView amountText;

            public AllViewHolder(View view) {
                super(view);
                titleText = view.findViewById(R.id.txt_trx_history_item_title);
                dateText = view.findViewById(R.id.txt_trx_history_date);
                amountText = view.findViewById(R.id.txt_trx_history_amount);
            }

        }

    }

    /**
     * Uses the same row layout as AllTransactionAdapter but never changes paint flags, so the
     * status "9" given to authorized rows causes no strike-through here.
     */
    public class ActivityAdapter extends RecyclerView.Adapter<ActivityAdapter.ActivityViewHolder> {

        public List<TransactionItem> items;

        public ActivityAdapter(List<TransactionItem> items) {
            this.items = items;
        }

        @Override
        public ActivityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_trx_history_list, parent, false);
            return new ActivityViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ActivityViewHolder holder, int position) {
            TransactionItem item = items.get(position);
            holder.titleText.setText(item.getDetail());
            holder.dateText.setText(item.getDate());
            holder.amountText.setText(Html.fromHtml(item.getAmountHtml()));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ActivityViewHolder extends RecyclerView.ViewHolder {

            public TextView titleText;
            public TextView dateText;
            public TextView amountText;

            public ActivityViewHolder(View view) {
                super(view);
                titleText = view.findViewById(R.id.txt_trx_history_item_title);
                dateText = view.findViewById(R.id.txt_trx_history_date);
                amountText = view.findViewById(R.id.txt_trx_history_amount);
            }

        }

    }

    /**
     * Holder for one row. amountHtml is display markup, not a number, so it cannot be used in
     * arithmetic.
     */
    public class TransactionItem {

        public String amountHtml;
        public String date;
        public String detail;
        public String status;

        public TransactionItem(String date, String detail, String amountHtml, String status) {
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
