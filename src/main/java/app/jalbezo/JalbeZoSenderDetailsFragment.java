/*
 * Collects the sender's details for a JalbeZo booking and submits the pre-order. bindViews fills
 * the editable sender fields from the session's "name" and "mobile_no" and the stored "username"
 * preference, shows receiver and pick-up or drop-off info from earlier screens, and seeds the
 * seller keys in SessionStore.sessionData. Tapping Next calls submitParcel. It copies the edited
 * sender fields back into the session, builds a flat parameter map from session keys and sends it
 * through ApiRequests tagged "JalbeZoPreBooked". A non-empty reply with that tag stores
 * "referenceno" and moves on to ParcelPaymentFragment, while any status callback shows a snackbar
 * whose RETRY resubmits.
 */
package app.jalbezo;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import com.android.volley.Request;

import app.util.Prefs;
import app.session.SessionStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

import app.accountselection.AppFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import mpay.apps.mpaywallet.R;

public class JalbeZoSenderDetailsFragment extends AppFragment {

    public EditText senderName,senderMobileNo,senderEmail;

    public TextView pickupAddress,courier,parcelType, receiverName,
            receiverMobileNo,receiverAddress,receiverEmail;
    public Button nextBtn;
    /**
     * Anchor view for the failure snackbars shown from the request callback in submitParcel.
     */
    public RelativeLayout box_parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_parcel_pay_sender_details, container, false);
        bindViews(root);


        return root;
    }




    public final void bindViews(View root) {
        box_parent= root.findViewById(R.id.relativeLayout);
        parcelType=root.findViewById(R.id.tv_parcel_type);
        senderName=root.findViewById(R.id.edt_senderdetails_pickup_name);
        senderMobileNo=root.findViewById(R.id.edt_senderdetails_pickup_mobile_no);
        pickupAddress=root.findViewById(R.id.tv_senderdetails_pickup_address);
        courier=root.findViewById(R.id.tv_senderdetails_delivery_courier);
        receiverName=root.findViewById(R.id.tv_senderdetails_delivery_name);
        receiverMobileNo=root.findViewById(R.id.tv_senderdetails_delivery_mobile_no);
        receiverAddress=root.findViewById(R.id.tv_senderdetails_delivery_address);
        senderEmail=root.findViewById(R.id.edt_pay_sender_details_sender_email);
        receiverEmail=root.findViewById(R.id.tv_pay_sender_details_receiver_email);



        senderName.setText(SessionStore.sessionData.get("name"));
        senderMobileNo.setText(SessionStore.sessionData.get("mobile_no"));

        // "0" selects the pick-up label and address; any other value, including "1", falls through
        // to drop-off. courier_type must already be in the session, or equalsIgnoreCase throws
        // NullPointerException.
        if(SessionStore.sessionData.get("courier_type").equalsIgnoreCase("0")){

            parcelType.setText("Pick Up Details");
            pickupAddress.setText(SessionStore.sessionData.get("parcelpayaddress_pickupinfo"));

        }else{
            parcelType.setText("Drop Off Details");
            pickupAddress.setText(SessionStore.sessionData.get("parcelpayaddress_dropoffinfo"));
        }

        //receiver details

        receiverAddress.setText(SessionStore.sessionData.get("parcelpayaddress_deliveryinfo"));
        receiverName.setText(SessionStore.sessionData.get("buyer_name"));
        courier.setText(SessionStore.sessionData.get("courier"));
        receiverMobileNo.setText(SessionStore.sessionData.get("buyer_contact"));
        // The sender email field starts from the "username" preference, not from a session key.
        senderEmail.setText(Prefs.getString(getActivity(), "username"));
        receiverEmail.setText(SessionStore.sessionData.get("buyer_email"));

        CheckBox checkBox = root.findViewById(R.id.cb_parcel_pay_sender_details_identify);
        nextBtn = root.findViewById(R.id.btn_jalbezo_sender_details_next);
        nextBtn.setOnClickListener(nextClickListener);

        /// seller details to SessionStore

        SessionStore.sessionData.put("seller_contact",SessionStore.sessionData.get("mobile_no"));
        SessionStore.sessionData.put("seller_email",Prefs.getString(getActivity(),"username"));
        SessionStore.sessionData.put("seller_name",SessionStore.sessionData.get("name"));
        Log.i("test",SessionStore.sessionData.keySet().toString());

    }


    //API for pre booked
    public final void submitParcel() {
        // The progress indicator is shown before the request is built; both callbacks call
        // popIfNeeded first, so every reply path goes through it.
        showProgress();

        // The pickup date is the current device date in the default time zone, formatted as a
        // four-digit year followed by a two-digit month and day with no separators.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        Calendar calendar = Calendar.getInstance();
        String date = simpleDateFormat.format(calendar.getTime());

        // The edited, trimmed sender fields go into the session first, so the params below and the
        // result screen read the same values.
        SessionStore.sessionData.put("seller_contact", senderMobileNo.getText().toString().trim());
        SessionStore.sessionData.put("seller_email", senderEmail.getText().toString().trim());
        SessionStore.sessionData.put("seller_name", senderName.getText().toString().trim());
        HashMap<String, String> params = new HashMap<>();
        params.put("parcel_weight", SessionStore.sessionData.get("parcel_weight"));
        params.put("parcel_length", SessionStore.sessionData.get("parcel_length"));
        params.put("parcel_width", SessionStore.sessionData.get("parcel_width"));
        params.put("parcel_height", SessionStore.sessionData.get("parcel_height"));

        params.put("seller_contact", SessionStore.sessionData.get("seller_contact"));
        params.put("seller_email", SessionStore.sessionData.get("seller_email"));
        params.put("seller_name", SessionStore.sessionData.get("seller_name"));
        params.put("seller_postcode",SessionStore.sessionData.get("seller_postcode"));

        params.put("buyer_address", SessionStore.sessionData.get("buyer_address"));
        params.put("buyer_address2", SessionStore.sessionData.get("buyer_address2"));
        params.put("buyer_city", SessionStore.sessionData.get("buyer_city"));
        params.put("buyer_state", SessionStore.sessionData.get("buyer_state"));

        params.put("buyer_contact", SessionStore.sessionData.get("buyer_contact"));
        params.put("buyer_email", SessionStore.sessionData.get("buyer_email"));
        params.put("buyer_name", SessionStore.sessionData.get("buyer_name"));
        params.put("buyer_postcode", SessionStore.sessionData.get("buyer_postcode"));

        // courier_type "0" fills the pickup params from the pickup keys, with seller_address
        // carrying the combined pickup info text and pickup_address taken from the session's
        // seller_address. "1" fills them from the drop keys and the drop-off info text. Any other
        // value leaves all six of these params unset.
        if (SessionStore.sessionData.get("courier_type").equalsIgnoreCase("0")) {

            params.put("pickup_address", SessionStore.sessionData.get("seller_address"));
            params.put("seller_address", SessionStore.sessionData.get("parcelpayaddress_pickupinfo"));
            params.put("pickup_address2", SessionStore.sessionData.get("pickup_address2"));
            params.put("pickup_postcode", SessionStore.sessionData.get("pickup_postcode"));
            params.put("pickup_city", SessionStore.sessionData.get("pickup_city"));
            params.put("pickup_state", SessionStore.sessionData.get("pickup_state"));
        } else if (SessionStore.sessionData.get("courier_type").equalsIgnoreCase("1")) {

            params.put("pickup_address", SessionStore.sessionData.get("drop_aadr1"));
            params.put("seller_address", SessionStore.sessionData.get("parcelpayaddress_dropoffinfo"));
            params.put("pickup_address2", SessionStore.sessionData.get("drop_addr2"));
            params.put("pickup_postcode", SessionStore.sessionData.get("drop_postcode"));
            params.put("pickup_city", SessionStore.sessionData.get("drop_city"));
            params.put("pickup_state", SessionStore.sessionData.get("drop_state"));
        }

        // This line runs after the branch above, so pickup_postcode always ends up holding
        // seller_postcode, whichever branch set it first.
        params.put("pickup_postcode", SessionStore.sessionData.get("seller_postcode"));
        params.put("pickup_contact", SessionStore.sessionData.get("seller_contact"));
        params.put("pickup_datetime", date);
        params.put("pickup_name", SessionStore.sessionData.get("seller_name"));

        // service_charge is sent from the session's "rate" key, and collection_amount is always
        // the fixed string "0".
        params.put("service_charge", SessionStore.sessionData.get("rate"));
        params.put("calculation_weight", SessionStore.sessionData.get("calculation_weight"));
        params.put("price_zone", SessionStore.sessionData.get("price_zone"));
        params.put("collection_amount", "0");
        params.put("couriercompany_id", SessionStore.sessionData.get("couriercompany_id"));


        // The tag "JalbeZoPreBooked" travels with the request and comes back in onMessage.
        // Responses are matched on that tag.
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String statusCode, int code, String message) {
                // The 404 branch and the other branch show the same snackbar. RETRY calls
                // submitParcel again, which re-reads the fields and rebuilds params from scratch.
                popIfNeeded();
                Log.i("responseCode",""+code);
                if (code==404) {
                    Snackbar.make(box_parent, "Parcel Creation Failed", Snackbar.LENGTH_LONG).setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submitParcel();
                        }
                    }).show();

                }else {
                    Snackbar.make(box_parent, "Parcel Creation Failed", Snackbar.LENGTH_LONG).setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submitParcel();
                        }
                    }).show();

                }
            }

            @Override
            public void onMessage(String response, String tag) {
                popIfNeeded();
                try {
                    // A reply with another tag or an empty body only pops the progress. A body
                    // that is not valid JSON throws inside new JSONObject and is caught below, so
                    // the screen stays where it is.
                    if (tag.equalsIgnoreCase("JalbeZoPreBooked")) {
                        if (response.length() > 0) {
                            JSONObject responseObj = new JSONObject(response);
                            // Stored before moving on, because JalbeZoResultFragment shows
                            // "referenceno". optString gives an empty string if the key is
                            // missing.
                            SessionStore.sessionData.put("referenceno", responseObj.optString("referenceno"));
                            replaceFragment(new ParcelPaymentFragment(), true);

                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_pre_order), "JalbeZoPreBooked", Request.Priority.HIGH);
    }

    /**
     * Only the Next button id is handled; submitParcel runs on every tap, with no guard against a
     * second request while one is in flight.
     */
    public View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.btn_jalbezo_sender_details_next:
                    submitParcel();
                    break;
            }
        }
    };

}
