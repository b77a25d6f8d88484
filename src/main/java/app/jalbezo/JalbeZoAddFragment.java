/*
 * Collects a parcel's pickup and delivery addresses, weight and dimensions, then passes them to a
 * quotation screen through the shared SessionStore.SessionData map. onCreateView inflates the
 * layout and bindViews wires the views, fills the address labels from session keys set elsewhere,
 * and attaches the shared click listener and the weight formatter. Tapping an address row records
 * in "from" and "addType" which address is being picked and opens the address book. The rate
 * button runs validateInputs and, on success, stores the four parcel values in the session before
 * opening the quotation screen.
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

import com.google.android.material.card.MaterialCardView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import app.session.SessionStore;
import app.accountselection.AppFragment;
import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

public class JalbeZoAddFragment extends AppFragment {
    public TextView pickupFromAddressView, deliverToAddressView;
    public ConstraintLayout pickupFromLayout, deliverToLayout;

    public Button rateButton;
    public EditText weightInput,lengthInput,widthInput,heightInput;
    @Override
    public void onResume() {
        super.onResume();
        restoreAddressInfo();
    }

    /**
     * Branches on the "from" marker that the click listener wrote before opening the address book,
     * reading the session address key that matches the flow being returned from.
     */
    public final void restoreAddressInfo()
    {

        switch(SessionStore.SessionData.get("from"))
        {
            case "jalbezo_pickupaddress":
                SessionStore.SessionData.get("parcelpayaddress_pickupinfo");

                break;
            case "jalbezo_adddeliveryaddress":
                SessionStore.SessionData.get("parcelpayaddress_deliveryinfo");
                break;
        }
    }

    public final void bindViews(View v) {

        MaterialCardView pickupFromCard = v.findViewById(R.id.pickup_from_layout);
        deliverToLayout = v.findViewById(R.id.deliver_to_layout_2);

        deliverToAddressView = v.findViewById(R.id.tv_deliver_to_adddress);
        pickupFromAddressView = v.findViewById(R.id.tv_pickup_from_address);

        pickupFromLayout = v.findViewById(R.id.pickup_from_layout_2);
        pickupFromLayout.setOnClickListener(clickListener);
        deliverToLayout.setOnClickListener(clickListener);

        weightInput = v.findViewById(R.id.edt_weight);
        lengthInput = v.findViewById(R.id.edt_length);
        widthInput = v.findViewById(R.id.edt_width);
        heightInput = v.findViewById(R.id.edt_height);




        rateButton = v.findViewById(R.id.btn_get_rate);
        rateButton.setOnClickListener(clickListener);


        // A label is only overwritten when the session holds a value, so otherwise the layout's
        // placeholder text stays, and validateInputs detects "no address chosen" by comparing
        // against that placeholder.
        if(SessionStore.SessionData.get("parcelpayaddress_pickupinfo") != null){
            pickupFromAddressView.setText(SessionStore.SessionData.get("parcelpayaddress_pickupinfo"));
        }
        if(SessionStore.SessionData.get("parcelpayaddress_deliveryinfo") != null){
            deliverToAddressView.setText(SessionStore.SessionData.get("parcelpayaddress_deliveryinfo"));
        }


        // Only weight gets the formatting watcher; the three dimension fields keep their raw typed
        // text.
        weightInput.addTextChangedListener(weightWatcher);

    }

    public static boolean canSubmit(JalbeZoAddFragment jalbeZoAddFragment) {
        return jalbeZoAddFragment.validateInputs();
    }

    /**
     * Runs every check instead of stopping at the first failure, so all field errors are shown at
     * once; returns true only when no check set the flag.
     */
    public final boolean validateInputs()
    {
        boolean error = false;

        if(pickupFromAddressView.getText().toString().equals(getString(R.string.pickup_address_1)))
        {
            pickupFromAddressView.setError(getString(R.string.error_choose_address));
            error = true;
        }

        if(deliverToAddressView.getText().toString().equals(getString(R.string.delivery_address_2)))
        {
            deliverToAddressView.setError(getString(R.string.error_choose_address));
            error = true;
        }
        // Compares the visible label texts, so choosing the same address for both ends marks both
        // labels.
        if(deliverToAddressView.getText().toString().equals(pickupFromAddressView.getText().toString()) ){
            pickupFromAddressView.setError(getString(R.string.error_pickup_address));
            deliverToAddressView.setError(getString(R.string.error_delivery_address_same));
            error = true;
        }



        if(weightInput.getText().toString().equals("")){
            weightInput.setError(getString(R.string.error_enter_weight));
            error = true;
        }
        // Weight is compared with "0.00" because the watcher always renders it with two decimals,
        // so clearing the field or entering zero shows exactly that text; the unformatted
        // dimensions are compared with "0".
        if(weightInput.getText().toString().equals("0.00")){
            weightInput.setError(getString(R.string.error_weight));
            error = true;
        }


        if(heightInput.getText().toString().equals("")){
            heightInput.setError(getString(R.string.error_enter_height));
            error = true;
        }
        if(heightInput.getText().toString().equals("0")){
            heightInput.setError(getString(R.string.error_height));
            error = true;
        }


        if(widthInput.getText().toString().equals("")){
            widthInput.setError(getString(R.string.error_enter_width));
            error = true;
        }
        if(widthInput.getText().toString().equals("0")){
            widthInput.setError(getString(R.string.error_width));
            error = true;
        }


        if(lengthInput.getText().toString().equals("")){
            lengthInput.setError(getString(R.string.error_enter_length));
            error = true;
        }
        if(lengthInput.getText().toString().equals("0")){
            lengthInput.setError(getString(R.string.error_length));
            error = true;
        }


        if(error) return false;
        return true;
    }

    /**
     * Shared by both address rows and the rate button, dispatched on the clicked view's id.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppFragment someFragment = null;
            switch(v.getId())
            {
                case  R.id.pickup_from_layout_2:
                    ((BaseActivity) getActivity()).hideKeyboard();
                    // Session values are written before replaceFragment so the address book and
                    // the later restoreAddressInfo call can see which address is being chosen.
                    SessionStore.SessionData.put("from","jalbezo_pickupaddress");
                    SessionStore.SessionData.put("addType","3");
                    someFragment = new AddressBookFragment();
                    replaceFragment(someFragment,true);
                    break;
                case R.id.deliver_to_layout_2:
                    ((BaseActivity) getActivity()).hideKeyboard();
                    SessionStore.SessionData.put("from","jalbezo_adddeliveryaddress");
                    SessionStore.SessionData.put("addType","2");
                    someFragment = new AddressBookFragment();
                    replaceFragment(someFragment,true);
                    break;
                case R.id.btn_get_rate:
                    // On failed validation it returns before hiding the keyboard, leaving the
                    // field errors visible.
                    if(!canSubmit(JalbeZoAddFragment.this)){
                        return ;
                    }
                    ((BaseActivity) getActivity()).hideKeyboard();

                    SessionStore.SessionData.put("parcel_height",heightInput.getText().toString().trim());
                    SessionStore.SessionData.put("parcel_length",lengthInput.getText().toString().trim());
                    // Grouping commas added by the watcher are stripped before parsing, then the
                    // value is re-formatted with two decimals in the US locale, e.g. "1,234.50"
                    // gives 1234.5 and is stored as "1234.50".
                    SessionStore.SessionData.put("parcel_weight",String.format(Locale.US,"%.02f",Float.parseFloat(weightInput.getText().toString().replaceAll(",",""))));
                    SessionStore.SessionData.put("parcel_width",widthInput.getText().toString().trim());
                    someFragment = new ParcelQuotationFragment();
                    replaceFragment(someFragment,true);


                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_parcel_pay_add,container,false);
        bindViews(view);
        return view;
    }

    /**
     * Treats the typed characters as hundredths: commas and dots are removed, the digits are
     * divided by 100 and shown with grouping, so typing 1,2,3,4,5 displays "123.45" and a sixth
     * digit 6 gives "1,234.56".
     */
    public TextWatcher weightWatcher = new TextWatcher() {
        // Holds the last text this watcher wrote itself, so the change event caused by its own
        // setText is ignored.
        public String current = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!s.toString().equals(current))
            {
                // Detached while rewriting the field so setText does not re-enter this watcher; it
                // is attached again at the end of the block.
                weightInput.removeTextChangedListener(this);

                String cleanString = s.toString().replaceAll("[,.]","");

                // Reformats only while fewer than 10 digits remain; past that the text is left as
                // typed and only the cursor moves to the end.
                if(cleanString.length()< 10){
                    NumberFormat formatter = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    double parsed = 00.00;
                    try{
                        parsed = Double.parseDouble(cleanString);
                        // Shifts two decimal places, e.g. "12345" becomes 123.45.
                        parsed = parsed / (long) Math.pow(10, 2);
                    }catch (Exception e){
                        // Unparseable digits, such as the empty string left after deleting
                        // everything, fall back to zero and display "0.00".
                        parsed = 00.00;
                    }

                    current = formatter.format(parsed).toString();
                    weightInput.setText(current);
                    // setText resets the cursor, so it is moved back to the end to let typing
                    // continue appending digits.
                    weightInput.setSelection(current.length());


                }else{
                    weightInput.setSelection(weightInput.getText().toString().length());

                }

                weightInput.addTextChangedListener(this);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
