/*
 * Shows the user's purchased items, fetched from an API page by page, as two lists (vouchers and
 * coupons) that share one RecyclerView and are switched with two radio buttons. loadVouchers posts
 * the current page number, and the response goes to parseVouchers, which empties both lists on
 * page 0, sorts each entry into one list by its voucherType and then shows the active tab again.
 * Tapping a row copies that item's fields into SessionStore.data and opens a detail fragment.
 * Long-pressing in voucher mode starts an action mode for picking up to five vouchers, whose
 * serial numbers are joined and handed to a result fragment. The click handlers, the network
 * callback and the action mode callback all read and write the same fields: page, isVoucherMode,
 * actionMode, selectedPositions and selectedCouponId.
 */
package app.voucher.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.session.SessionStore;
import app.ui.EndlessScrollListener;
import app.ui.SelectableAdapter;
import app.accountselection.AppFragment;

import androidx.appcompat.view.ActionMode;

import com.android.volley.Request;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.DealsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoucherHistoryFragment extends AppFragment {

    /**
     * Both adapters are the same class, but only voucherAdapter is ever used for selection;
     * couponAdapter only displays rows.
     */
    public VoucherAdapter voucherAdapter;
    public VoucherAdapter couponAdapter;
    public RecyclerView recyclerView;
    public TextView emptyText;
    public RadioButton voucherRadio;
    public RadioButton couponRadio;
    /**
     * Zero-based page index sent with each request. It is reset to 0 for a fresh load and raised
     * by the scroll listener, and parseVouchers treats 0 as "replace the lists".
     */
    public int page;
    public List<Voucher> vouchers = new ArrayList<>();
    public List<Voucher> coupons = new ArrayList<>();
    public ActionMode actionMode;
    public ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Adapter positions are kept as decimal strings, so contains and remove compare values, and
     * remove(String) removes the matching entry rather than the element at an index.
     */
    public List<String> selectedPositions = new ArrayList<>();
    /**
     * Records which tab is showing. The row click handlers and the end-of-parse refresh use it to
     * pick a list.
     */
    public boolean isVoucherMode = true;
    /**
     * Holds the last value passed to setUserVisibleHint. isVisibleToUser below is only ever set,
     * to true, in onStart.
     */
    public Boolean isFragmentResumed = false;
    public Boolean isVisibleToUser = false;
    /**
     * Merchant id that the current multi-selection is locked to. "-1" means no merchant has been
     * locked yet, and it is reset to that whenever a long press starts a new action mode.
     */
    public String selectedCouponId;
    /**
     * One listener serves both radio buttons and tells them apart by view id.
     */
    public View.OnClickListener clickListener = v -> onRadioClick(v);

    private void onRadioClick(View v) {
        // Finishing the action mode runs ActionModeCallback.onDestroyActionMode, which clears
        // voucherAdapter's selections before the list is swapped.
        if (actionMode != null) {
            actionMode.finish();
        }
        switch (v.getId()) {
            case R.id.radio_voucher:
                showVoucherList();
                break;
            case R.id.radio_coupon:
                showCouponList();
                break;
        }
    }

    /**
     * Decides whether an unselected voucher row may join the selection, and may lock
     * selectedCouponId as a side effect. A row passes only if fewer than five are already
     * selected, its status is not "3", and its merchant equals the locked one or is "1". Example:
     * with the lock at "-1", picking merchant "7" locks to "7" and passes. A later merchant "9" is
     * refused, while merchant "1" passes and leaves the lock at "7".
     */
    public final boolean canSelect(int position) {
        boolean canSelect = false;
        // The two branches differ only in the third-party check. Rows with no campaign id go
        // straight to the shared rules.
        if (vouchers.get(position).getCampaignId() != null) {
            if (vouchers.get(position).getCampaignId().equals("thirdparty_voucher")) {
                // A third-party voucher is always refused, with a toast, whatever the count or
                // merchant.
                Toast.makeText(getActivity(), "Voucher does not support multi redemption", Toast.LENGTH_SHORT).show();
            } else if (voucherAdapter.getSelectedItemCount() < 5 && !vouchers.get(position).getStatus().equals("3")) {
                if (!selectedCouponId.equals("-1")) {
                    if (vouchers.get(position).getMerchantId().equals(selectedCouponId) ||
                            vouchers.get(position).getMerchantId().equals("1"))
                        canSelect = true;
                } else {
                    // Merchant "1" never sets the lock, so it can be mixed with any single other
                    // merchant.
                    if (!vouchers.get(position).getMerchantId().equals("1"))
                        selectedCouponId = vouchers.get(position).getMerchantId();
                    canSelect = true;
                }
            }
        } else {
            if (voucherAdapter.getSelectedItemCount() < 5 && !vouchers.get(position).getStatus().equals("3")) {
                if (!selectedCouponId.equals("-1")) {
                    if (vouchers.get(position).getMerchantId().equals(selectedCouponId) ||
                            vouchers.get(position).getMerchantId().equals("1"))
                        canSelect = true;
                } else {
                    if (!vouchers.get(position).getMerchantId().equals("1"))
                        selectedCouponId = vouchers.get(position).getMerchantId();
                    canSelect = true;
                }
            }
        }
        return canSelect;
    }

    /**
     * Deselecting is always allowed, while selecting goes through canSelect. Afterwards the action
     * mode title shows the new count, or the mode ends when nothing is left. actionMode must be
     * non-null here; the callers reach this only after a long press has started the mode.
     */
    public final void toggleItem(int position) {
        if (selectedPositions.contains(String.valueOf(position))) {
            // Deselecting leaves selectedCouponId unchanged, so the merchant lock stays until the
            // action mode ends.
            selectedPositions.remove(String.valueOf(position));
            voucherAdapter.toggleSelection(position);
        } else {
            if (canSelect(position)) {
                selectedPositions.add(String.valueOf(position));
                voucherAdapter.toggleSelection(position);
            }
        }
        int count = voucherAdapter.getSelectedItemCount();
        if (count == 0) {
            // Finishing runs onDestroyActionMode, which clears selections and nulls actionMode and
            // selectedPositions.
            actionMode.finish();
        } else {
            // The title is the number followed by a string resource; three picks give "3" followed
            // by that text.
            actionMode.setTitle(String.valueOf(count) + getString(R.string.voucher_selected));
            // Invalidating makes the framework call onPrepareActionMode again, which leaves the
            // menu as it is.
            actionMode.invalidate();
        }
    }

    // Reloads the first page once the fragment is both resumed and shown
    @Override
    public void setUserVisibleHint(boolean menuVisible) {
        super.setUserVisibleHint(menuVisible);
        // The hint is stored in isFragmentResumed, and the reload below happens only if onStart
        // has already set isVisibleToUser.
        isFragmentResumed = menuVisible;
        if (isVisibleToUser && isFragmentResumed) {
            // Setting page 0 makes parseVouchers replace both lists instead of appending.
            page = 0;
            loadVouchers();
        } else {
            // When the fragment is hidden, any open selection is ended so it does not survive into
            // a later visit.
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * Expects a JSON array of purchased entries. Each nested field is read with optString and
     * parsed again, so it works whether the server sends nested objects or JSON text inside a
     * string. A missing field yields "", which fails to parse, and an empty merchants array fails
     * at getJSONObject(0). Either way the catch below ends the parse, and the entries added before
     * that stay in the lists without an adapter notification.
     */
    public final void parseVouchers(String json) {
        try {
            // Only voucherAdapter is notified here; couponAdapter is notified after the loop when
            // the page has entries.
            if (page == 0) {
                vouchers.clear();
                coupons.clear();
                voucherAdapter.notifyDataSetChanged();
            }

            JSONArray jsonArray = new JSONArray(json);
            // An empty array on a later page just means there is no more data. The empty text is
            // forced only when both lists hold nothing.
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject voucherVariant = new JSONObject(jsonArray.getJSONObject(i).optString("voucherVariant"));
                    JSONObject jsonValue = new JSONObject(voucherVariant.optString("value"));
                    JSONArray vMerchants = new JSONArray(voucherVariant.optString("merchants"));
                    JSONObject vCampaign = new JSONObject(voucherVariant.optString("campaign"));
                    String validPeriod;
                    String isRedeemable = "true";
                    // A future end date is reformatted from yyyy-MM-dd HH:mm:ss to dd MMM yyyy. If
                    // that reparse fails, the raw text is shown instead.
                    if (!isExpired(vCampaign.optString("endDate"))) {
                        SimpleDateFormat inputDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                        try {
                            validPeriod = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                                    .format(inputDate.parse(vCampaign.optString("endDate")));
                        } catch (ParseException e) {
                            validPeriod = vCampaign.optString("endDate");
                        }
                    } else {
                        // The word "Expired" doubles as a flag: onBindViewHolder compares the
                        // stored expiry against this exact string.
                        validPeriod = "Expired";
                        isRedeemable = "false";
                    }

                    // Redeemability is forced to "false" for third-party campaign entries with
                    // status "3" or "2", or when the variant itself says "false". An expired entry
                    // is already "false" from above.
                    if (((jsonArray.getJSONObject(i).optString("voucherStatus").equals("3") || jsonArray.getJSONObject(i).optString("voucherStatus").equals("2")) && vCampaign.optString("id").equals("thirdparty_voucher"))
                            || voucherVariant.optString("isRedeemable").equals("false")) {
                        isRedeemable = "false";
                    }

                    // Example: currency_code "USD" and amount "10" give "USD 10". Missing fields
                    // leave empty text around the space.
                    String price = jsonValue.optString("currency_code") + " " + jsonValue.optString("amount");
                    // voucherType "1" sends an entry to the coupon list and any other value to the
                    // voucher list. Coupons use the constructor without campaignId, so their
                    // campaignId is null.
                    if (voucherVariant.optString("voucherType").equals("1")) {
                        coupons.add(new Voucher(voucherVariant.optString("id"),
                                jsonArray.getJSONObject(i).optString("serialNo"),
                                voucherVariant.optString("image_url"),
                                voucherVariant.optString("name"),
                                price,
                                jsonArray.getJSONObject(i).optString("voucherStatus"),
                                vMerchants.getJSONObject(0).optString("id"),
                                validPeriod,
                                isRedeemable,
                                voucherVariant.optBoolean("is_combined_with_balance"),
                                jsonArray.getJSONObject(i).optString("id")));
                    } else {
                        // Only the third-party campaign id is stored on a voucher. Other vouchers
                        // keep a null campaignId, which canSelect, onBindViewHolder and the row
                        // click test for.
                        if (vCampaign.optString("id").equals("thirdparty_voucher")) {
                            Voucher voucher = new Voucher(voucherVariant.optString("id"),
                                    jsonArray.getJSONObject(i).optString("serialNo"),
                                    voucherVariant.optString("image_url"),
                                    voucherVariant.optString("name"),
                                    price,
                                    jsonArray.getJSONObject(i).optString("voucherStatus"),
                                    vMerchants.getJSONObject(0).optString("id"),
                                    validPeriod,
                                    isRedeemable,
                                    vCampaign.optString("id"),
                                    voucherVariant.optBoolean("is_combined_with_balance"),
                                    jsonArray.getJSONObject(i).optString("id"));
                            vouchers.add(voucher);
                        } else {
                            vouchers.add(new Voucher(voucherVariant.optString("id"),
                                    jsonArray.getJSONObject(i).optString("serialNo"),
                                    voucherVariant.optString("image_url"),
                                    voucherVariant.optString("name"),
                                    price,
                                    jsonArray.getJSONObject(i).optString("voucherStatus"),
                                    vMerchants.getJSONObject(0).optString("id"),
                                    validPeriod,
                                    isRedeemable,
                                    voucherVariant.optBoolean("is_combined_with_balance"),
                                    jsonArray.getJSONObject(i).optString("id")));
                        }
                    }
                }

                voucherAdapter.notifyDataSetChanged();
                couponAdapter.notifyDataSetChanged();
            } else {
                if (vouchers.isEmpty() && coupons.isEmpty()) {
                    recyclerView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                }
            }

            // Example: no vouchers but two coupons. showCouponList sets isVoucherMode to false, so
            // the check below shows the coupon tab again instead of switching back.
            if (vouchers.isEmpty()) {
                if (!coupons.isEmpty())
                    showCouponList();
            }
            if (isVoucherMode)
                showVoucherList();
            else
                showCouponList();

        } catch (JSONException e) {
            // On a parse error only the stack trace is printed, and the lists and views stay as
            // they were.
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Marks that onStart has run, so a later setUserVisibleHint(true) can trigger the load.
        isVisibleToUser = true;
        if (isFragmentResumed) {
            page = 0;
            // The row click stores the tab as the text "true" or "false". If nothing is stored,
            // the voucher tab is used.
            isVoucherMode = SessionStore.data.get("isVoucherSelected") != null ? Boolean.valueOf(SessionStore.data.get("isVoucherSelected")) : true;
            loadVouchers();
        }
        // Cleared after it is read so a later visit that did not come from a detail screen starts
        // on the voucher tab.
        SessionStore.data.put("isVoucherSelected", null);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Inflates the layout and sets up its views
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_voucher_history, container, false);
        initViews(view);
        return view;
    }

    public final void showCouponList() {
        voucherRadio.setChecked(false);
        couponRadio.setChecked(true);
        isVoucherMode = false;
        // setAdapter is skipped when this adapter is already attached, so clicking the checked
        // radio again does not rebind the list.
        if (recyclerView.getAdapter() != couponAdapter)
            recyclerView.setAdapter(couponAdapter);
        // The empty text replaces the list whenever the chosen tab has no rows.
        if (coupons.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
    }

    public final void showVoucherList() {
        voucherRadio.setChecked(true);
        couponRadio.setChecked(false);
        isVoucherMode = true;
        if (recyclerView.getAdapter() != voucherAdapter)
            recyclerView.setAdapter(voucherAdapter);
        // Same visibility rule as showCouponList, applied to the voucher list.
        if (vouchers.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
    }

    public void loadVouchers() {
        // Each call sends only the current page, so callers must set page before calling; a new
        // request is made on every call.
        String url = getResources().getString(R.string.api_get_purchased_voucher_list);

        HashMap<String, String> postParam = new HashMap<>();
        postParam.put("page", String.valueOf(page));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String response, int responseCode, String responseMessage) {
                Log.i("responseCode", "" + responseCode);
                // A 401 response shows a dialog through the host, which is cast to DealsActivity;
                // any other host would make this cast throw.
                if (responseCode == 401)
                    ((DealsActivity) VoucherHistoryFragment.this.getActivity()).showMessageDialog(String.valueOf(responseCode), responseMessage);
            }

            @Override
            public void onMessage(String response, String message) {
                // The label checked here must match the fourth constructor argument below. Empty
                // bodies are skipped so that parseVouchers never parses "".
                if (message.equals("Get Purchased Voucher List") && response.length() > 0) {
                    parseVouchers(response);
                }
            }
        }, postParam, url, "Get Purchased Voucher List", Request.Priority.IMMEDIATE);
    }

    public final void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerview_voucher_history);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        emptyText = view.findViewById(R.id.txt_no_history);

        // The adapters wrap the fragment's own lists, so parseVouchers only has to change those
        // lists and call notifyDataSetChanged.
        voucherAdapter = new VoucherAdapter(vouchers);
        couponAdapter = new VoucherAdapter(coupons);
        recyclerView.setAdapter(voucherAdapter);
        recyclerView.addOnItemTouchListener(new GestureTouchListener(getActivity(),
                recyclerView, new VoucherClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // While an action mode is open, taps toggle the selection instead of opening
                // details.
                if (actionMode != null)
                    toggleItem(position);
                else {
                    if (isVoucherMode) {
                        // The chosen row's fields are put into SessionStore.data before
                        // VoucherDetailFragment replaces this screen.
                        SessionStore.data.put("serialNo", vouchers.get(position).getSerialNo());
                        SessionStore.data.put("VariantId", vouchers.get(position).getId());
                        SessionStore.data.put("voucher_id", vouchers.get(position).getItemId());
                        SessionStore.data.put("redeemable", vouchers.get(position).isRedeemable());
                        // When the voucher has no campaign id, an isUniqueVoucher value left from
                        // an earlier tap is removed.
                        if (vouchers.get(position).getCampaignId() != null)
                            SessionStore.data.put("isUniqueVoucher", vouchers.get(position).getCampaignId());
                        else if (SessionStore.data.get("isUniqueVoucher") != null)
                            SessionStore.data.remove("isUniqueVoucher");
                    } else {
                        SessionStore.data.put("serialNo", coupons.get(position).getSerialNo());
                        SessionStore.data.put("VariantId", coupons.get(position).getId());
                        SessionStore.data.put("voucher_id", coupons.get(position).getItemId());
                        SessionStore.data.put("redeemable", coupons.get(position).isRedeemable());
                    }
                    // Stored as text so that onStart can bring back the same tab when the user
                    // returns.
                    SessionStore.data.put("isVoucherSelected", Boolean.toString(isVoucherMode));
                    SessionStore.data.put("from", "VoucherHistory");
                    // The flag comes from whichever list the current tab shows, converted to
                    // "true" or "false".
                    SessionStore.data.put("combineQrFlag", String.valueOf((isVoucherMode ? vouchers : coupons).get(position).isCombinedWithBalance));
                    ((DealsActivity) VoucherHistoryFragment.this.getActivity()).replaceFragment(new VoucherDetailFragment());
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Long presses on the coupon tab do nothing, so only vouchers can be
                // multi-selected.
                if (isVoucherMode) {
                    if (actionMode == null) {
                        // A new action mode starts with no merchant lock and an empty position
                        // list. Long presses while the mode is already open only toggle the row.
                        selectedCouponId = "-1";
                        actionMode = ((AppCompatActivity) VoucherHistoryFragment.this.getActivity()).startSupportActionMode(actionModeCallback);
                        selectedPositions = new ArrayList<>();
                    }
                    toggleItem(position);
                }
            }
        }));

        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {

            @Override
            public void onLoadMore(int current_page, int totalItemsCount, RecyclerView view) {
                // The page field, not current_page, drives paging. Any value above 0 makes
                // parseVouchers append instead of replace.
                page += 1; //increment current page
                Log.i("load more", "current page: " + page);
                loadVouchers();
            }
        });

        voucherRadio = view.findViewById(R.id.radio_voucher);
        // Both buttons share clickListener, which dispatches on their ids in onRadioClick.
        voucherRadio.setOnClickListener(clickListener);
        couponRadio = view.findViewById(R.id.radio_coupon);
        couponRadio.setOnClickListener(clickListener);
    }

    /**
     * Returns true when the date is now or in the past, and false when it is in the future or
     * cannot be parsed. Example: an end date one second ago gives a negative diff and returns
     * true; unparseable text returns false, so such an entry counts as not expired.
     */
    public final boolean isExpired(String expiry) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date expiredDate = simpleDateFormat.parse(expiry);
            long diff = expiredDate.getTime() - new Date().getTime();
            if (diff > 0) {
                return false;
            }

        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Row callbacks raised by GestureTouchListener with the adapter position of the touched child.
     */
    public static interface VoucherClickListener {
        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);
    }

    /**
     * Turns raw touches on the RecyclerView into row tap and long-press callbacks. It never claims
     * the touch stream, so scrolling keeps working.
     */
    public static class GestureTouchListener implements RecyclerView.OnItemTouchListener {
        public GestureDetector gestureDetector;
        public VoucherClickListener listener;

        public GestureTouchListener(final Context ctx, final RecyclerView recyclerView,
                                    VoucherClickListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector report the tap's up event as handled,
                    // which onInterceptTouchEvent uses to fire onItemClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The long press is mapped to the row under the finger; a press between rows
                    // finds no child and is ignored.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Every touch event goes through the detector, and a click fires only when it reports
            // the event as handled, such as the up event of a single tap.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildPosition(child));
            }
            // Returning false leaves the event with the RecyclerView, so rows still scroll and
            // this listener's onTouchEvent is never needed.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }
    }

    /**
     * Selection state comes from SelectableAdapter: this file uses isSelected, toggleSelection,
     * clearSelections and getSelectedItemCount. The list held here is the fragment's own list, not
     * a copy.
     */
    public class VoucherAdapter extends SelectableAdapter<VoucherAdapter.VoucherViewHolder> {

        public List<Voucher> vouchers;

        public VoucherAdapter(List<Voucher> vouchers) {
            this.vouchers = vouchers;
        }

        @Override
        public VoucherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_voucher_history, parent, false);

            return new VoucherViewHolder(view);
        }

        @Override
        public void onBindViewHolder(VoucherViewHolder holder, int position) {
            // Status is checked first. Status "3" hides the date and shows the row's redeemed label
            // even when the voucher is also expired. The third-party "Redeemed" label applies only
            // to status "2" vouchers that are not expired.
            Voucher voucher = vouchers.get(position);
            holder.titleText.setText(voucher.getName());
            holder.priceText.setText(voucher.getPrice());
            // Status "3" is checked before expiry, as the comment above describes.
            if (voucher.getStatus().equals("3")) {
                holder.validPeriodText.setVisibility(View.INVISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(VoucherHistoryFragment.this.getString(R.string.servicesA_txt_redeemed));
            } else {
                if (voucher.getExpiry().equals("Expired")) {
                    holder.validPeriodText.setVisibility(View.INVISIBLE);
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(VoucherHistoryFragment.this.getString(R.string.expired));
                } else {
                    if (voucher.getCampaignId() != null && voucher.getCampaignId().equals("thirdparty_voucher")
                            && voucher.getStatus().equals("2")) {
                        holder.validPeriodText.setVisibility(View.INVISIBLE);
                        holder.statusText.setVisibility(View.VISIBLE);
                        holder.statusText.setText("Redeemed");
                    } else {
                        holder.statusText.setVisibility(View.INVISIBLE);
                        holder.validPeriodText.setVisibility(View.VISIBLE);
                        // The date text is the valid_till resource followed by the formatted end
                        // date from parseVouchers.
                        holder.validPeriodText.setText(VoucherHistoryFragment.this.getString(R.string.valid_till).concat(voucher.getExpiry()));
                    }
                }
            }

            // The image is loaded with fitCenter scaling into the row's main image view.
            Glide.with(VoucherHistoryFragment.this.getActivity()).load(voucher.getImageUrl())
                    .apply(new RequestOptions().fitCenter()).into(holder.imageView);
            // Set on every bind, so a recycled row never keeps the overlay of the row it showed
            // before.
            holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public int getItemCount() {
            return vouchers.size();
        }

        /**
         * Looks up the row's views once, so binding does not search the layout again.
         */
        public class VoucherViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;
            public TextView titleText;
            public TextView priceText;
            public TextView validPeriodText;
            public TextView statusText;
            public View selectedOverlay;

            public VoucherViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.img_voucher);
                ImageView imageViewBottom = view.findViewById(R.id.img_voucher_bottom);
                titleText = view.findViewById(R.id.txt_title);
                priceText = view.findViewById(R.id.txt_price);
                validPeriodText = view.findViewById(R.id.txt_valid_period);
                statusText = view.findViewById(R.id.txt_voucher_status);
                selectedOverlay = view.findViewById(R.id.selected_overlay);
            }
        }
    }

    public class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu did not change when toggleItem
            // invalidates the mode.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_redeem:
                    String serialNo = "";
                    // Serials are joined in list order, not in the order they were tapped.
                    // Example: positions "4" and "1" selected give item 1's serial, a semicolon,
                    // then item 4's serial.
                    for (int i = 0; i < vouchers.size(); i++) {
                        if (selectedPositions.contains(String.valueOf(i)))
                            serialNo = serialNo.concat(vouchers.get(i).getSerialNo() + ";");
                    }
                    // Drops the trailing semicolon added after the last serial.
                    serialNo = serialNo.substring(0, serialNo.length() - 1);
                    // The mode is finished after the serial string is built, because
                    // onDestroyActionMode nulls selectedPositions.
                    mode.finish();

                    SessionStore.data.put("serialNo", serialNo);
                    // Multi-redemption always sends combineQrFlag "false", unlike the single-row
                    // path, which copies the item's own flag.
                    SessionStore.data.put("combineQrFlag", "false");
                    ((DealsActivity) VoucherHistoryFragment.this.getActivity()).replaceFragment(new VoucherResultFragment());
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_voucher_history, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the adapter selection and nulls actionMode and selectedPositions; the next
            // long press creates a new list.
            voucherAdapter.clearSelections();
            actionMode = null;
            selectedPositions = null;
        }
    }

    /**
     * Holds one parsed row. Status and redeemable are kept as strings and compared against literal
     * values elsewhere.
     */
    public class Voucher {
        public String id;
        public String serialNo;
        public String imageUrl;
        public String name;
        public String price;
        public String status;
        public String campaignId;
        public String expiry;
        public String merchantId;
        public String redeemable;
        public boolean isCombinedWithBalance;
        public String itemId;

        /**
         * Used only for third-party vouchers; it is the only constructor that sets campaignId.
         */
        public Voucher(String id,
                       String serialNo,
                       String imageUrl,
                       String name,
                       String price,
                       String status,
                       String merchantId,
                       String expiry,
                       String redeemable,
                       String campaignId,
                       boolean isCombinedWithBalance,
                       String itemId) {
            this.id = id;
            this.serialNo = serialNo;
            this.imageUrl = imageUrl;
            this.name = name;
            this.price = price;
            this.status = status;
            this.merchantId = merchantId;
            this.expiry = expiry;
            this.redeemable = redeemable;
            this.campaignId = campaignId;
            this.isCombinedWithBalance = isCombinedWithBalance;
            this.itemId = itemId;
        }

        /**
         * Leaves campaignId null, which canSelect and onBindViewHolder read as "not third-party".
         */
        public Voucher(String id,
                       String serialNo,
                       String imageUrl,
                       String name,
                       String price,
                       String status,
                       String merchantId,
                       String expiry,
                       String redeemable,
                       boolean isCombinedWithBalance,
                       String itemId) {
            this.id = id;
            this.serialNo = serialNo;
            this.imageUrl = imageUrl;
            this.name = name;
            this.price = price;
            this.status = status;
            this.merchantId = merchantId;
            this.expiry = expiry;
            this.redeemable = redeemable;
            this.isCombinedWithBalance = isCombinedWithBalance;
            this.itemId = itemId;
        }

        public String getExpiry() {
            return expiry;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getMerchantId() {
            return merchantId;
        }

        public String getPrice() {
            return price;
        }

        /**
         * Returns the text "true" or "false" as built by parseVouchers, not a boolean.
         */
        public String isRedeemable() {
            return redeemable;
        }

        public String getSerialNo() {
            return serialNo;
        }

        public String getStatus() {
            return status;
        }

        public String getName() {
            return name;
        }

        public String getCampaignId() {
            return campaignId;
        }

        public String getId() {
            return id;
        }

        public String getItemId() {
            return itemId;
        }
    }
}
