/*
 * Shows the user's received and sent gift transfers for the current event as a list, with a banner
 * that opens the send flow. On each resume it posts the session's event id to the list endpoint.
 * The response fills receivedList and sentList, and refreshList copies the one chosen by the
 * checked toggle into items, which the adapter shares by reference. The toggles re-run
 * refreshList, and the adapter reads the same toggle state to pick each row's title and icons.
 * Tapping a row copies its values into SessionStore before opening EventResultFragment; the header
 * text and banner depend on event_id being "3" or "4".
 */
package app.intro.event;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import androidx.recyclerview.widget.DefaultItemAnimator;

import com.android.volley.Request;

import com.bumptech.glide.Glide;

import com.bumptech.glide.request.RequestOptions;

import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.accountselection.AppFragment;
import app.session.SessionStore;
import app.ui.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class RayaFragment extends AppFragment {

    /**
     * This is the same list instance the adapter holds, so clearing and refilling it and then
     * calling notifyDataSetChanged is what updates the rows. Reassigning the field would detach it
     * from the adapter.
     */
    public List<RayaItem> items = new ArrayList<>();
    public RayaAdapter adapter = new RayaAdapter(items);
    public ImageView bannerImage;
    public RecyclerView recyclerView;
    public RadioButton receivedButton, sentButton;
    public TextView emptyText;

    /**
     * These hold the raw arrays from the last parsed response and are null until the first
     * response arrives. The toggle handler checks for null before calling refreshList for that
     * reason.
     */
    public JSONArray receivedList, sentList;

    public RayaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from another screen refetches both lists. The id
        // is read from the session each time rather than kept in the fragment.
        loadRayaList(SessionStore.values.get("event_id"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_raya, container, false);
        // bindViews must run before the view is returned, because the response handler and the
        // toggle handler both use the views it assigns.
        bindViews(rootView);
        return rootView;
    }

    /**
     * setupHeader writes to bannerImage and both buttons, so it must follow their lookups. The
     * received toggle is checked before any data arrives, so refreshList and the adapter start on
     * the received list. clickListener is a field set at construction, so it is already non-null
     * here even though it is declared further down.
     */
    public final void bindViews(View view) {
        bannerImage = view.findViewById(R.id.webView);
        recyclerView = view.findViewById(R.id.recyclerView);
        receivedButton = view.findViewById(R.id.rb_received_list);
        sentButton = view.findViewById(R.id.rb_sent_list);
        emptyText = view.findViewById(R.id.tv_no_list);
        bannerImage.setOnClickListener(clickListener);
        setupHeader();
        receivedButton.setChecked(true);
        receivedButton.setOnClickListener(clickListener);
        sentButton.setOnClickListener(clickListener);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 16, true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Taps reach the fragment through a touch listener rather than per-row click handlers. The
        // position is the adapter index of the touched child and indexes items directly.
        recyclerView.addOnItemTouchListener(new RayaItemTouchListener(getActivity(), recyclerView, new RayaItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                RayaItem item = items.get(position);
                // The tapped row's values go into the shared session map under these keys before
                // the next fragment is created. transferTypeID is copied from event_id, not from
                // the row.
                SessionStore.values.put("url", item.getGifUrl());
                SessionStore.values.put("event_recipient_amount", item.getAmount());
                SessionStore.values.put("greeting", item.getGreeting());
                SessionStore.values.put("status", item.getOpenStatus());
                SessionStore.values.put("invite_id", item.getTransactionId());
                SessionStore.values.put("srcAcc", item.getSenderAccount());
                SessionStore.values.put("recipientAccNo", item.getReceiverAccount());
                SessionStore.values.put("transferTypeID", SessionStore.values.get("event_id"));
                SessionStore.values.put("grettingGifId", item.getGifId());
                SessionStore.values.put("recipient_name", item.getRecipientName());

                // recipientType is written only for status "2"; for other statuses the key keeps
                // whatever the session already held. The same "2" test picks "event_send" over
                // "event_details" for "from".
                if (item.getOpenStatus().equals("2"))
                    SessionStore.values.put("recipientType", "1");
                SessionStore.values.put("from", item.getOpenStatus().equals("2") ? "event_send" : "event_details");

                // The checked toggle decides whether alias is the sender's alias or the recipient
                // name, matching the list the row came from.
                if (receivedButton.isChecked()) {
                    SessionStore.values.put("event_list_type", "event_receiver_list");
                    SessionStore.values.put("alias", item.getSenderAlias());
                }
                else if (sentButton.isChecked()) {
                    SessionStore.values.put("event_list_type", "event_sender_list");
                    SessionStore.values.put("alias", item.getRecipientName());
                }

                replaceFragment(new EventResultFragment(), true);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    /**
     * Picks the toolbar title, banner image and toggle labels by event id. An id other than "3" or
     * "4" changes none of them and leaves the layout's defaults. Both banners load from the
     * api_domain string joined with an image path.
     */
    public final void setupHeader() {
        switch (SessionStore.values.get("event_id")) {
            case "3":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.txt_angpow));
                bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);
                bannerImage.setAdjustViewBounds(true);
                Glide.with(getActivity())
                        .load(getResources().getString(R.string.api_domain) + getResources().getString(R.string.image_cny_send_gif))
                        .into(bannerImage);
                // Only the "3" case relabels the toggles; the "4" case keeps the labels from the
                // layout.
                receivedButton.setText(getString(R.string.angpao_receiver_list));
                sentButton.setText(getString(R.string.angpao_sender_list));
                break;
            case "4":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.txt_raya));
                bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);
                bannerImage.setAdjustViewBounds(true);
                // In the "4" case Glide is also told to override the target size to 300 by 300
                // pixels, which the "3" case does not do.
                Glide.with(getActivity())
                        .load(getResources().getString(R.string.api_domain) + getResources().getString(R.string.image_send_gif))
                        .apply(new RequestOptions().override(300))
                        .into(bannerImage);
                break;
        }
    }

    /**
     * Shows a loading indicator and sends one high-priority request tagged "Raya_List", with
     * transferTypeID set to the given event id. Both callbacks below hide the indicator first.
     */
    public final void loadRayaList(String eventId) {
        showLoading();
        HashMap<String, String> mParams = new HashMap<>();
        mParams.put("transferTypeID", eventId);

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(final String TAG, final int STATUS_CODE, String MESSAGE) {
                hideLoading();
                // Only 401, 400 and 500 produce a dialog. Each shows the server message if
                // present, else a fallback, and its OK button starts HomeActivity through
                // startActivityWithFlags. Any other status only hides the loading indicator.
                if (STATUS_CODE == 401) {
                    showConfirmDialog("Error Code :" + STATUS_CODE, (MESSAGE != null ? MESSAGE : getResources().getString(R.string.response_code_401)), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                } else if (STATUS_CODE == 400) {
                    showConfirmDialog("Error Code :" + STATUS_CODE, (MESSAGE != null ? MESSAGE : "Get Raya List Failed"), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                } else if (STATUS_CODE == 500) {
                    showConfirmDialog("Error Code :" + STATUS_CODE, (MESSAGE != null ? MESSAGE : getResources().getString(R.string.response_code_500)), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    break;
                            }
                        }
                    });
                }
            }

            @Override
            public void onMessage(String RESPONSE, String TAG) {
                hideLoading();
                JSONObject json;
                try {
                    // The tag check ties this handler to the request above. A null response or a
                    // different tag leaves both lists and the rows unchanged.
                    if (TAG.equalsIgnoreCase("Raya_List")) {
                        if (RESPONSE != null) {
                            json = new JSONObject(RESPONSE);
                            // getString returns the value as text, so these fields may hold either
                            // a JSON array or a string of JSON array text, and both parse here. If
                            // receivelist parses but sendlist is missing, receivedList is already
                            // replaced while sentList and the rows keep their old values; the
                            // exception is only printed.
                            receivedList = new JSONArray(json.getString("receivelist"));
                            sentList = new JSONArray(json.getString("sendlist"));
                            refreshList();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, mParams, getResources().getString(R.string.api_raya_list), "Raya_List", Request.Priority.HIGH);
    }

    /**
     * Rebuilds items from the array chosen by the checked toggle, then tells the adapter. On an
     * empty array it only switches to the empty-state text, leaving items empty. Any exception is
     * printed and skips notifyDataSetChanged, so items may be part-filled without the adapter
     * being told.
     */
    public final void refreshList() {
        try {
            items.clear();
            if (receivedButton.isChecked()) {
                if (receivedList.length() > 0) {
                    // transaction_date is cut by position: characters 0 and 1 become the day and
                    // characters 3 to 5 the month, so the value needs at least six characters. A
                    // shorter value, including the empty string optString returns for a missing
                    // key, throws and ends the rebuild through the catch below.
                    for (int i = 0; i < receivedList.length(); i++) {
                        items.add(new RayaItem(
                                receivedList.getJSONObject(i).optString("transaction_date").substring(0, 2),
                                receivedList.getJSONObject(i).optString("transaction_date").substring(3, 6),
                                receivedList.getJSONObject(i).optString("receiver_name"),
                                receivedList.getJSONObject(i).optString("amount"),
                                receivedList.getJSONObject(i).optString("open_status"),
                                receivedList.getJSONObject(i).optString("trx_id"),
                                receivedList.getJSONObject(i).optString("greeting"),
                                receivedList.getJSONObject(i).optString("gif_id"),
                                receivedList.getJSONObject(i).optString("gif_url"),
                                receivedList.getJSONObject(i).optString("sender_acc"),
                                receivedList.getJSONObject(i).optString("receiver_acc"),
                                receivedList.getJSONObject(i).optString("receiver_name"),
                                receivedList.getJSONObject(i).optString("sender_alias"),
                                receivedList.getJSONObject(i).optString("sender_name")));
                    }
                } else {
                    // The non-empty branch above does not touch visibility; after calling
                    // refreshList, the toggle handler makes the list visible again.
                    recyclerView.setVisibility(View.INVISIBLE);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText("No Received History");
                }
            } else if (sentButton.isChecked()) {
                if (sentList.length() > 0) {
                    for (int i = 0; i < sentList.length(); i++) {
                        items.add(new RayaItem(
                                sentList.getJSONObject(i).optString("transaction_date").substring(0, 2),
                                sentList.getJSONObject(i).optString("transaction_date").substring(3, 6),
                                sentList.getJSONObject(i).optString("receiver_name"),
                                sentList.getJSONObject(i).optString("amount"),
                                sentList.getJSONObject(i).optString("open_status"),
                                sentList.getJSONObject(i).optString("trx_id"),
                                sentList.getJSONObject(i).optString("greeting"),
                                sentList.getJSONObject(i).optString("gif_id"),
                                sentList.getJSONObject(i).optString("gif_url"),
                                sentList.getJSONObject(i).optString("sender_acc"),
                                sentList.getJSONObject(i).optString("receiver_acc"),
                                sentList.getJSONObject(i).optString("receiver_name"),
                                sentList.getJSONObject(i).optString("sender_alias"),
                                sentList.getJSONObject(i).optString("sender_name")));
                    }
                } else {
                    recyclerView.setVisibility(View.INVISIBLE);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText("No Sent History");
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Listener for the received/sent toggle buttons and the banner image
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches on the view id, which matches only the three views bindViews registered
            // this listener on.
            switch (v.getId()) {
                case R.id.rb_received_list:
                    // Both toggles are set explicitly so the pair acts as one choice, and
                    // refreshList and the adapter read this state. refreshList runs only when the
                    // chosen list has entries. Otherwise the empty state is shown, and items keeps
                    // the previous rows hidden behind the invisible RecyclerView.
                    receivedButton.setChecked(true);
                    sentButton.setChecked(false);
                    if (receivedList != null && receivedList.length() != 0) {
                        refreshList();
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.GONE);
                    }
                    else {
                        recyclerView.setVisibility(View.INVISIBLE);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(getString(R.string.no_receive_history));
                    }
                    break;
                case R.id.rb_sent_list:
                    receivedButton.setChecked(false);
                    sentButton.setChecked(true);
                    if  (sentList != null && sentList.length() != 0) {
                        refreshList();
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.GONE);
                    }
                    else {
                        recyclerView.setVisibility(View.INVISIBLE);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(getString(R.string.no_sent_history));
                    }
                    break;
                case R.id.webView:
                    // The && short-circuits, so the KYC check runs only when the fund-transfer
                    // check passes. The send flow opens only when both return true.
                    if (((BaseActivity) getActivity()).checkFundTransferEnabled(true) && ((BaseActivity) getActivity()).checkKycStatus(false)) {
                        replaceFragment(new RayaDetailsFragment(), true);
                        break;
                    }
                    break;
            }
        }
    };

    /**
     * The touch listener uses this callback to report taps and long presses with the adapter
     * position of the touched row.
     */
    public interface RayaItemListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    /**
     * This is an inner, non-static class, so binding can read the fragment's toggles, resources
     * and session state. It binds from the list passed to its constructor, which is the fragment's
     * items.
     */
    public class RayaAdapter extends RecyclerView.Adapter<RayaAdapter.RayaViewHolder> {
        public List<RayaItem> items;

        public class RayaViewHolder extends RecyclerView.ViewHolder {
            public TextView dayText, monthText, titleText, amountText;
            public ImageView eventIcon, receiveIcon;

            /**
             * Looks up the row's views once per inflated row, so binding does not repeat the
             * lookups.
             */
            public RayaViewHolder(View view) {
                super(view);

                dayText = view.findViewById(R.id.tv_day);
                monthText = view.findViewById(R.id.tv_month);
                titleText = view.findViewById(R.id.tv_raya_title);
                amountText = view.findViewById(R.id.tv_raya_amount);
                eventIcon = view.findViewById(R.id.iv_event_icon);
                receiveIcon = view.findViewById(R.id.iv_receive_icon);
                MaterialCardView eventCardView = view.findViewById(R.id.mcv_adapter);
            }
        }

        public RayaAdapter(List<RayaItem> rayaList) {
            this.items = rayaList;
        }

        @Override
        public RayaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;

            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_raya_list, parent, false);

            return new RayaViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RayaViewHolder holder, int position) {
            // The amount is set first with the currency prefix, then cleared for received rows
            // with status "1" and sent rows with status "2" or "3". Those rows show an icon
            // instead of the amount.
            RayaItem item = items.get(position);
            holder.dayText.setText(item.getDay());
            holder.monthText.setText(item.getMonth());
            holder.amountText.setText(getResources().getString(R.string.txt_default_currency).concat(item.getAmount()));
            // Each branch settles both icons' visibility, because a rebound holder would otherwise
            // keep a previous row's icons.
            if (receivedButton.isChecked()) {
                if (item.getOpenStatus().equals("1")) {
                    // For status "1" the title and icon come from event_id. An id other than "4"
                    // or "3" leaves the title and icon this holder last showed.
                    if (SessionStore.values.get("event_id").equals("4")) {
                        holder.titleText.setText(getString(R.string.raya_receive_duit));
                        holder.receiveIcon.setImageResource(R.drawable.export_raya);
                    }
                    else if (SessionStore.values.get("event_id").equals("3")) {
                        holder.titleText.setText(getString(R.string.angpao_receive_duit));
                        holder.receiveIcon.setImageResource(R.drawable.angbao_receive);
                    }
                    holder.amountText.setText("");
                    // isShown is also false when the view or an ancestor is hidden or detached, so
                    // the guard only skips the call when the icon is already on screen. Either way
                    // the icon ends up VISIBLE.
                    if (!holder.receiveIcon.isShown())
                        holder.receiveIcon.setVisibility(View.VISIBLE);
                }
                else {
                    holder.titleText.setText(item.getSenderAlias());
                    holder.receiveIcon.setVisibility(View.GONE);
                }
                holder.eventIcon.setVisibility(View.GONE);
            }
            else if (sentButton.isChecked()) {
                // For sent rows, statuses "3" and "2" show the event icon with different images
                // plus the receiver name. Any other status hides the icon and shows the recipient
                // name with the amount kept.
                if (item.getOpenStatus().equals("3")) {
                    if (!holder.eventIcon.isShown())
                        holder.eventIcon.setVisibility(View.VISIBLE);
                    holder.eventIcon.setImageResource(R.drawable.export_pending);
                    holder.amountText.setText("");
                    holder.titleText.setText(item.getReceiverName());

                } else if (item.getOpenStatus().equals("2")) {
                    if (!holder.eventIcon.isShown())
                        holder.eventIcon.setVisibility(View.VISIBLE);
                    holder.eventIcon.setImageResource(R.drawable.export_btn_send_raya);
                    holder.amountText.setText("");
                    holder.titleText.setText(item.getReceiverName());
                }
                else {
                    holder.eventIcon.setVisibility(View.GONE);
                    holder.titleText.setText(item.getRecipientName());
                }
                holder.receiveIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives each row its own view type, so a recycled holder is
            // rebound only to a row at the same position and other positions inflate a new one.
            return position;
        }
    }

    /**
     * Holds one transaction's display strings as parsed in refreshList. Every value stays as the
     * text the server sent, including amount, which is joined to the currency prefix rather than
     * formatted.
     */
    public class RayaItem {
        public String day, month, receiverName, amount, openStatus, transactionId, greeting, gifId, gifUrl, senderAccount, receiverAccount, recipientName, senderAlias;

        public RayaItem(String day, String month, String name, String amount, String openStatus, String transactionId, String greeting, String gifId, String gifUrl, String senderAccount, String receiverAccount, String recipientName, String senderAlias, String senderName) {
            this.day = day;
            this.month = month;
            this.receiverName = name;
            this.amount = amount;
            this.openStatus = openStatus;
            this.transactionId = transactionId;
            this.greeting = greeting;
            this.gifId = gifId;
            this.gifUrl = gifUrl;
            this.senderAccount = senderAccount;
            this.receiverAccount = receiverAccount;
            this.recipientName = recipientName;
            this.senderAlias = senderAlias;
        }

        public String getAmount() {
            return this.amount;
        }

        public String getDay() {
            return this.day;
        }

        public String getReceiverName() {
            return this.receiverName;
        }

        public String getGifId() {
            return this.gifId;
        }

        public String getGifUrl() {
            return this.gifUrl;
        }

        public String getGreeting() {
            return this.greeting;
        }

        public String getTransactionId() {
            return this.transactionId;
        }

        public String getMonth() {
            return this.month;
        }

        public String getReceiverAccount() {
            return this.receiverAccount;
        }

        public String getRecipientName() {
            return this.recipientName;
        }

        public String getSenderAlias() {
            return this.senderAlias;
        }

        public String getSenderAccount() {
            return this.senderAccount;
        }

        public String getOpenStatus() {
            return this.openStatus;
        }
    }

    /**
     * Turns raw touches on the RecyclerView into row taps and long presses through a
     * GestureDetector, without consuming the events.
     */
    public static class RayaItemTouchListener implements RecyclerView.OnItemTouchListener {
        public GestureDetector gestureDetector;
        public RayaItemListener listener;

        public RayaItemTouchListener(Context context, final RecyclerView recyclerView, RayaItemListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                // Returning true here makes gestureDetector.onTouchEvent report true on the
                // finger-up of a single tap. onInterceptTouchEvent uses that signal to fire
                // onItemClick.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press is reported from inside the detector, because it is recognised
                    // after a delay rather than returned from onTouchEvent. This fragment's
                    // handler for it is empty.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // The child is looked up on every event, but the click fires only when the detector
            // reports a finished single tap over a row. A tap between rows finds no child and is
            // dropped.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildPosition(child));
            }
            // Returning false never claims the gesture, so scrolling and the rows' own touch
            // handling go on unchanged.
            return false;
        }

        /**
         * RecyclerView never routes events here, because onInterceptTouchEvent never returns true.
         */
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
