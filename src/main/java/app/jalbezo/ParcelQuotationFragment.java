/*
 * Shows a parcel price quotation. It reads the parcel size, weight, addresses and courier type
 * from SessionStore.SessionData and sends them to the parcel-rate API. The couriers it returns are
 * listed with their charges as selectable cards. The quote response refills the rates list that
 * CourierAdapter reads, and binding a selected card writes that courier's details into the session
 * and into the charges and courier views. CourierItemTouchListener turns taps on a card into
 * selectCourier calls, and the proceed button needs a selection before it stores the quote's
 * weight and price zone and opens JalbeZoSenderDetailsFragment.
 */
package app.jalbezo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import com.android.volley.Request;

import app.accountselection.AppFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.session.SessionStore;
import app.ui.SelectableAdapter;

import mpay.apps.mpaywallet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParcelQuotationFragment extends AppFragment {

    private RecyclerView recyclerView;
    private Button proceedButton;
    private TextView titleView, fromView, toView, weightView, lengthView, widthView, heightView, chargesView, courierView;
    /**
     * The adapter is built with this same list object, so the quote callback must clear and refill
     * it in place rather than replace it, and then notify the adapter.
     */
    private List<CourierRate> rates = new ArrayList<>();
    private CourierAdapter adapter = new CourierAdapter(rates);
    /**
     * Holds the raw courList from the last successful quote. The strings below hold the chosen
     * courier's details, set while a selected card is bound, plus the calculation weight and price
     * zone from the quote, which are copied to the session on proceed.
     */
    JSONArray courierArray = new JSONArray();
    String priceGroup, courierCompanyId,rate,companyCode,calculationWeight,priceZone;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parcel_pay_quotation, container, false);
        // initViews also starts the price request, so every new view creation sends a fresh quote
        // request.
        initViews(view);

        return view;
    }

    /**
     * Builds the rate request from session values and sends it with the request code
     * JalbeZoCalculationPrice. The result comes back later in the callback, which either fills
     * rates and the charges view or shows an error dialog whose OK button goes back.
     */
    private void fetchPriceQuote() {

        // Logs the buyer postcode, or "empty" when the session has none.
        Log.i("test", SessionStore.SessionData.get("buyer_postcode") == null ? "empty" : SessionStore.SessionData.get("buyer_postcode"));

        popAndResetStack();

        HashMap<String, String> arguments = new HashMap<String, String>();
        arguments.put("parcel_weight", SessionStore.SessionData.get("parcel_weight"));
        arguments.put("parcel_length", SessionStore.SessionData.get("parcel_length"));
        arguments.put("parcel_width", SessionStore.SessionData.get("parcel_width"));
        arguments.put("parcel_height", SessionStore.SessionData.get("parcel_height"));
        arguments.put("delivery_postcode", SessionStore.SessionData.get("buyer_postcode"));

        // courier_type must be in the session because equals is called on it. "0" sends the seller
        // postcode and pickup city, "1" sends the drop point's postcode and city, and any other
        // value sends neither pickup field.
        if(SessionStore.SessionData.get("courier_type").equals("0")){
            arguments.put("pickup_postcode", SessionStore.SessionData.get("seller_postcode"));
            arguments.put("pickup_city", SessionStore.SessionData.get("pickup_city")); // 0: Pick Up
        }else if(SessionStore.SessionData.get("courier_type").equals("1")){
            arguments.put("pickup_postcode", SessionStore.SessionData.get("drop_postcode"));
            arguments.put("pickup_city", SessionStore.SessionData.get("drop_city")); // 1: Drop Off

        }
        arguments.put("courier_type", SessionStore.SessionData.get("courier_type"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String methodName, int responseCode, String message) {

                popIfNeeded();
                Log.i("responseCode", responseCode + "");

                // Every status update ends in an error dialog: a 404 reads "Price Calculation
                // Failed" and any other code reads "Get Price Failed". In both cases OK takes the
                // user back a screen.
                if (responseCode == 404) {
                    showConfirmDialog("Error Code :" + responseCode, "Price Calculation Failed", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE)getActivity().onBackPressed();
                        }
                    });
                } else {
                    showConfirmDialog("Error Code :" + responseCode, "Get Price Failed", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE)getActivity().onBackPressed();
                        }
                    });
                }
            }

            @Override
            public void onMessage(String data, String requestCode) {
                try {

                    popIfNeeded();

                    // Responses with another request code, or with an empty body, are ignored:
                    // nothing is shown and the screen stays open.
                    if(requestCode.equalsIgnoreCase("JalbeZoCalculationPrice") && data.length() > 0) {

                        JSONObject json = new JSONObject(data);
                        String status = json.optString("status");

                        // Only status "00" counts as success. Any other status goes to the error
                        // branch, including a missing one, since optString then gives "".
                        if (status.equalsIgnoreCase("00")) {

                            // getString throws if calculation_weight or price_zone is missing. The
                            // catch below only logs, so rates and the charges view keep their old
                            // content and no dialog appears.
                            calculationWeight = json.getString("calculation_weight");
                            priceZone = json.getString("price_zone");

                            courierArray = json.getJSONArray("courList");

                            // optString makes each field "" rather than null when a courier entry
                            // lacks it.
                            rates.clear();

                            for (int i = 0; i < courierArray.length(); i++) {
                                rates.add(new CourierRate(courierArray.optJSONObject(i).optString("price_group"),courierArray.optJSONObject(i).optString("couriercompany_id"),courierArray.optJSONObject(i).optString("parcel_charges"),courierArray.optJSONObject(i).optString("company_code")));
                            }

                            adapter.notifyDataSetChanged();

                            // The top-level parcel_charges goes to the session and the charges
                            // view until a card is selected; binding a selected card later
                            // overwrites both with that courier's rate. If the key is missing, the
                            // view reads "RM ", which still trims to the non-empty "RM" in
                            // validateCourierSelection.
                            SessionStore.SessionData.put("parcel_charges",json.optString("parcel_charges"));
                            SessionStore.SessionData.put("calculation_weight",json.optString("calculation_weight"));
                            SessionStore.SessionData.put("price_zone",json.optString("price_zone"));

                            chargesView.setText("RM "+ SessionStore.SessionData.get("parcel_charges"));


                        } else {
                            // The server's Message is shown both as a toast and in the dialog. The
                            // dialog falls back to a fixed text when Message is empty.
                            Toast.makeText(getActivity(), json.optString("Message"), Toast.LENGTH_LONG).show();
                            showConfirmDialog("", !json.optString("Message").isEmpty() ? json.optString("Message") : "Get Price Calculation Failed", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE)getActivity().onBackPressed();
                                }
                            });
                        }
                    }
                }catch (Exception e) {
                    popIfNeeded();
                    e.printStackTrace();
                }
            }

        }, arguments, getResources().getString(R.string.api_parcel_rate), "JalbeZoCalculationPrice", Request.Priority.HIGH);
    }
    /**
     * Binds the views, fills them from the session, wires the proceed button and starts the quote,
     * and only then sets up the courier list.
     */
    private void initViews(@NonNull View view) {

        titleView = view.findViewById(R.id.textView);
        fromView = view.findViewById(R.id.tv_parcelpayquotation_from);
        toView = view.findViewById(R.id.tv_parcelpayquotation_to);
        weightView = view.findViewById(R.id.tv_parcelpayquotation_weight_result);
        lengthView = view.findViewById(R.id.tv_parcelpayquotation_length_result);
        widthView = view.findViewById(R.id.tv_parcelpayquotation_width_result);
        heightView = view.findViewById(R.id.tv_parcelpayquotation_height_result);
        chargesView = view.findViewById(R.id.tv_jalbezo_quotation_charges_result);
        courierView = view.findViewById(R.id.tv_jalbezo_courier);
        proceedButton = view.findViewById(R.id.btnProceed);

        // A missing session value prints as "null" here, for example "nullkg", because string
        // concatenation turns null into "null".
        weightView.setText((String) SessionStore.SessionData.get("parcel_weight") + "kg");
        lengthView.setText((String) SessionStore.SessionData.get("parcel_length") + "cm");
        widthView.setText((String) SessionStore.SessionData.get("parcel_width") + "cm");
        heightView.setText((String) SessionStore.SessionData.get("parcel_height") + "cm");

        // Uses the same courier_type split as fetchPriceQuote: the pickup address for "0" and the
        // drop-off point for "1". Any other value leaves the title and from line as laid out.
        if(SessionStore.SessionData.get("courier_type").equals("0")) {
            titleView.setText("Pick Up Address :");
            fromView.setText(SessionStore.SessionData.get("parcelpayaddress_pickupinfo"));
        }else if(SessionStore.SessionData.get("courier_type").equals("1")){
            titleView.setText("Drop Off Point :");
            fromView.setText(SessionStore.SessionData.get("dropoff_info"));
        }

        toView.setText(SessionStore.SessionData.get("parcelpayaddress_deliveryinfo"));
        proceedButton.setOnClickListener(proceedClickListener);


        // The request is sent before the adapter is attached. Because the adapter reads the shared
        // rates list, rows filled in by the response appear either way.
        fetchPriceQuote();

        recyclerView = view.findViewById(R.id.courierRecyclerView);
        recyclerView.setItemViewCacheSize(rates.size());
        recyclerView.setScrollbarFadingEnabled(true);
        recyclerView.setAdapter(adapter);
        // Only taps are acted on; the long-press callback is left empty.
        recyclerView.addOnItemTouchListener(new CourierItemTouchListener(getActivity(), recyclerView, new CourierClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectCourier(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

    }

    /**
     * An existing single selection is cleared before the tapped position is toggled. Courier
     * details reach the session only when onBindViewHolder later sees a row as selected.
     */
    private void selectCourier(int position) {

        // Only one service provider need to selected
        if (adapter.getSelectedItemCount() == 1) adapter.clearSelections();

        // Toggle Courier Selection
        adapter.toggleSelection(position);

    }

    /**
     * When nothing is selected or the charges text is blank, shows a blocking alert and returns
     * false; otherwise returns true and shows nothing.
     */
    private boolean validateCourierSelection() {

        boolean pass = true;

        // This passes only when a courier row is selected and the charges text is non-empty; that
        // text is set both after a successful quote and when a courier row is bound as selected.
        if (adapter.getSelectedItemCount() == 0 || chargesView.getText().toString().trim().isEmpty()) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
            dialog.setTitle("Alert !");
            dialog.setMessage("Please select the courier service provider before proceed");
            // The alert is not cancelable, so it closes only through OK.
            dialog.setCancelable(false);
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });

            AlertDialog alertDialog = dialog.create();

            alertDialog.show();

            pass = false;
        }

        return pass;
    }

    /**
     * This listener is set only on proceedButton, so the switch has a single case.
     */
    private final View.OnClickListener proceedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.btnProceed:

                    if (validateCourierSelection()) {
                        // Copies the weight and price zone from the last successful quote into the
                        // session again before the next screen opens.
                        SessionStore.SessionData.put("calculation_weight",calculationWeight);
                        SessionStore.SessionData.put("price_zone",priceZone);
                        replaceFragment(new JalbeZoSenderDetailsFragment(), true);
                    }

                    break;
            }
        }
    };

    /**
     * Renders each CourierRate as a card, with selection state read through isSelected from
     * SelectableAdapter. Binding also changes the fragment's fields, views and session, not just
     * the row.
     */
    class CourierAdapter extends SelectableAdapter<CourierAdapter.CourierViewHolder> {

        private List<CourierRate> rates;

        /**
         * Each bind reads the current rates list by position, so changes to rates must be followed
         * by an adapter notification.
         */
        @Override
        public void onBindViewHolder(@NonNull CourierViewHolder holder, int i) {

            CourierRate r = rates.get(i);

            holder.priceText.setText("RM " + r.getParcelCharges());

            // Picks the logo and display name from company_code. The switch has no default, so a
            // code outside these four leaves a reused holder showing the previous courier's logo
            // and name beside the new price.
            switch (r.getCompanyCode()) {
                case "skynet":
                    holder.courierImage.setImageDrawable(getResources().getDrawable(R.drawable.skynetworldwide));
                    holder.courierName.setText("SkyNet");
                    break;

                case "poslaju":
                    holder.courierImage.setImageDrawable(getResources().getDrawable(R.drawable.poslaju1));
                    holder.courierName.setText("POS Laju");
                    break;

                case "cj":
                    holder.courierImage.setImageDrawable(getResources().getDrawable(R.drawable.cj1));
                    holder.courierName.setText("CJ Century");

                    break;

                case "dhl":
                    holder.courierImage.setImageDrawable(getResources().getDrawable(R.drawable.dhl));
                    holder.courierName.setText("DHL Express");

                    break;
            }

            // this holds the selected view from checked position
            // toggle the courier view
            if (isSelected(i)) {
                // A 2-unit primary-colour stroke marks the selected card. The else branch resets
                // the stroke and colours because holders are reused between rows.
                holder.cardView.setStrokeWidth(2);
                holder.cardView.setStrokeColor(getResources().getColor(R.color.colorPrimary));
                holder.courierName.setTextColor(getResources().getColor(R.color.colorPrimary));
                holder.priceText.setTextColor(getResources().getColor(R.color.colorPrimary));

                // Store Courier Details
                priceGroup = r.getPriceGroup();
                courierCompanyId = r.getCourierCompanyId();
                rate = r.getParcelCharges();
                companyCode = r.getCompanyCode();
                // The fragment's courier and charges views mirror the selected card; for example,
                // a poslaju rate of "12.50" makes the charges read "RM 12.50".
                courierView.setText(holder.courierName.getText().toString());
                chargesView.setText(holder.priceText.getText().toString());

                // Store Courier for Session
                SessionStore.SessionData.put("courier", holder.courierName.getText().toString());
                SessionStore.SessionData.put("price_group", priceGroup);
                SessionStore.SessionData.put("couriercompany_id", courierCompanyId);
                SessionStore.SessionData.put("rate", rate);
                // Overwrites the quote's top-level parcel_charges with this courier's own rate.
                SessionStore.SessionData.put("parcel_charges", rate);
                SessionStore.SessionData.put("company_code", companyCode);

            } else {
                holder.courierName.setTextColor(getResources().getColor(R.color.colorBlack));
                // The fragment-level charges view turns black on every unselected bind, not only
                // for this row's text.
                chargesView.setTextColor(getResources().getColor(R.color.colorBlack));
                holder.priceText.setTextColor(getResources().getColor(R.color.colorBlack));
                holder.cardView.setStrokeWidth(0);
                holder.cardView.setStrokeColor(null);
            }
        }

        @NonNull
        @Override
        public CourierViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // attachToRoot is false because RecyclerView adds item views itself.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_jalbezo_courier_list, viewGroup,false);

            CourierViewHolder v = new CourierViewHolder(view);

            return v;
        }

        /**
         * Keeps the caller's list reference, which is the fragment's rates list.
         */
        CourierAdapter(List<CourierRate> rates) {
            this.rates = rates;
        }

        @Override
        public int getItemCount() {
            return rates.size();
        }

        /**
         * Looks up the row's views once per holder so that binding does not repeat the lookups.
         */
        class CourierViewHolder extends RecyclerView.ViewHolder {

            TextView courierName, priceText;
            ImageView courierImage;
            MaterialCardView cardView;

            CourierViewHolder(View itemView) {
                super(itemView);

                cardView = itemView.findViewById(R.id.mcv_layout);
                ConstraintLayout layout = itemView.findViewById(R.id.courier_list_layout);
                courierImage = itemView.findViewById(R.id.img_courier);
                courierName = itemView.findViewById(R.id.txt_courier);
                priceText = itemView.findViewById(R.id.txt_courier_price);

            }

        }

    }

    /**
     * Turns raw touches on the list into row click and long-press callbacks without consuming the
     * touches.
     */
    public static class CourierItemTouchListener implements RecyclerView.OnItemTouchListener {

        private CourierClickListener listener;
        private GestureDetector gestureDetector;

        public CourierItemTouchListener(Context context, final RecyclerView recyclerView, final CourierClickListener listener) {

            this.listener = listener;

            // onSingleTapUp returning true makes the detector's onTouchEvent return true on the up
            // event of a tap. onLongPress finds the row under the press by itself.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {

            View child = view.findChildViewUnder(e.getX(), e.getY());

            // Because of short-circuit order, the detector sees only events over a row, so a tap
            // in empty space never reaches it. On a tap, the row under the up event and its
            // adapter position are passed to onItemClick.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {

                listener.onItemClick(child, view.getChildPosition(child));

            }

            // Returning false leaves the event to the RecyclerView and its rows, so scrolling
            // still works. It also means onTouchEvent below is never called for this listener.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

    }

    /**
     * Callbacks for a tap or long press on a list row, each given the row view and its position.
     */
    public interface CourierClickListener {

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

    }

    /**
     * One courier option from a quote's courList. All four values come from optString, so a
     * missing field is "" rather than null, which keeps the switch in onBindViewHolder from
     * failing on a missing company_code.
     */
    class CourierRate {

        private String priceGroup, courierCompanyId, parcelCharges, companyCode;

        public CourierRate(String priceGroup, String courierCompanyId, String parcelCharges, String companyCode) {
            this.priceGroup = priceGroup;
            this.courierCompanyId = courierCompanyId;
            this.parcelCharges = parcelCharges;
            this.companyCode = companyCode;
        }

        public String getCompanyCode() {
            return companyCode;
        }

        public String getCourierCompanyId() {
            return courierCompanyId;
        }

        public String getPriceGroup() {
            return priceGroup;
        }

        public String getParcelCharges() {
            return parcelCharges;
        }

    }

}
