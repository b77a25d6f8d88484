/*
 * Shows a parcel summary built entirely from values already in SessionData and lets the user pay
 * now or later. No request is made: bindViews fills every text view when the view is created. Pay
 * now writes "from" and totalAmount into SessionData and pushes the account selection screen. Pay
 * later replaces this screen with JalbeZoFragment, passing false where pay now passes true.
 */
package app.jalbezo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.AppFragment;
import mpay.apps.mpaywallet.R;

import static app.session.SessionStore.SessionData;

public class ParcelPaymentFragment extends AppFragment {

    public TextView referenceIdText;
    public TextView sellerNameText;
    public TextView sellerContactText;
    public TextView pickupAddressText;
    public TextView buyerNameText;
    public TextView buyerContactText;
    public TextView deliveryAddressText;
    public TextView sizeText;
    public TextView weightText;
    public TextView chargeText;
    public TextView courierText;
    public Button payLaterButton;
    public Button payNowButton;

    public String dimensionsText;

    public ParcelPaymentFragment() {}

    public final void bindViews(View rootView) {
        referenceIdText = rootView.findViewById(R.id.reference_id);

        sellerNameText = rootView.findViewById(R.id.pickup_name);
        sellerContactText = rootView.findViewById(R.id.pickup_contact);
        pickupAddressText = rootView.findViewById(R.id.pickup_address);

        buyerNameText = rootView.findViewById(R.id.receiver_name);
        buyerContactText = rootView.findViewById(R.id.receiver_contact);
        deliveryAddressText = rootView.findViewById(R.id.receiver_address);
        courierText = rootView.findViewById(R.id.courier);
        sizeText = rootView.findViewById(R.id.size);
        weightText = rootView.findViewById(R.id.weight);
        chargeText = rootView.findViewById(R.id.charge);
        payLaterButton = rootView.findViewById(R.id.button_pay_later);
        payNowButton = rootView.findViewById(R.id.button_pay_now);

        // The order is width, length, height: values 30, 20 and 10 give "30cm X 20cm X 10cm".
        dimensionsText = SessionData.get("parcel_width") + "cm X " + SessionData.get("parcel_length") + "cm X " + SessionData.get("parcel_height") + "cm";

        referenceIdText.setText(SessionData.get("referenceno"));
        sellerNameText.setText(SessionData.get("seller_name"));
        sellerContactText.setText(SessionData.get("seller_contact"));

        // Courier type "0" uses the pickup address, "1" the drop-off address
        if(SessionData.get("courier_type").equals("0"))
            pickupAddressText.setText(SessionData.get("parcelpayaddress_pickupinfo"));
        else if(SessionData.get("courier_type").equals("1"))
            pickupAddressText.setText(SessionData.get("parcelpayaddress_dropoffinfo"));

        // If courier_type was neither "0" nor "1", pickupAddressText still holds the text from the
        // layout at this point.
        buyerNameText.setText(SessionData.get("buyer_name"));
        buyerContactText.setText(SessionData.get("buyer_contact"));
        deliveryAddressText.setText(SessionData.get("parcelpayaddress_deliveryinfo"));
        courierText.setText(SessionData.get("courier"));
        sizeText.setText(dimensionsText);
        weightText.setText(SessionData.get("parcel_weight"));
        // The amount is prefixed with RM, so a rate of "8.00" shows "RM 8.00".
        chargeText.setText("RM "+SessionData.get("rate"));

        payLaterButton.setOnClickListener(clickListener);
        payNowButton.setOnClickListener(clickListener);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_parcel_pay_make_payment, container, false);
        bindViews(rootView);
        return rootView;
    }

    /**
     * Dispatches on the clicked view's id. Only the two payment buttons have this listener, and
     * any other id does nothing.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_pay_now: {
                    SessionData.put("from", "jalbezo");
                    // totalAmount is copied from the parcel_charges entry, which is a different
                    // SessionData key from the rate shown in chargeText.
                    SessionData.put("totalAmount", SessionData.get("parcel_charges"));
                    replaceFragment(new AccountSelectionFragment(), true);
                    break;
                }
                case R.id.button_pay_later: {
                    // Replaces this screen with JalbeZoFragment, passing false as the second
                    // argument where pay now passes true.
                    replaceFragment(new JalbeZoFragment(), false);
                    break;
                }
                default:
                    break;
            }
        }
    };
}
