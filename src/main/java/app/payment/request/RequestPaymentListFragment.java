/*
 * Shows the user's payment requests in two RecyclerViews, one for pending entries and one for
 * history, with a pair of radio buttons choosing which list is visible. setupViews builds both
 * lists and adapters, wires the click listener and then calls fetchRequestList. Its callback
 * passes a response with status "00" to populateLists, which refills the shared item lists and
 * notifies both adapters. The button clicks and the adapter's item clicks are gated by the
 * activity's fund-transfer and KYC checks, and they write a "from" value into
 * SessionStore.SessionData before replacing the fragment or starting QRReceiveActivity.
 */
package app.payment.request;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;

import app.accountselection.AppFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.session.SessionStore;
import app.ui.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.QRReceiveActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every view field below is assigned in setupViews, so code that reads them, such as onResume and
 * populateLists, depends on onCreateView having run first.
 */
public class RequestPaymentListFragment extends AppFragment {

    public RadioButton pendingRadio, historyRadio;
    public RecyclerView sentList, receiveList;
    public TextView titleText;

    /**
     * One listener serves both radio buttons and both action buttons, and it branches on the
     * clicked view's id.
     */
    public View.OnClickListener clickListener = v -> {
        switch (v.getId()) {
            case R.id.btn_request_payment:
                // The && short-circuits, so the KYC check runs only when the fund-transfer check
                // passes. This screen passes false to checkKycStatus, while item clicks pass true.
                if (((BaseActivity) getActivity()).checkFundTransferEnabled(true) && ((BaseActivity) getActivity()).checkKycStatus(false)) {
                    // The "from" entry is written before the fragment is replaced, so it is
                    // already in SessionStore when RequestPaymentFragment is created.
                    SessionStore.SessionData.put("from", "request_payment");
                    ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.txt_send_request_for_money));
                    replaceFragment(new RequestPaymentFragment(), true);
                }
                break;

            case R.id.btn_receive_money:
                if (((BaseActivity) getActivity()).checkFundTransferEnabled(true) && ((BaseActivity) getActivity()).checkKycStatus(false)) {
                    // This uses the same "from" key as the request button but with a different
                    // value, and it leaves through a new activity instead of a fragment swap.
                    SessionStore.SessionData.put("from", "ReceiveQRTransfer");
                    Intent intent = new Intent(getActivity(), QRReceiveActivity.class);
                    ((BaseActivity) getActivity()).startActivityClearTask(intent, false);
                }

                break;

            case R.id.radio_pending_list:
                // Both radios are set explicitly, and the visibility of the two RecyclerViews is
                // swapped to match the checked radio.
                pendingRadio.setChecked(true);
                historyRadio.setChecked(false);
                sentList.setVisibility(View.VISIBLE);
                receiveList.setVisibility(View.GONE);
                break;

            case R.id.radio_history_list:
                pendingRadio.setChecked(false);
                historyRadio.setChecked(true);
                sentList.setVisibility(View.GONE);
                receiveList.setVisibility(View.VISIBLE);
                break;
        }
    };

    /**
     * These are the same list objects the adapters hold. populateLists changes them in place, so
     * the adapters see the new items after notifyDataSetChanged.
     */
    public List<RequestItem> sentItems, receiveItems;
    public RequestPaymentAdapter sentAdapter, receiveAdapter;

    public RequestPaymentListFragment(){}

    @Override
    public void onResume() {
        super.onResume();
        // When the fragment comes back, list visibility is matched to whichever radio is still
        // checked, so the shown list follows the saved radio state.
        if (pendingRadio.isChecked()) {
            sentList.setVisibility(View.VISIBLE);
            receiveList.setVisibility(View.GONE);
        } else {
            sentList.setVisibility(View.GONE);
            receiveList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_payment_list, container, false);

        // setupViews also starts the network fetch, so every time this view is created, the lists
        // are requested again.
        setupViews(view);
        return view;
    }

    /**
     * This is an inner class, so each instance is tied to the fragment. The constructor takes
     * expiryDate before type, which is not the order of the fields.
     */
    public class RequestItem {

        public String requestId, name, amount, type, expiryDate;

        public RequestItem(String requestId, String name, String amount, String expiryDate, String type) {
            this.requestId = requestId;
            this.name = name;
            this.amount = amount;
            this.type = type;
            this.expiryDate = expiryDate;
        }

        public String getAmount() {
            return amount;
        }

        public String getExpiryDate() {
            return expiryDate;
        }

        public String getName() {
            return name;
        }

        public String getRequestId() {
            return requestId;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Being an inner class, the adapter uses the fragment's resources, pendingRadio and
     * replaceFragment directly. It keeps a reference to the list it is given, not a copy.
     */
    public class RequestPaymentAdapter extends RecyclerView.Adapter<RequestPaymentAdapter.RequestPaymentViewHolder> {

        public List<RequestItem> items;

        public RequestPaymentAdapter(List<RequestItem> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(RequestPaymentViewHolder holder, int position) {
            RequestItem item = items.get(position);

            // An item with a null request id is drawn as a header row, showing only its name in
            // titleText. Any other item is drawn as a full request row.
            if (item.getRequestId() != null) {
                holder.container.setVisibility(View.VISIBLE);
                holder.titleText.setVisibility(View.GONE);

                // The type decides the wording and sign. "sent" gives "To <name>" with a green
                // "+", and "receive" gives "From <name>" with a primary-colored "-".
                switch (item.getType()) {
                    case "sent":
                        holder.nameText.setText("To " + item.getName());
                        holder.symbolText.setText("+");
                        holder.symbolText.setTextColor(getResources().getColor(R.color.colorGreen));
                        break;

                    case "receive":
                        holder.nameText.setText("From " + item.getName());
                        holder.symbolText.setText("-");
                        holder.symbolText.setTextColor(getResources().getColor(R.color.colorPrimary));
                        break;
                }

                holder.amountText.setText("RM " + item.getAmount());
                holder.dateText.setText("Request expires on " + item.getExpiryDate());
                // The lambda captures this row's item, so a click acts on the request bound at
                // that moment.
                holder.container.setOnClickListener(v -> onItemClick(item, v));
            } else {
                holder.container.setVisibility(View.GONE);
                holder.titleText.setVisibility(View.VISIBLE);
                holder.titleText.setTextColor(getResources().getColor(R.color.colorBlack));
                holder.titleText.setText(item.getName());
            }

        }

        /**
         * Whichever list holds the item, the "from" value depends on the item's type and on which
         * radio is checked. For example, a "receive" item clicked while history is selected stores
         * "make_payment_history".
         */
        private void onItemClick(RequestItem item, View v) {
            if (((BaseActivity) getActivity()).checkFundTransferEnabled(true) && ((BaseActivity) getActivity()).checkKycStatus(true)) {
                if (item.getType().equals("sent")) {
                    if (pendingRadio.isChecked()) {
                        SessionStore.SessionData.put("from", "view_payment");
                    } else {
                        SessionStore.SessionData.put("from", "view_payment_history");
                    }
                } else {
                    if (pendingRadio.isChecked()) {
                        SessionStore.SessionData.put("from", "make_payment");
                    } else {
                        SessionStore.SessionData.put("from", "make_payment_history");
                    }
                }

                // The request id is stored next to "from" so RequestConfirmFragment gets both
                // values through SessionStore.
                SessionStore.SessionData.put("reqpay_id", item.getRequestId());
                replaceFragment(new RequestConfirmFragment(), true);
            }
        }

        @Override
        public RequestPaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_request_payment_list, parent, false);

            return new RequestPaymentViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Each holder looks up the container and its five text views once, and onBindViewHolder
         * reuses them.
         */
        public class RequestPaymentViewHolder extends RecyclerView.ViewHolder {

            public ConstraintLayout container;
            public TextView nameText, amountText, dateText, titleText, symbolText;

            public RequestPaymentViewHolder(View itemView) {
                super(itemView);

                container = itemView.findViewById(R.id.cl_request_payment);
                nameText = itemView.findViewById(R.id.txt_request_payment_name);
                amountText = itemView.findViewById(R.id.txt_request_payment_amount);
                dateText = itemView.findViewById(R.id.txt_request_payment_date);
                titleText = itemView.findViewById(R.id.txt_title);
                symbolText = itemView.findViewById(R.id.txt_request_payment_symbol);
            }
        }
    }

    public final void fetchRequestList() {
        // popAndResetStack runs before the request is built, and each callback path starts with
        // popIfNeeded.
        popAndResetStack();
        // The parameter map stays empty. The endpoint comes from a string resource, and
        // "getReqPaymentList" is the tag that onMessage checks.
        HashMap<String, String> map = new HashMap<String, String>();
        ApiRequests apiRequests = new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String msg, int responseCode, String response) {
                popIfNeeded();
                Log.i("responseCode", responseCode + "");
                // A 401 shows "Unauthorized" and calls navigateToLanding. Any other code reported
                // here only shows a generic failure toast.
                if(responseCode == 401){
                    Toast.makeText(getActivity(), "Unauthorized", Toast.LENGTH_LONG).show();
                    ((BaseActivity) getActivity()).navigateToLanding();
                }else
                    Toast.makeText(getActivity(), "Get request payment list failed.", Toast.LENGTH_LONG).show();
            }
            @Override
            public void onMessage(String message, String reply){
                popIfNeeded();
                try {
                    // Replies are matched case-insensitively against the tag given to ApiRequests,
                    // and replies with any other tag are ignored.
                    if (reply.equalsIgnoreCase("getReqPaymentList")) {
                        JSONObject jsonObject = new JSONObject(message);
                        String status = jsonObject.optString("status");
                        // The lists are changed only when the status is "00". Any other status
                        // leaves the current items on screen.
                        if(status.equals("00")){
                            populateLists(jsonObject);
                        }
                    }
                } catch (Exception e) {
                    // A malformed message is only printed, and the lists stay as they were.
                    e.printStackTrace();
                }
            }
        }, map, getResources().getString(R.string.api_get_req_payment_list), "getReqPaymentList", Request.Priority.HIGH);
    }

    /**
     * Call this only after the view is inflated. It must finish before onResume, which reads
     * pendingRadio.
     */
    public final void setupViews(View view){
        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.receive_request_money));
        pendingRadio = view.findViewById(R.id.radio_pending_list);
        historyRadio = view.findViewById(R.id.radio_history_list);
        sentList = view.findViewById(R.id.recyclerview_sent_list);
        receiveList = view.findViewById(R.id.recyclerview_receive_list);

        // Each RecyclerView gets its own list and adapter, both created empty until populateLists
        // fills them.
        sentItems = new ArrayList<>();
        sentAdapter = new RequestPaymentAdapter(sentItems);
        sentList.addItemDecoration(new GridSpacingItemDecoration(1, 16, true));
        sentList.setItemAnimator(new DefaultItemAnimator());
        sentList.setAdapter(sentAdapter);

        receiveItems = new ArrayList<>();
        receiveAdapter = new RequestPaymentAdapter(receiveItems);
        receiveList.addItemDecoration(new GridSpacingItemDecoration(1, 16, true));
        receiveList.setItemAnimator(new DefaultItemAnimator());
        receiveList.setAdapter(receiveAdapter);

        pendingRadio.setOnClickListener(clickListener);
        historyRadio.setOnClickListener(clickListener);

        // titleText is assigned before fetchRequestList, because populateLists writes to it.
        titleText = view.findViewById(R.id.request_title);
        view.findViewById(R.id.btn_request_payment).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_receive_money).setOnClickListener(clickListener);
        // The fetch comes last, so the adapters and titleText already exist when a response
        // arrives.
        fetchRequestList();

    }

    // Pending requests (sent and received) fill the first list, finished ones the second.
    public final void populateLists(JSONObject jsonObject){
        try {
            // A missing outer object throws before the lists are cleared. A missing inner array
            // comes back null and is treated as empty.
            JSONArray sentPendingArr = jsonObject.getJSONObject("sent_request_list").optJSONArray(
                    "requestList_pending");
            JSONArray sentHistoryArr = jsonObject.getJSONObject("sent_request_list").optJSONArray(
                    "requestList");
            JSONArray receivePendingArr = jsonObject.getJSONObject("receive_request_list").optJSONArray(
                    "requestList_pending");
            JSONArray receiveHistoryArr = jsonObject.getJSONObject("receive_request_list").optJSONArray(
                    "requestList");
            if (sentPendingArr == null) sentPendingArr = new JSONArray();
            if (sentHistoryArr == null) sentHistoryArr = new JSONArray();
            if (receivePendingArr == null) receivePendingArr = new JSONArray();
            if (receiveHistoryArr == null) receiveHistoryArr = new JSONArray();

            // Both lists are cleared before refilling, so a repeated fetch replaces entries
            // instead of adding duplicates.
            sentItems.clear();
            receiveItems.clear();

            // titleText is a single view, and each later condition overwrites it. For example,
            // with 2 sent pending, 0 received pending, 0 sent history and 3 received history, it
            // ends as request_from_others.
            if (sentPendingArr.length() > 0) {
                titleText.setText(getString(R.string.requested_by_me));
            }
            for (int i = 0; i < sentPendingArr.length(); i++) {
                sentItems.add(new RequestItem(sentPendingArr.getJSONObject(i).optString("request_id"),
                        sentPendingArr.getJSONObject(i).optString("payer_name"),
                        sentPendingArr.getJSONObject(i).optString("amount"),
                        sentPendingArr.getJSONObject(i).optString("expiry_date"), "sent"));
            }
            if (receivePendingArr.length() > 0) {
                titleText.setText(getString(R.string.request_from_others));
            }
            // Received pending requests go into sentItems, marked "receive", so the pending list
            // mixes both directions.
            for (int i = 0; i < receivePendingArr.length(); i++) {
                sentItems.add(new RequestItem(receivePendingArr.getJSONObject(i).optString("request_id"),
                        receivePendingArr.getJSONObject(i).optString("requester_name"),
                        receivePendingArr.getJSONObject(i).optString("amount"),
                        receivePendingArr.getJSONObject(i).optString("expiry_date"), "receive"));
            }
            // error_no_pending is shown when both pending arrays are empty. A later history check
            // can still overwrite that text.
            if (sentItems.size() == 0) {
                titleText.setText(getString(R.string.error_no_pending));
            }
            // The pending list is notified here, before the history arrays are read.
            sentAdapter.notifyDataSetChanged();

            if (sentHistoryArr.length() > 0) {
                titleText.setText(getString(R.string.requested_by_me));
            }
            // Finished sent requests fill receiveItems, the history list, and keep the "sent" type
            // so item clicks pick the view_payment path.
            for (int i = 0; i < sentHistoryArr.length(); i++) {
                receiveItems.add(new RequestItem(sentHistoryArr.getJSONObject(i).optString("request_id"),
                        sentHistoryArr.getJSONObject(i).optString("payer_name"),
                        sentHistoryArr.getJSONObject(i).optString("amount"),
                        sentHistoryArr.getJSONObject(i).optString("expiry_date"), "sent"));
            }
            if (receiveHistoryArr.length() > 0) {
                titleText.setText(getString(R.string.request_from_others));
            }
            for (int i = 0; i < receiveHistoryArr.length(); i++) {
                receiveItems.add(new RequestItem(receiveHistoryArr.getJSONObject(i).optString("request_id"),
                        receiveHistoryArr.getJSONObject(i).optString("requester_name"),
                        receiveHistoryArr.getJSONObject(i).optString("amount"),
                        receiveHistoryArr.getJSONObject(i).optString("expiry_date"), "receive"));
            }
            // error_no_pending is the last text set when both history arrays are empty, so it
            // replaces any earlier title.
            if (receiveItems.size() == 0) {
                titleText.setText(getString(R.string.error_no_pending));
            }
            receiveAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            // If an element is not a JSON object, getJSONObject(i) throws and the loop stops
            // there. Earlier items stay in the lists, and any adapter not yet notified is skipped.
            e.printStackTrace();
        }
    }
}
