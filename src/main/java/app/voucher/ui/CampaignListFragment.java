/*
 * Shows a paged list of campaigns fetched from the server and lets the user open one.
 * fetchCampaigns sends the current page index through ApiRequests. handleCampaignsResponse parses
 * the returned JSON array into Campaign objects in the shared campaigns list, which
 * CampaignAdapter renders. EndlessScrollListener requests each further page as the list nears its
 * end. Tapping a row stores the campaign's id and promo image URL in SessionStore and swaps in
 * VoucherListFragment, which reads them back.
 */
package app.voucher.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.ui.EndlessScrollListener;
import app.session.SessionStore;
import app.accountselection.AppFragment;

import com.android.volley.Request;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.DealsActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class CampaignListFragment extends AppFragment {

    /**
     * Backing list shared by reference with CampaignAdapter, so it is changed in place and never
     * replaced; a non-empty page 0 replaces its contents and later pages append.
     */
    private List<Campaign> campaigns = new ArrayList<>();
    private CampaignAdapter adapter;
    private TextView emptyText;
    private RecyclerView recyclerView;
    /**
     * Zero-based index of the page being requested; set to 0 by the start and visibility hooks and
     * incremented by the scroll listener before each further fetch.
     */
    private int page;
    /**
     * started is never reset, so once the fragment has started, every later visible hint, and
     * every restart while visible, reloads page 0.
     */
    private Boolean started = false;
    private Boolean visibleToUser = false;

    @Override
    public void setUserVisibleHint(final boolean visible) {
        super.setUserVisibleHint(visible);
        visibleToUser = visible;
        // the first page is loaded once the fragment is both started and visible
        if(started && visibleToUser) {
            page = 0;
            fetchCampaigns();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        // Covers a visibility hint that arrived before the fragment started, when
        // setUserVisibleHint could not fetch yet.
        if(visibleToUser) {
            page = 0;
            fetchCampaigns();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_voucher_promotion, container ,false);
        setupViews(rootView);
        return rootView;
    }

    /**
     * The reply arrives later through the StatusCallback, and handleCampaignsResponse reads the
     * page field at that time rather than the value sent here.
     */
    public void fetchCampaigns(){
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String tag, int status, String statusString) {
            Log.i("responseCode", String.valueOf(status));
            // A 401 is shown in the host's message dialog; the cast requires the fragment to be
            // hosted by DealsActivity.
            if(status==401){
                ((DealsActivity) getActivity()).showMessageDialog(String.valueOf(status), statusString);
            }
            }

            @Override
            public void onMessage(String text, String tag) {
                // Only replies with this request's tag and a non-empty body are parsed; an empty
                // body leaves the list untouched.
                if(tag.equals("Get Campaign")) {
                    if(text.length() > 0) {
                        handleCampaignsResponse(text);
                    }
                }
            }
        }, params, getResources().getString(R.string.api_get_campaign), "Get Campaign", Request.Priority.IMMEDIATE);
    }

    /**
     * Turns an end time in yyyy-MM-dd HH:mm:ss, read in the device's default time zone, into a
     * countdown label using the largest unit whose truncated count is above one. Example: 36 hours
     * left gives 1 day, not above 1, so the label is "36 hour(s) left"; 90 seconds gives 1 minute,
     * so "90 second(s) left". An end time now or in the past yields "Expired", and an unparsable
     * one yields an empty string.
     */
    private String formatRemainingTime(String endDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date endTime = null;
        try {
            endTime = sdf.parse(endDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        long diff = endTime.getTime() - new Date().getTime();
        if (diff > 0) {
        String remaining;
        if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) > 1) {
            remaining = String.valueOf(TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS))+" day(s) left";
        }
        else if (TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS) > 1) {
            remaining = String.valueOf(TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS))+" hour(s) left";
        }
        else if (TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS) > 1) {
            remaining = String.valueOf(TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS))+" minute(s) left";
        } else {
            remaining = String.valueOf(TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS))+" second(s) left";
        }
        return remaining;
        } else {
            return "Expired";
        }
    }

    /**
     * Binds the list to the shared campaigns list and installs the tap and endless-scroll
     * listeners; it starts no fetch, which is left to onStart and setUserVisibleHint.
     */
    private void setupViews(View v) {

        emptyText = v.findViewById(R.id.txt_no_campaign);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView = v.findViewById(R.id.recyclerview_voucher_deals);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CampaignAdapter(campaigns);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new CampaignTouchListener(getActivity(), recyclerView, new CampaignClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // VoucherListFragment reads both session keys, for its request and its banner row,
                // so they are stored before the fragment is replaced.
                SessionStore.values.put("CampaignId", campaigns.get(position).getId());
                SessionStore.values.put("promoImageUrl", campaigns.get(position).getPromoImageUrl());
                ((DealsActivity) getActivity()).replaceFragment(new VoucherListFragment());
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The listener's page argument is ignored and hides the field, so the fragment's
                // own counter is advanced explicitly before fetching.
                CampaignListFragment.this.page++;
                Log.i("load more", "current page: "+ CampaignListFragment.this.page);
                fetchCampaigns();
            }
        });

    }


    /**
     * Parses one page of campaigns. An empty reply shows the empty-state text only when nothing is
     * listed yet, so running out of pages keeps the existing rows. Missing fields become empty
     * strings through optString, and a body that is not a JSON array is logged and leaves the list
     * unchanged.
     */
    private void handleCampaignsResponse(String data){
    //parse JSONArray and display info to recyclerview
        try {
            JSONArray jsonArray = new JSONArray(data);

            if(jsonArray.length()>0) {
                if(page==0) {
                    campaigns.clear();
                }
                recyclerView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);

                for (int i=0; i<jsonArray.length(); i++) {
                    // Each endDate is converted to its countdown label now, so a Campaign holds
                    // display text fixed at parse time rather than a date.
                    String relDate = formatRemainingTime(jsonArray.optJSONObject(i).optString("endDate"));

                    Campaign item = new Campaign(jsonArray.optJSONObject(i).optString("id"),
                            jsonArray.optJSONObject(i).optString("imageUrl"),
                            jsonArray.optJSONObject(i).optString("name"),
                            relDate, jsonArray.optJSONObject(i).optString("promoImageUrl"));

                    campaigns.add(item);
                }
            } else {
                if(campaigns.isEmpty()) {
                    recyclerView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
            // A full refresh is used because page 0 may have replaced every row.
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class CampaignAdapter extends RecyclerView.Adapter<CampaignAdapter.CampaignViewHolder> {

        private List<Campaign> campaigns;

        public class CampaignViewHolder extends RecyclerView.ViewHolder {

            private ImageView image;
            private TextView titleText;
            private TextView remainingDaysText;
            /**
             * Kept from the layout so a recycled holder can return to the normal color after
             * showing an expired campaign.
             */
            private ColorStateList defaultTextColors;

            public CampaignViewHolder(View view) {
                super(view);

                image = view.findViewById(R.id.img_voucher);
                ImageView imageBottom = view.findViewById(R.id.img_voucher_bottom);
                titleText = view.findViewById(R.id.txt_title);
                remainingDaysText = view.findViewById(R.id.txt_remaining_days);
                defaultTextColors = remainingDaysText.getTextColors();

            }
        }

        public CampaignAdapter(List<Campaign> campaignList) {
            this.campaigns = campaignList;
        }

        @Override
        public int getItemCount() {
            return campaigns.size();
        }

        @Override
        public CampaignViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_campaign_list, parent, false);

            return new CampaignViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(CampaignViewHolder holder, int position) {

            Campaign campaign = campaigns.get(position);

            holder.titleText.setText(campaign.getName());

            holder.remainingDaysText.setText(campaign.getRemainingTime());
            // Relies on the exact "Expired" label produced by formatRemainingTime; both branches
            // set the color because holders are reused across rows.
            if(campaign.getRemainingTime().equals("Expired")) {
                holder.remainingDaysText.setTextColor(getResources().getColor(R.color.colorPrimary));
            } else {
                holder.remainingDaysText.setTextColor(holder.defaultTextColors);
            }

            com.bumptech.glide.Glide.with(getActivity())
                    .load(campaign.getImageUrl())
                    .apply(new com.bumptech.glide.request.RequestOptions().fitCenter())
                    .into(holder.image);
        }
    }

    /**
     * Turns raw touches on the RecyclerView into item tap and long-press callbacks through a
     * GestureDetector.
     */
    public static class CampaignTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private CampaignListFragment.CampaignClickListener clickListener;

        public CampaignTouchListener(Context context, final RecyclerView recyclerView, final CampaignListFragment.CampaignClickListener clickListener) {

            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onItemLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });


        }


        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onItemClick(child, rv.getChildPosition(child));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

    }

    public interface CampaignClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

    }

    /**
     * Display model for one row; remainingTime already holds the formatted countdown or "Expired".
     */
    public class Campaign {
        private String id;
        private String imageUrl;
        private String name;
        private String remainingTime;
        private String promoImageUrl;

        public Campaign(String id, String imageUrl, String name, String remainingTime, String promoImageUrl) {
            this.id = id;
            this.imageUrl = imageUrl;
            this.name = name;
            this.remainingTime = remainingTime;
            this.promoImageUrl = promoImageUrl;
        }

        public String getId() {
            return id;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getPromoImageUrl() {
            return promoImageUrl;
        }

        public String getRemainingTime() {
            return remainingTime;
        }

        public String getName() {
            return name;
        }
    }

}
