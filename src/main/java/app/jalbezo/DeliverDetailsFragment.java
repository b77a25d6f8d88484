/*
 * Shows the drop-off point chosen earlier, lets the user pick a delivery address and enter parcel
 * size and weight, then saves all of it to the session and opens the quotation screen.
 * onCreateView binds the views and then fetches the drop-off point by the session's "dropoff_id";
 * the response fills the address views and the postcode and city fields. The rate button runs
 * isFormValid, then copies the inputs and the stored drop-off fields into SessionStore.SessionData
 * for ParcelQuotationFragment. weightWatcher reformats the weight field as a two-decimal amount
 * while the user types.
 */
package app.jalbezo;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.accountselection.AppFragment;

import app.api.ApiRequests;

import app.auth.StatusCallback;

import app.session.SessionStore;

import com.android.volley.Request;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

import org.json.JSONObject;

public class DeliverDetailsFragment extends AppFragment {
    public ConstraintLayout deliverToLayout;
    public TextView dropoffPoint,  addressLine1,  addressLine2,  postcodeCity,  state, deliverToAddress;
    public EditText widthInput, heightInput, lengthInput,weightInput;
    public Button rateButton;
    /**
     * Filled from the drop-off detail response (dropoffInfo on each rate press) and written to the
     * session by the rate button; they stay null if the response has not arrived or failed to
     * parse.
     */
    public String sellerPostcode, dropPostcode, dropCity, dropoffInfo;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_parcel_pay_dropoff_deliver_details, container, false);
        // Views must be bound first, because the drop-off response callback writes into these
        // TextViews.
        bindViews(view);
        loadDropoffDetail();
        return view;
    }

    public final void bindViews(View rootView) {
        ConstraintLayout dropoffLayout = rootView.findViewById(R.id.dropoff_from_layout_2);
        deliverToLayout = rootView.findViewById(R.id.deliver_to_layout1_2);
        dropoffPoint = rootView.findViewById(R.id.tv_dropoff_point);
        addressLine1 = rootView.findViewById(R.id.tv_addr1);
        addressLine2 = rootView.findViewById(R.id.tv_addr2);
        postcodeCity = rootView.findViewById(R.id.tv_postcode_city);
        state = rootView.findViewById(R.id.tv_state);
        deliverToAddress = rootView.findViewById(R.id.tv_deliver_to_adddress1);
        widthInput = rootView.findViewById(R.id.edt_width1);
        heightInput = rootView.findViewById(R.id.edt_height1);
        lengthInput = rootView.findViewById(R.id.edt_length1);
        weightInput = rootView.findViewById(R.id.edt_weight1);
        rateButton = rootView.findViewById(R.id.btn_get_rate1);

        deliverToLayout.setOnClickListener(clickListener);
        rateButton.setOnClickListener(clickListener);
        //Delivery address
        String from = SessionStore.SessionData.get("from");
        // The delivery address is filled only when "from" is "jalbezo_adddeliveryaddress", which
        // the deliver-to click stores before opening the address book. In every other case the
        // layout text stays, and isFormValid treats it as no address chosen.
        switch (from)
        {
            case "jalbezo_adddeliveryaddress":
                if (SessionStore.SessionData.get("parcelpayaddress_deliveryinfo") != null) {
                    deliverToAddress.setText(SessionStore.SessionData.get("parcelpayaddress_deliveryinfo"));
                }
                break;
        }
        weightInput.addTextChangedListener(weightWatcher);

    }


  public  View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
              case R.id.deliver_to_layout1_2:
                  ((BaseActivity)getActivity()).hideKeyboard();
                  // Marks the return path so bindViews shows the chosen address when this fragment
                  // is rebuilt; addType is read by the address book flow.
                  SessionStore.SessionData.put("from", "jalbezo_adddeliveryaddress");
                  SessionStore.SessionData.put("addType", "2");
                  replaceFragment(new AddressBookFragment(), true);
                  break;

                case R.id.btn_get_rate1:
                    // Validation runs first, so every invalid field shows its error and nothing is
                    // written to the session.
                    boolean formValid = isFormValid();
                    if (!formValid) {
                        return;
                    }

                    ((BaseActivity)getActivity()).hideKeyboard();

                    if (!addressLine2.getText().toString().trim().isEmpty()) {
                        dropoffInfo = dropoffPoint.getText().toString() + "," + addressLine1.getText().toString() + "," + addressLine2.getText().toString() + "," + postcodeCity.getText().toString() + "," + state.getText().toString();
                    } else
                        dropoffInfo = dropoffPoint.getText().toString() + "," + addressLine1.getText().toString() + "," + postcodeCity.getText().toString() + "," + state.getText().toString();
                    SessionStore.SessionData.put("parcel_height", heightInput.getText().toString().trim());
                    SessionStore.SessionData.put("parcel_length", lengthInput.getText().toString().trim());
                    // Grouping commas from the watcher's format are removed before parsing, so
                    // "1,234.50" is stored as "1234.50"; the value is always written with two
                    // decimals.
                    SessionStore.SessionData.put("parcel_weight", String.format(Locale.US, "%.02f", Float.valueOf(weightInput.getText().toString().replaceAll(",",""))));
                    SessionStore.SessionData.put("parcel_width", widthInput.getText().toString().trim());
                    SessionStore.SessionData.put("dropoff_info", dropoffPoint.getText().toString().trim());
                    SessionStore.SessionData.put("drop_aadr1", addressLine1.getText().toString());
                    SessionStore.SessionData.put("drop_addr2", addressLine2.getText().toString());
                    // The raw postcode and city from the response are stored here, not the
                    // combined "postcode city" text shown on screen.
                    SessionStore.SessionData.put("drop_postcode", dropPostcode);
                    SessionStore.SessionData.put("drop_city", dropCity);
                    SessionStore.SessionData.put("drop_state", state.getText().toString());
                    SessionStore.SessionData.put("seller_postcode", sellerPostcode);
                    SessionStore.SessionData.put("parcelpayaddress_dropoffinfo", dropoffInfo);
                    replaceFragment(new ParcelQuotationFragment(), true);
            }
        }
    };

    // Load weight formatter
    public TextWatcher weightWatcher = new TextWatcher() {
        // Holds the last formatted text, so the change caused by this watcher's own setText is not
        // formatted a second time.
        public String lastText="";
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!s.toString().equals(lastText)) {
                // The watcher detaches itself while it rewrites the field, so setText cannot call
                // it again recursively; it is re-attached at the end.
                weightInput.removeTextChangedListener(this);

                // Separators are removed so the digits can be read as cents. Typing "1" then "2"
                // gives "0.012", which becomes "0012" and is read as 12, then shown as "0.12".
                String str = s.toString().replaceAll("[,.]", "");

                // convert less 3 digits number to some decimal , example : 12 to 0.12

                if (str.length() < 10) {

                    //format 0,000,000.00

                    DecimalFormat decim=new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));

                    //initialize to 0
                    double parsed=0;

                    try{
                        // The cast gives 100, so the digit string is divided by 100 to place two
                        // implied decimals.
                        parsed = Double.parseDouble(str) / (long) Math.pow(10, 2);

                        lastText = decim.format(parsed).toString();
                    }catch(Exception e)
                    {
                        // A string that cannot be parsed, such as an empty field after deleting
                        // everything, leaves parsed at 0 and shows "0.00", which isFormValid
                        // rejects.
                        lastText = decim.format(parsed).toString();
                    }

                    weightInput.setText(lastText);

                    // Puts the cursor at the end, because the formatted text is usually a
                    // different length from what was typed.
                    weightInput.setSelection(lastText.length());
                } else {
                    // At ten or more digits the text is left as typed and only the cursor is moved
                    // to the end.
                    weightInput.setSelection(weightInput.getText().toString().length());
                }

                weightInput.addTextChangedListener(this);

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    public final void loadDropoffDetail() {
        // Runs before the request is sent; the response callback calls popIfNeeded first.
        popAndResetStack();

        HashMap<String, String> map = new HashMap<>();
        // The drop-off id is read from the session, where an earlier screen must have stored it.
        map.put("dropoff_id", SessionStore.SessionData.get("dropoff_id"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String responseMessage, int statusCode, String dummyData) {
            }

            @Override
            public void onMessage(String myResponse, String callID) {
                popIfNeeded();

                try {
                    JSONObject object = new JSONObject(myResponse);
                    dropoffPoint.setText(object.getString("dropoff_point"));
                    addressLine1.setText(object.getString("dropoff_addr1"));
                    // An empty second address line hides its view. In that case "drop_addr2" is
                    // not set here, though the rate button later writes the view's text anyway.
                    if (object.getString("dropoff_addr2").isEmpty()) {
                        addressLine2.setVisibility(View.GONE);
                    } else {
                        addressLine2.setText(object.getString("dropoff_addr2"));
                        SessionStore.SessionData.put("drop_addr2", addressLine2.getText().toString());
                    }
                    dropPostcode = object.getString("dropoff_postcode");
                    dropCity = object.getString("dropoff_city");
                    postcodeCity.setText(dropPostcode + " " + dropCity);
                    state.setText(object.getString("dropoff_state"));
                    // The seller postcode is taken from the same "dropoff_postcode" field as
                    // dropPostcode.
                    sellerPostcode = object.getString("dropoff_postcode");

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any missing key or malformed JSON disables the rate button, so the form
                    // cannot go on without drop-off data.
                    rateButton.setEnabled(false);
                }
            }
        },
                map,
                getResources().getString(R.string.api_dropoff_point_detail),
                "dropOff_detail",
                Request.Priority.HIGH);
    }


    public final boolean isFormValid() {
        // Every check runs with no early return, so all invalid fields get their error at once.
        boolean isValidate = true;
        // The delivery field still showing the placeholder string means no address was chosen.
        if (deliverToAddress.getText().toString().equals(getString(R.string.delivery_address_2))) {
            deliverToAddress.setError(getString(R.string.error_choose_address));
            isValidate = false;
        }
        if (weightInput.getText().toString().equals("")) {
            weightInput.setError(getString(R.string.error_enter_weight));
            isValidate = false;
        }
        // The watcher turns a cleared or zero entry into "0.00", so this catches a zero weight;
        // the dimension fields are compared with "0" exactly, so "00" would pass.
        if (weightInput.getText().toString().equals("0.00")) {
            weightInput.setError(getString(R.string.error_weight));
            isValidate = false;
        }
        if (heightInput.getText().toString().equals("")) {
            heightInput.setError(getString(R.string.error_enter_height));
            isValidate = false;
        }
        if (heightInput.getText().toString().equals("0")) {
            heightInput.setError(getString(R.string.error_height));
            isValidate = false;
        }
        if (widthInput.getText().toString().equals("")) {
            widthInput.setError(getString(R.string.error_enter_width));
            isValidate = false;
        }
        if (widthInput.getText().toString().equals("0")) {
            widthInput.setError(getString(R.string.error_width));
            isValidate = false;
        }
        if (lengthInput.getText().toString().equals("")) {
            lengthInput.setError(getString(R.string.error_enter_length));
            isValidate = false;
        }
        if (lengthInput.getText().toString().equals("0")) {
            lengthInput.setError(getString(R.string.error_length));
            isValidate = false;
        }
        return isValidate;
    }
}
