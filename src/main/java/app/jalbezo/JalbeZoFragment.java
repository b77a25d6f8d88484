/*
 * Lists the user's parcels from the parcel list API in a RecyclerView and opens the detail screen
 * when one is tapped. The fragment and its adapter share one list: loadParcelList clears and
 * refills it, then notifies the adapter. A tap is found by ItemClickTouchListener, which reads the
 * parcel at the tapped position, copies its reference, delivery method, charge and status into
 * SessionStore.SessionData and opens ParcelDetailsFragment. The add button opens
 * ProhibitedItemsFragment to start a new parcel.
 */
package app.jalbezo;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.accountselection.AppFragment;

import app.api.ApiRequests;

import app.auth.StatusCallback;

import app.session.SessionStore;

import app.ui.GridSpacingItemDecoration;
import app.ui.ItemClickListener;

import androidx.recyclerview.widget.DefaultItemAnimator;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

import org.json.JSONArray;

public class JalbeZoFragment extends AppFragment  {
    public RecyclerView recyclerView;
    public LinearLayout addParcelButton;
    /**
     * This is the same list object the adapter holds, so changing it and calling
     * notifyDataSetChanged updates the screen.
     */
    public List<Parcel> parcels = new ArrayList();


    public JalbeZoFragment(){
        // The adapter is built at construction time around the shared list, so it exists before
        // setupViews attaches it.
        parcelAdapter = new ParcelAdapter(parcels);
    }


    /**
     * handle add parcel click
     */
    public View.OnClickListener addClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_add_parcel:
                    replaceFragment(new ProhibitedItemsFragment(), true);
                    break;
            }
        }
    };


    /**
     * Turns raw touches on the list into item clicks and long presses by hit-testing the child
     * view under the touch point.
     */
    public static class ItemClickTouchListener implements RecyclerView.OnItemTouchListener  {
        public GestureDetector gestureDetector;
        public ItemClickListener itemClickListener;

        public ItemClickTouchListener(final Context fragmentActivity, final RecyclerView rv,
                                      final ItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
            gestureDetector = new GestureDetector(fragmentActivity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent report true on the tap-up
                    // event, which is the signal onInterceptTouchEvent uses to fire a click.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && itemClickListener != null) {
                        // A long press on an item reports its adapter position; the handler used
                        // by this fragment does nothing with it.
                        itemClickListener.onItemLongClick(child, rv.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Every event is passed to the detector, but a click fires only when the detector
            // reports a single tap over a child view.
            if (child != null && itemClickListener != null && gestureDetector.onTouchEvent(e)) {
                itemClickListener.onItemClick(child, rv.getChildPosition(child));
            }
            // Always returns false, so the list keeps scrolling and children still receive their
            // touches.
            return false;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {

        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }
    }
    public ParcelAdapter parcelAdapter;
    /**
     * An inner class, so it can call getResources on the fragment to pick status colors.
     */
    public class ParcelAdapter extends RecyclerView.Adapter<ParcelAdapter.ParcelViewHolder> {
        public List<Parcel> parcelList;

        public ParcelAdapter(List<Parcel> list) {
            this.parcelList = list;
        }


        @Override
        public ParcelViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.adapter_jalbezo_list, viewGroup, false);

            return new ParcelViewHolder(view);
        }



        @Override
        public void onBindViewHolder(ParcelViewHolder holder, int i) {
            Parcel parcel = parcelList.get(i);
            holder.reference.setText(parcel.getReferenceNo());

            // Status text "Paid", in any letter case, is green and every other status is red.
            if (parcel.getStatus().equalsIgnoreCase("Paid")) {
                holder.status.setTextColor(getResources().getColor(R.color.colorGreen));
            } else {
                holder.status.setTextColor(getResources().getColor(R.color.colorRedHome));
            }
            holder.status.setText(parcel.getStatus());
            holder.deliveryMethod.setText(parcel.getDeliveryMethod());
            holder.collectionAmount.setText(parcel.getServiceCharge());
            holder.receiver.setText(parcel.getBuyerName());
            holder.date.setText(parcel.getCreateDate());
        }


        @Override
        public int getItemCount() {
            return parcelList.size();
        }

        /**
         * View holder
         */
        public class ParcelViewHolder extends RecyclerView.ViewHolder  {
            public TextView reference,status,deliveryMethod, receiver, collectionAmount, date;
            public ParcelViewHolder(View view) {
                super(view);
                ConstraintLayout constraintLayout  = view.findViewById(R.id.cl_adapter_parcel);
                reference          = view.findViewById(R.id.tv_reference);
                status         = view.findViewById(R.id.tv_status);
                deliveryMethod         = view.findViewById(R.id.tv_delivery_method);
                collectionAmount         = view.findViewById(R.id.tv_collection_amt);
                receiver =view.findViewById(R.id.tv_receiver);
                date =view.findViewById(R.id.tv_date);
            }
        }

    }



    public final void setupViews( View rootView) {
        ((BaseActivity)getActivity()).setToolbarTitle(getString(R.string.txt_jalbezo_express));
        recyclerView = rootView.findViewById(R.id.recycleview_parcelpaylist);
        addParcelButton = rootView.findViewById(R.id.button_add_parcel);
        TextView title = rootView.findViewById(R.id.txt_parcellist_title);
        int margin = getResources().getDimensionPixelSize(R.dimen.fundtransfer_margin);

        // One column with the dimension resource as spacing between items.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, margin, true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(parcelAdapter);

       addParcelButton.setOnClickListener(addClickListener);
        //call api get parcel list API
        loadParcelList();


        // Positions from the touch listener index parcels directly, which holds because the
        // adapter displays that same list in order.
        recyclerView.addOnItemTouchListener(new ItemClickTouchListener(getActivity(), recyclerView,
                new ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Parcel jalbezo=parcels.get(position);
                        SessionStore.SessionData.put("referenceno", jalbezo.getReferenceNo());
                        SessionStore.SessionData.put("CCOD", jalbezo.getDeliveryMethod());
                        SessionStore.SessionData.put("collection_amount", jalbezo.getServiceCharge());
                        SessionStore.SessionData.put("parcelstatus", jalbezo.getStatus());
                        replaceFragment(new ParcelDetailsFragment(), true);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                }));

    }

    public final void loadParcelList() {
        // Paired with popIfNeeded, which both callbacks call first; the request sends an empty
        // parameter map.
        popAndResetStack();
        HashMap<String, String> map = new HashMap<>();
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String responseMessage, int statusCode, String dummyData) {
                popIfNeeded();
                Log.i("responseCode", "" + statusCode);
                // Only 404 shows a failure toast; other codes are logged and nothing else happens.
                if (statusCode == 404) {
                    Toast.makeText(getActivity(), "Get parcel list failed..", Toast.LENGTH_LONG).show();
                }
            }


            @Override
            public void onMessage( String myResponse, String callID) {
                popIfNeeded();

                try {


                    // Responses are handled only for the "jalbeZoList" call id given to this
                    // request; notifyDataSetChanged still runs for any other id.
                    if (callID.equalsIgnoreCase("jalbeZoList")
                ){

                        // An empty body leaves the current list as it is; otherwise it is cleared
                        // before it is rebuilt, so repeated loads never duplicate entries.
                        if (myResponse.length() > 0) {
                            JSONArray jsonArray = new JSONArray(myResponse);
                            parcels.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                    // A "CCOD" of "0" is shown as "Normal Delivery"; any other
                                    // value, including a missing key read as "", is shown as
                                    // "CCOD". The charge is the currency, a space, then the
                                    // amount, so "X" and "5.00" give "X 5.00". An element that is
                                    // not an object makes optJSONObject return null, which throws;
                                    // the catch below then skips notifyDataSetChanged, leaving the
                                    // items added so far.
                                    parcels.add(new Parcel(jsonArray.optJSONObject(i).optString("referenceNo"),
                                            jsonArray.optJSONObject(i).optString("parcelstatus"),
                                            jsonArray.optJSONObject(i).optString("CCOD").equals("0") ? "Normal Delivery" : "CCOD",
                                            jsonArray.optJSONObject(i).optString("service_charge_currency").concat(" " + jsonArray.optJSONObject(i).optString("service_charge")),
                                            jsonArray.optJSONObject(i).optString("buyer_name"),
                                            jsonArray.optJSONObject(i).optString("create_date"),
                                            jsonArray.optJSONObject(i).optString("seller_name"),
                                                jsonArray.optJSONObject(i).optString("pickup_contact")
                                    ));


                            }

                        }
                    }

                    // Runs after the loop, so the adapter redraws once for the whole list.
                    parcelAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },
                map,
                getResources().getString(R.string.api_parcel_list),
                "jalbeZoList",
                Request.Priority.HIGH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parcel_pay, container, false);
        setupViews(view);
        return view;
    }

    public class Parcel {
        public String referenceNo,status, deliveryMethod, serviceCharge, buyerName, createDate;
        /**
         * The seller name and contact number are accepted but not stored; only the six fields
         * declared above are kept.
         */
        public Parcel(String referenceNo, String status, String deliveryMethod,
                      String serviceCharge, String buyerName,
                      String createDate,String sellerName,String mobile_number) {
            this.referenceNo          = referenceNo;
            this.status          = status;
            this.deliveryMethod         = deliveryMethod;
            this.serviceCharge         = serviceCharge;
            this.buyerName         = buyerName;
            this.createDate         = createDate;
        }
        public String getReferenceNo(){
            return referenceNo;
        }

        public String getStatus() {
            return status;
        }

        public String getDeliveryMethod() {
            return deliveryMethod;
        }

        public String getBuyerName() {
            return buyerName;
        }

        public String getServiceCharge() {
            return serviceCharge;
        }

        public String getCreateDate() {
            return createDate;
        }


    }

}
