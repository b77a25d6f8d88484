/*
 * Loads one parcel's details from the server and shows actions that depend on its status. When the
 * view is created, bindViews finds the widgets, attaches the shared click listener and calls
 * fetchDetails. A reply carrying the matching tag goes to showDetails, which fills the text views.
 * For a parcel whose status reads Paid, showDetails also swaps the pay and cancel buttons for the
 * tracking and consignment buttons and stores the URLs and consignment number those buttons use.
 * Pay writes serviceCharge into SessionData and pushes the account selection screen.
 */
package app.jalbezo;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.AppFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import mpay.apps.mpaywallet.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import static app.session.SessionStore.SessionData;

public class ParcelDetailsFragment extends AppFragment {

    public TextView referenceText;
    public TextView paidAmountText;
    public TextView statusText;
    public TextView pickupNameText;
    public TextView pickupContactText;
    public TextView pickupAddressText;
    public TextView receiverNameText;
    public TextView receiverContactText;
    public TextView receiverAddressText;
    public TextView sizeText;
    public TextView weightText;
    public TextView collectionAmountText;
    public TextView courierText;
    public TextView amountToPayText;
    public Button payButton;
    public Button cancelButton;
    public Button consignmentButton;
    public Button trackingButton;
    public LinearLayout trackAndPrintLayout;
    public LinearLayout buttonLayout;

    /**
     * Filled by showDetails from the JSON reply. trackingUrl, consignmentNumber and
     * econsignmentUrl are assigned only on the Paid branch and keep Java's default null otherwise.
     */
    public String dimensionsText;
    public String parcelHeight;
    public String parcelWidth;
    public String parcelLength;
    public String serviceCharge;
    public String trackingUrl;
    public String consignmentNumber;
    public String econsignmentUrl;

    public ParcelDetailsFragment() {}

    /**
     * Finds every widget in the inflated layout before calling fetchDetails, so the views already
     * exist when showDetails writes into them. The same listener instance is attached to all four
     * buttons.
     */
    public final void bindViews(View rootView) {
        referenceText = rootView.findViewById(R.id.reference);
        paidAmountText = rootView.findViewById(R.id.paid_amount);
        statusText = rootView.findViewById(R.id.status);

        pickupNameText = rootView.findViewById(R.id.pickup_name);
        pickupContactText = rootView.findViewById(R.id.pickup_contact);
        pickupAddressText = rootView.findViewById(R.id.pickup_address);

        receiverNameText = rootView.findViewById(R.id.receiver_name);
        receiverContactText = rootView.findViewById(R.id.receiver_contact);
        receiverAddressText = rootView.findViewById(R.id.receiver_address);

        paidAmountText = rootView.findViewById(R.id.paid_amount);
        sizeText = rootView.findViewById(R.id.size);
        weightText = rootView.findViewById(R.id.weight);
        collectionAmountText = rootView.findViewById(R.id.collection_amt);
        amountToPayText = rootView.findViewById(R.id.amount_to_pay);
        courierText = rootView.findViewById(R.id.courier);

        trackAndPrintLayout = rootView.findViewById(R.id.tracknprint);
        buttonLayout = rootView.findViewById(R.id.button_layout);
        consignmentButton = rootView.findViewById(R.id.consignment_button);
        trackingButton = rootView.findViewById(R.id.tracking_button);

        payButton = rootView.findViewById(R.id.pay);
        cancelButton = rootView.findViewById(R.id.cancel);

        consignmentButton.setOnClickListener(clickListener);
        trackingButton.setOnClickListener(clickListener);
        payButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        fetchDetails();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_parcel_pay_list_details, container, false);
        bindViews(rootView);
        return rootView;
    }

    /**
     * One listener serves all four buttons and dispatches on the clicked view's id. An id not
     * listed falls through to default and does nothing.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.consignment_button:{
                    openInBrowser(econsignmentUrl);
                    break;
                }
                case R.id.tracking_button:{
                    // The consignment number is copied with an empty clip label before the dialog
                    // opens, so it is already on the clipboard when OK opens the tracking page.
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipdata = ClipData.newPlainText("", consignmentNumber);
                    clipboard.setPrimaryClip(clipdata);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.message_tracking));
                    // Back and outside taps cannot close this dialog. OK is its only button, and
                    // it opens trackingUrl.
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.title_remark));
                    builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openInBrowser(trackingUrl);
                        }
                    });
                    //finally creating the alert dialog and displaying it
                    builder.create().show();
                    break;
                }
                case R.id.pay: {
                    // These SessionData entries are written before the account selection screen is
                    // pushed. totalAmount holds the serviceCharge string from the last reply
                    // shown, or null if showDetails has not run.
                    SessionData.put("from", "jalbezo");
                    SessionData.put("totalAmount", serviceCharge);
                    replaceFragment(new AccountSelectionFragment(), true);
                    break;
                }
                case R.id.cancel: {
                    getActivity().onBackPressed();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Posts the session reference number as parcel_id. The request is tagged
     * "jalbeZoListDetails", and onMessage renders only a reply carrying that same tag.
     */
    public final void fetchDetails() {

        // Runs before the request is sent. Both callbacks below call popIfNeeded before doing
        // anything else.
        popAndResetStack();

        HashMap<String, String> params = new HashMap<>();
        params.put("parcel_id", SessionData.get("referenceno"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String status, int responseCode, String message) {
                // Every status update ends in the same toast. Only the numeric code is logged.
                popIfNeeded();
                Log.i("responseCode", "" + responseCode);
                Toast.makeText(getActivity(), "No Parcel Available.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onMessage(String responseCode, String message) {
                popIfNeeded();

                try {
                    // Here responseCode carries the reply body and message carries the tag, which
                    // is compared ignoring case. A reply with another tag or an empty body is
                    // dropped. The catch also absorbs a null argument or anything showDetails
                    // throws, printing it and nothing more.
                    if (message.equalsIgnoreCase("jalbeZoListDetails") && responseCode.length() > 0) {
                        showDetails(responseCode);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_parcel_detail), "jalbeZoListDetails", Request.Priority.HIGH);
    }



    /**
     * Parses result as one JSON object. optString gives an empty string for a missing key, so an
     * absent field shows blank or as just its unit; a missing weight, for example, shows " kg".
     * Malformed JSON throws in the constructor, before any view is touched, so the screen keeps
     * its previous contents.
     */
    public final void showDetails(String result) {

        try {
            JSONObject jObject = new JSONObject(result);

            parcelHeight = jObject.optString("parcel_height");
            parcelLength = jObject.optString("parcel_length");
            parcelWidth = jObject.optString("parcel_width");

            // The order is width, length, height: width 30, length 20 and height 10 give "30cm X
            // 20cm X 10cm".
            dimensionsText = parcelWidth + "cm X " + parcelLength + "cm X " + parcelHeight + "cm";
            serviceCharge = jObject.optString("service_charge");

            sizeText.setText(dimensionsText);
            weightText.setText((jObject.optString("parcel_weight")+" kg"));

            referenceText.setText(jObject.optString("referenceNo"));
            // Both amount lines show serviceCharge with an RM prefix, e.g. "12.50" becomes "RM
            // 12.50".
            paidAmountText.setText("RM "+serviceCharge);
            statusText.setText(jObject.optString("parcelstatus"));
            pickupNameText.setText(jObject.optString("pickup_name"));
            pickupContactText.setText(jObject.optString("pickup_contact"));
            pickupAddressText.setText(jObject.optString("pickup_address"));
            receiverNameText.setText(jObject.optString("buyer_name"));
            receiverContactText.setText(jObject.optString("buyer_contact"));
            receiverAddressText.setText(jObject.optString("buyer_address"));

            collectionAmountText.setText("RM "+serviceCharge);
            courierText.setText(jObject.optString("couriercompany_name"));

            // Paid parcels show the tracking actions instead of the pay buttons
            if (statusText.getText().toString().trim().equalsIgnoreCase("Paid")) {
                // The status is read back from statusText, trimmed and compared ignoring case, so
                // " PAID " also counts. For any other status, the layouts, colour and amount label
                // keep the values from the layout file.
                trackAndPrintLayout.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
                statusText.setTextColor(Color.parseColor("#019156"));
                amountToPayText.setText("Paid Amount :");
                // These three values are stored only here, and the buttons that read them become
                // visible only on this same branch.
                trackingUrl = jObject.optString("tracking_url");
                consignmentNumber = jObject.optString("par_consigmentnum");
                econsignmentUrl = jObject.optString("econsignment_url");
            }
        }
        catch(
                JSONException e)

        {
            e.printStackTrace();
        }
    }

    /**
     * Opens url in a Custom Tab that has slide animations, a visible page title and the app's
     * primary colour on the toolbar.
     */
    public final void openInBrowser(String url) {
        try {
            androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();
            builder.setStartAnimations(getActivity(), R.anim.slide_in_right, R.anim.slide_out_left);
            builder.setExitAnimations(getActivity(), android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            builder.setShowTitle(true);
            builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
            androidx.browser.customtabs.CustomTabsIntent customTab = builder.build();
            // Addresses without a scheme are opened as http
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;
            customTab.launchUrl(getActivity(), Uri.parse(url));
        } catch (ActivityNotFoundException e) {
            // Thrown when no activity can handle the launch. The user gets a toast instead of the
            // exception propagating.
            e.printStackTrace();
            Toast.makeText(getActivity(), "No application can handle this request. Please install a web browser.", Toast.LENGTH_LONG).show();
        }
    }
}
