/*
 * Shows the user's saved addresses for the current session, with a form below the list for adding
 * a new address or editing the selected one. A session string "from" picks the mode, and results
 * are passed back through the shared session map rather than returned. bindViews wires every
 * listener and starts loadAddressList, which refills addressItems, the same list instance the
 * adapter displays. Tapping a row selects it, and when the adapter binds a selected row it also
 * fills the form, records selectedAddressId and switches from save-as-new to save-edit. The save
 * buttons validate and then call the add or edit endpoint. The card's select button copies the
 * form into session keys and leaves the screen.
 */
package app.jalbezo;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.DefaultItemAnimator;

import com.android.volley.Request;

import app.accountselection.AppFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.session.SessionStore;
import app.ui.GridSpacingItemDecoration;
import app.ui.ItemClickListener;
import app.ui.RecyclerItemClickListener;
import app.ui.SelectableAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen listing saved JalbeZo addresses above an add/edit form. The session key "from" sets the
 * mode: "jalbezo_adddeliveryaddress" uses the full form and buyer_* keys,
 * "jalbezo_pickupaddress" hides name, email and contact and uses the seller_/pickup_* keys.
 */
public class AddressBookFragment extends AppFragment {
    /**
     * Used as the anchor view for every Snackbar, reached through getRootLayout from the request
     * callbacks.
     */
    public RelativeLayout rootLayout;
    /**
     * The eight form inputs; stateEdit cannot be typed into and only receives values from
     * statePicker through the Done button.
     */
    public EditText nameEdit, emailEdit, contactEdit, address1Edit, address2Edit, cityEdit, postcodeEdit, stateEdit;
    public NumberPicker statePicker;
    /**
     * saveAddButton and saveButton are shown one at a time: clearForm shows saveAddButton, and
     * binding a selected row shows saveButton instead.
     */
    public Button doneButton, clearButton, saveAddButton, saveButton;
    /**
     * Shown and hidden together with statePicker and doneButton so the picker appears as one
     * panel.
     */
    public FrameLayout doneFrame;
    public TextView nameLabel, emailLabel, contactLabel, titleText;
    public RecyclerView addressList;
    /**
     * This same list object is handed to the adapter below, so loadAddressList must clear and
     * refill it in place; assigning a new list here would leave the adapter showing the old one.
     */
    public List<AddressItem> addressItems = new ArrayList<>();
    public AddressAdapter adapter = new AddressAdapter(addressItems);
    /**
     * Set only when the adapter binds a selected row, and sent as addID by editAddress; it stays
     * null until some row has been bound as selected and is not reset by clearForm.
     */
    public String selectedAddressId;
    /**
     * Filled by setupStatePicker; the picker's value is used directly as an index, and it stays
     * null if that setup threw before assigning it.
     */
    public String[] stateNames;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The view is not attached to container here (false); the fragment framework attaches the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_parcel_pay_address_book, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Runs once per created view. Fields are looked up before any listener or request uses them,
     * because loadAddressList's callbacks reach the adapter and rootLayout. setupStatePicker runs
     * last, after the list request has been started.
     */
    public final void bindViews(View view) {
        // basic layouts
        rootLayout = view.findViewById(R.id.rlAddressBook);
        ScrollView scroll = view.findViewById(R.id.address_book_scroll);

        // basic fields
        nameLabel = view.findViewById(R.id.tv_address_book_name);
        contactLabel = view.findViewById(R.id.tv_address_contact_no);
        emailLabel = view.findViewById(R.id.tv_address_book_email);
        titleText = view.findViewById(R.id.tv_address_book_title);
        addressList = view.findViewById(R.id.recycle_view_address);

        // form fields
        nameEdit = view.findViewById(R.id.edt_address_book_name);
        emailEdit = view.findViewById(R.id.edt_address_book_email);
        contactEdit = view.findViewById(R.id.edt_address_contact_no);
        address1Edit = view.findViewById(R.id.edt_address_book_details_1);
        address2Edit = view.findViewById(R.id.edt_address_book_details_2);
        cityEdit = view.findViewById(R.id.edt_address_book_city);
        postcodeEdit = view.findViewById(R.id.edt_address_book_postcode);
        stateEdit = view.findViewById(R.id.edt_address_book_state);
        statePicker = view.findViewById(R.id.picker_acc_sel);
        doneButton = view.findViewById(R.id.btn_done);
        doneFrame = view.findViewById(R.id.frame_done);

        // initialize fields and buttons
        // State Picker
        statePicker.setOnClickListener(buttonClickListener);
        // TYPE_NULL stops the soft keyboard from entering text, so the state can only come from
        // the picker via Done.
        stateEdit.setInputType(InputType.TYPE_NULL);
        stateEdit.setOnClickListener(buttonClickListener);
        stateEdit.setOnFocusChangeListener(focusChangeListener);
        doneButton.setOnClickListener(buttonClickListener);
        // Buttons
        clearButton = view.findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(buttonClickListener);
        saveAddButton = view.findViewById(R.id.btn_save_add);
        saveAddButton.setOnClickListener(buttonClickListener);
        saveButton = view.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(buttonClickListener);

        // address list recyclerview setup
        addressList.addItemDecoration(new GridSpacingItemDecoration(1, getResources().getDimensionPixelSize(R.dimen.fundtransfer_margin), true));
        addressList.setItemAnimator(new DefaultItemAnimator());
        addressList.setAdapter(adapter);

        // adjust the layout to where the address book was opened from
        loadAddressList(SessionStore.SessionData.get("addType"));
        String from = SessionStore.SessionData.get("from");

        // Only the pickup mode changes the layout; delivery mode and any other value keep the full
        // form with name, email and contact visible.
        switch (from) {
            case "jalbezo_pickupaddress":
                // set jalbezo pickup title
                titleText.setText(getResources().getString(R.string.txt_parcel_pay_pickup_title));
                // hide unwanted layout for pickup address
                nameLabel.setVisibility(View.GONE);
                nameEdit.setVisibility(View.GONE);
                emailLabel.setVisibility(View.GONE);
                emailEdit.setVisibility(View.GONE);
                contactLabel.setVisibility(View.GONE);
                contactEdit.setVisibility(View.GONE);
                break;
        }

        // address list onclick
        addressList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), addressList, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // selecting address at the clicked position
                selectAddressPosition(position);
                // fill the form from the tapped address now, before it is stored below
                AddressItem item = addressItems.get(position);
                nameEdit.setText(item.getName());
                emailEdit.setText(item.getEmail());
                contactEdit.setText(item.getContact());
                address1Edit.setText(item.getAddress1());
                address2Edit.setText(item.getAddress2());
                cityEdit.setText(item.getCity());
                postcodeEdit.setText(item.getPostcode());
                stateEdit.setText(item.getState());
                // save selected data to session
                String from = SessionStore.SessionData.get("from");
                // The form is read back rather than the item, so the stored values always match
                // what the form shows; a value of "from" other than the two listed stores nothing.
                switch (from) {
                    case "jalbezo_adddeliveryaddress":
                        // Only the postcode is trimmed; the other values are stored exactly as
                        // they appear in the form.
                        SessionStore.SessionData.put("buyer_postcode", postcodeEdit.getText().toString().trim());
                        SessionStore.SessionData.put("buyer_email", emailEdit.getText().toString());
                        SessionStore.SessionData.put("buyer_contact", contactEdit.getText().toString());
                        SessionStore.SessionData.put("buyer_name", nameEdit.getText().toString());
                        SessionStore.SessionData.put("buyer_address", address1Edit.getText().toString());
                        SessionStore.SessionData.put("buyer_address2", address2Edit.getText().toString());
                        SessionStore.SessionData.put("buyer_city", cityEdit.getText().toString());
                        SessionStore.SessionData.put("buyer_state", stateEdit.getText().toString());

                        break;
                    case "jalbezo_pickupaddress":
                        // Pickup mode mixes prefixes: postcode and address1 go to seller_ keys,
                        // while address2, city and state go to pickup_ keys, and name, email and
                        // contact are not stored.
                        SessionStore.SessionData.put("seller_postcode", postcodeEdit.getText().toString().trim());
                        SessionStore.SessionData.put("seller_address", address1Edit.getText().toString());
                        SessionStore.SessionData.put("pickup_address2", address2Edit.getText().toString());
                        SessionStore.SessionData.put("pickup_city", cityEdit.getText().toString());
                        SessionStore.SessionData.put("pickup_state", stateEdit.getText().toString());

                        break;
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        setupStatePicker();
    }

    /**
     * One listener serves the picker, the state field, Done, Clear and both save buttons,
     * dispatching on the clicked view's id.
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_clear:
                    clearForm();
                    break;
                case R.id.btn_done:
                    // The picker's value is committed into stateEdit only here, and only while
                    // stateEdit is focusable; its range is 0 to stateNames.length - 1, so the
                    // index stays inside the array, e.g. value 2 shows stateNames[2].
                    if (stateEdit.isFocusable()) {
                        statePicker.setVisibility(View.GONE);
                        doneButton.setVisibility(View.GONE);
                        doneFrame.setVisibility(View.GONE);
                        if (stateNames != null) {
                            stateEdit.setText(stateNames[statePicker.getValue()]);
                        }
                    }
                    break;
                // Both save paths validate first; a failed validateForm has already set error
                // messages on the fields, so nothing is sent to the server.
                case R.id.btn_save_add:
                    if (validateForm()) {
                        saveNewAddress();
                    }
                    break;
                case R.id.btn_save:
                    if (validateForm()) {
                        editAddress();
                    }
                    break;
                // Tapping the state field while it already has focus does not fire the focus
                // listener, so the picker panel is opened here as well.
                case R.id.edt_address_book_state:
                    ((BaseActivity) getActivity()).hideKeyboard();
                    statePicker.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.VISIBLE);
                    doneFrame.setVisibility(View.VISIBLE);
                    break;
            }

        }
    };

    /**
     * Gaining focus on the state field shows the picker panel and losing focus hides it; neither
     * writes a value, which only the Done button does.
     */
    public View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if (view.getId() == R.id.edt_address_book_state) {
                if (b) {
                    //hide current focus keyboard
                    ((BaseActivity) getActivity()).hideKeyboard();
                }
                statePicker.setVisibility(b ? View.VISIBLE : View.GONE);
                doneButton.setVisibility(b ? View.VISIBLE : View.GONE);
                doneFrame.setVisibility(b ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * The picker's bounds match the array length exactly, which setDisplayedValues needs: with 14
     * names the range is 0 to 13. A stored picker_state_value such as "5" restores position 5. A
     * non-numeric value throws NumberFormatException, which the catch swallows, leaving the picker
     * at its current value.
     */
    public final void setupStatePicker() { // setting state values in picker
        try {
            stateNames = getResources().getStringArray(R.array.State);
            statePicker.setMinValue(0);
            statePicker.setMaxValue(stateNames.length - 1);
            statePicker.setDisplayedValues(stateNames);
            if (SessionStore.SessionData.get("picker_state_value") != null) {
                statePicker.setValue(Integer.valueOf(SessionStore.SessionData.get("picker_state_value")));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // clear the form and selection
    public void clearForm() {
        // All eight fields are cleared, including name, email and contact, even in pickup mode
        // where they are hidden.
        nameEdit.setText("");
        contactEdit.setText("");
        stateEdit.setText("");
        postcodeEdit.setText("");
        address2Edit.setText("");
        address1Edit.setText("");
        cityEdit.setText("");
        emailEdit.setText("");

        // reset selection
        adapter.clearSelections();

        // Puts the form back into add mode, so the next save creates a new address instead of
        // editing selectedAddressId.
        saveAddButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.GONE);
    }

    /**
     * Called after a successful delete. It empties the form and selection, nulls the generic
     * address keys, and then clears the summary key of the current mode only.
     */
    public final void clearSessionAddress() {
        clearForm();
        SessionStore.SessionData.put("add1", null);
        SessionStore.SessionData.put("add2", null);
        SessionStore.SessionData.put("city", null);
        SessionStore.SessionData.put("state", null);
        SessionStore.SessionData.put("postcode", null);
        SessionStore.SessionData.put("contact", null);
        SessionStore.SessionData.put("name", null);
        SessionStore.SessionData.put("addID", null);
        SessionStore.SessionData.put("email", null);
        String from = SessionStore.SessionData.get("from");

        // Only the summary key matching "from" is cleared; the buyer_, seller_ and pickup_ keys
        // written elsewhere are left as they are.
        switch (from) {
            case "jalbezo_adddeliveryaddress":
                SessionStore.SessionData.put("parcelpayaddress_deliveryinfo", null);
                break;
            case "jalbezo_pickupaddress":
                SessionStore.SessionData.put("parcelpayaddress_pickupinfo", null);
                break;
        }
    }

    // selecting single address position
    public final void selectAddressPosition(int position) {
        // keep only a single selection
        if (adapter.getSelectedItemCount() == 1) adapter.clearSelections();

        adapter.toggleSelection(position);
    }

    // load to address view list recyclerview
    public void loadAddressList(String addType) {
        HashMap<String, String> params = new HashMap<>();
        params.put("addType", addType);
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String response, int responseCode, String message) {
                Log.i("responseCode", responseCode + "");
                if (responseCode == 404) {
                    Snackbar.make(getRootLayout(AddressBookFragment.this), "Get Address List Failed", Snackbar.LENGTH_LONG).show();
                    addressItems.clear();
                    getAdapter(AddressBookFragment.this).notifyDataSetChanged();
                }
            }

            @Override
            public void onMessage(String message, String apiTag) {
                try {
                    // The tag check keeps this callback from acting on a response meant for
                    // another request; notifyDataSetChanged still runs afterwards whether or not
                    // the tag matched.
                    if (apiTag.equalsIgnoreCase("JalbeZoAddressList")) {
                        if (message.length() > 0) {
                            JSONArray addressArray = new JSONArray(message);
                            addressItems.clear();
                            for (int i = 0; i < addressArray.length(); i++) {
                                // optString returns an empty string for a missing key, so an
                                // incomplete object still produces an item. The values are passed
                                // in the constructor's order, where postcode comes before state.
                                addressItems.add(new AddressItem(addressArray.getJSONObject(i).optString("add_id"),
                                        addressArray.getJSONObject(i).optString("name"),
                                        addressArray.getJSONObject(i).optString("email"),
                                        addressArray.getJSONObject(i).optString("contact"),
                                        addressArray.getJSONObject(i).optString("add1"),
                                        addressArray.getJSONObject(i).optString("add2"),
                                        addressArray.getJSONObject(i).optString("city"),
                                        addressArray.getJSONObject(i).optString("postcode"),
                                        addressArray.getJSONObject(i).optString("state")));
                            }
                        } else {
                            addressItems.clear();
                        }
                    }
                    getAdapter(AddressBookFragment.this).notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_address_list), "JalbeZoAddressList", Request.Priority.HIGH);
    }

    // edit address
    public final void editAddress() {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("add1", address1Edit.getText().toString());
        params.put("add2", address2Edit.getText().toString());
        params.put("city", cityEdit.getText().toString());
        params.put("state", stateEdit.getText().toString());
        params.put("postcode", postcodeEdit.getText().toString());
        params.put("contact", contactEdit.getText().toString());
        params.put("name", nameEdit.getText().toString());
        params.put("addID", selectedAddressId);
        params.put("email", emailEdit.getText().toString());
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String response, int responseCode, String message) {
                hideLoading();
                Log.i("responseCode", responseCode + "");
                if (responseCode == 404) {
                    Snackbar.make(getRootLayout(AddressBookFragment.this), "Edit Address Failed", Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onMessage(String message, String apiTag) {
                hideLoading();
                try {
                    if (apiTag.equalsIgnoreCase("EditJalbeZoAddress")) {
                        if (message.length() > 0) {
                            JSONObject resultObject = new JSONObject(message);
                            if (resultObject.optString("status").equalsIgnoreCase("00")) {
                                // Only the positive button reloads the list, so the edited values
                                // appear in the list after the user confirms the dialog.
                                showMessageDialog("Do you want to select this address?", "Address Edited Successfully.", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                loadAddressList(SessionStore.SessionData.get("addType"));
                                                break;
                                        }
                                    }
                                });
                                getAdapter(AddressBookFragment.this).notifyDataSetChanged();
                            }
                        }
                    }
                } catch (Exception ex) {
                    hideLoading();
                    ex.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_edit_address), "EditJalbeZoAddress", Request.Priority.HIGH);
    }

    // new address
    public void saveNewAddress() {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("add1", address1Edit.getText().toString());
        params.put("add2", address2Edit.getText().toString());
        params.put("city", cityEdit.getText().toString());
        params.put("state", stateEdit.getText().toString());
        params.put("postcode", postcodeEdit.getText().toString());
        params.put("contact", contactEdit.getText().toString());
        params.put("name", nameEdit.getText().toString());
        params.put("addType", SessionStore.SessionData.get("addType"));
        params.put("email", emailEdit.getText().toString());
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String response, int responseCode, String message) {
                hideLoading();
                Log.i("responseCode", responseCode + "");
                if (responseCode == 404) {
                    Toast.makeText(getActivity(), "Add address failed.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onMessage(String message, String apiTag) {
                hideLoading();
                try {
                    if (apiTag.equalsIgnoreCase("AddJalbeZoDeliveryAddress")) {
                        if (message.length() > 0) {
                            JSONObject resultObject = new JSONObject(message);
                            if (resultObject.optString("status").equalsIgnoreCase("00")) {
                                String from = SessionStore.SessionData.get("from");

                                // Both known modes share one branch and show the same dialog; any
                                // other "from" value saves the address without showing a dialog or
                                // reloading the list.
                                switch (from) {
                                    case "jalbezo_adddeliveryaddress":
                                    case "jalbezo_pickupaddress":
                                        showMessageDialog("Do you want to select this address?", "Address Added Successfully.", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        loadAddressList(SessionStore.SessionData.get("addType"));
                                                        break;
                                                }
                                            }
                                        });
                                        break;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    hideLoading();
                    ex.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_new_address), "AddJalbeZoDeliveryAddress", Request.Priority.HIGH);
    }

    // delete address
    public void deleteAddress(final String addID) {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("addID", addID);
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String response, int responseCode, String message) {
                hideLoading();
                Log.i("responseCode", responseCode + "");
                if (responseCode == 404) {
                    Snackbar.make(getRootLayout(AddressBookFragment.this), "No Address Available", Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onMessage(String message, String apiTag) {
                hideLoading();
                try {
                    if (apiTag.equalsIgnoreCase("DeleteJalbeZoAddress")) {
                        if (message.length() > 0) {
                            JSONObject resultObject = new JSONObject(message);
                            if (resultObject.optString("status").equalsIgnoreCase("00")) {
                                showMessageDialog("Address Deleted Successfully.", "", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                loadAddressList(SessionStore.SessionData.get("addType"));
                                                break;
                                        }
                                    }
                                });
                                // Runs right after the dialog is shown, without waiting for the
                                // user, so the form, the selection and the session address keys
                                // are emptied at once.
                                clearSessionAddress();
                            }
                        }
                    }
                    getAdapter(AddressBookFragment.this).notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_delete_address), "DeleteJalbeZoAddress", Request.Priority.HIGH);
    }

    //==============================validation============================================

    public final boolean validateForm() {
        // flag records any failure but does not stop the checks, so every bad field shows its
        // error at the same time; the method returns true only when no check failed.
        boolean flag = false;
        // check field validation
        if (SessionStore.SessionData.get("from").equalsIgnoreCase("jalbezo_adddeliveryaddress")) { // validation for buyer's side
            // Name, email and contact are required only in delivery mode, because pickup mode
            // hides those fields.
            if (nameEdit.getText().toString().trim().isEmpty()) {
                nameEdit.setError(getString(R.string.error_enter_name));
                flag = true;
            }
            if (emailEdit.getText().toString().trim().isEmpty()) {
                emailEdit.setError(getString(R.string.error_enter_email));
                flag = true;
            }
            //check for valid email
            if (!matchesPattern(emailEdit, "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
                emailEdit.setError(getString(R.string.error_invalid_email));
                flag = true;
            }
            if (contactEdit.getText().toString().trim().isEmpty()) {
                contactEdit.setError(getString(R.string.error_enter_mobile_no));
                flag = true;
            }
            // Only the trimmed length is checked, not the characters; a 9-character contact fails,
            // and an empty one gets this message in place of the required-field error set just
            // above.
            if (contactEdit.getText().toString().trim().length() < 10) {
                contactEdit.setError(getString(R.string.error_invalid_mobile_no));
                flag = true;
            }
        }
        if (address1Edit.getText().toString().trim().isEmpty()) {
            address1Edit.setError(getString(R.string.error_enter_address_1));
            flag = true;
        }
        if (cityEdit.getText().toString().trim().isEmpty()) {
            cityEdit.setError(getString(R.string.error_enter_address_city));
            flag = true;
        }
        if (postcodeEdit.getText().toString().trim().isEmpty()) {
            postcodeEdit.setError(getString(R.string.error_enter_post_code));
            flag = true;
        }
        // At least 5 characters after trimming, e.g. "1234" fails; as with contact, this message
        // replaces the empty-field error when the postcode is empty.
        if (postcodeEdit.getText().toString().trim().length() < 5) {
            postcodeEdit.setError(getString(R.string.error_invalid_post_code));
            flag = true;
        }
        if (stateEdit.getText().toString().trim().isEmpty()) {
            stateEdit.setError(getString(R.string.error_select_state));
            flag = true;
        }

        return !flag;
    }

    /**
     * Shows items using the selection state provided by SelectableAdapter. Binding a selected row
     * is what fills the fragment's form and switches it into edit mode.
     */
    public class AddressAdapter extends SelectableAdapter<AddressAdapter.AddressViewHolder> {
        public List<AddressItem> items;

        /**
         * The mode is read once per holder; in pickup mode the name and contact lines are hidden
         * for as long as this holder is reused.
         */
        public class AddressViewHolder extends RecyclerView.ViewHolder {
            public MaterialCardView cardView;
            public ConstraintLayout itemLayout;
            public TextView nameText, contactText, addressText;
            public ImageButton selectButton;

            public AddressViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.mcv_layout);
                nameText = itemView.findViewById(R.id.tv_parcelpayaddress_name);
                contactText = itemView.findViewById(R.id.tv_parcelpayaddress_mobileno);
                addressText = itemView.findViewById(R.id.tv_jalbezo_address_info);
                itemLayout = itemView.findViewById(R.id.jalbezo_add_delete_layout);
                selectButton = itemView.findViewById(R.id.btn_select_address);
                String from = SessionStore.SessionData.get("from");

                switch (from) {
                    case "jalbezo_pickupaddress":
                        nameText.setVisibility(View.GONE);
                        contactText.setVisibility(View.GONE);
                        break;
                }
            }

        }

        @Override
        public AddressAdapter.AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_address_book_list, parent, false);
            return new AddressViewHolder(v);
        }

        @Override
        public void onBindViewHolder(AddressAdapter.AddressViewHolder holder, final int position) {
            ImageButton selectButton = holder.itemView.findViewById(R.id.btn_select_address);
            ImageButton delButton = holder.itemView.findViewById(R.id.btn_delete_address);
            final AddressItem item = items.get(position);
            holder.nameText.setText(item.getName());
            holder.contactText.setText(item.getContactDetails());
            holder.addressText.setText(item.getFullAddress());

            // A selected row also pushes its data into the form and shows saveButton; this repeats
            // the form fill done in the item-click handler, because binding can run again after
            // that handler.
            if (isSelected(position)) {
                // remember which address the form is editing
                setSelectedAddressId(AddressBookFragment.this, item.getAddId());
                // The unselected branch resets the stroke and select button because holders are
                // recycled and may still show the highlight of a row that was selected earlier.
                holder.cardView.setStrokeWidth(2);
                holder.cardView.setStrokeColor(AddressBookFragment.this.getResources().getColor(R.color.colorPrimary));
                getSaveAddButton(AddressBookFragment.this).setVisibility(View.GONE);
                getSaveButton(AddressBookFragment.this).setVisibility(View.VISIBLE);
                holder.selectButton.setVisibility(View.VISIBLE);
                getNameEdit(AddressBookFragment.this).setText(item.getName());
                getEmailEdit(AddressBookFragment.this).setText(item.getEmail());
                getContactEdit(AddressBookFragment.this).setText(item.getContact());
                getAddress1Edit(AddressBookFragment.this).setText(item.getAddress1());
                getAddress2Edit(AddressBookFragment.this).setText(item.getAddress2());
                getCityEdit(AddressBookFragment.this).setText(item.getCity());
                getPostcodeEdit(AddressBookFragment.this).setText(item.getPostcode());
                getStateEdit(AddressBookFragment.this).setText(item.getState());
            } else {
                holder.cardView.setStrokeWidth(0);
                holder.selectButton.setVisibility(View.GONE);
            }

            // Validates the current form, copies it into the mode's session keys, and leaves the
            // screen. The stored fields come from the form, which may hold unsaved edits, but the
            // summary key takes item.getFullAddress().
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.btn_select_address) {
                        String from = SessionStore.SessionData.get("from");
                        switch (from) {
                            case "jalbezo_adddeliveryaddress":
                                if (!validateFormOf(AddressBookFragment.this)) return;
                                // Prefers the session buyer_postcode and falls back to the item's
                                // postcode; the result is used only for logging.
                                String postcode = SessionStore.SessionData.get("buyer_postcode") == null ? item.getPostcode() : SessionStore.SessionData.get("buyer_postcode");
                                Log.i("postcode util", postcode);
                                Log.i("postcode editbox", getPostcodeEdit(AddressBookFragment.this).getText().toString().trim());
                                SessionStore.SessionData.put("buyer_postcode", getPostcodeEdit(AddressBookFragment.this).getText().toString());
                                SessionStore.SessionData.put("buyer_email", getEmailEdit(AddressBookFragment.this).getText().toString());
                                SessionStore.SessionData.put("buyer_contact", getContactEdit(AddressBookFragment.this).getText().toString());
                                SessionStore.SessionData.put("buyer_name", getNameEdit(AddressBookFragment.this).getText().toString());
                                SessionStore.SessionData.put("buyer_address", getAddress1Edit(AddressBookFragment.this).getText().toString());
                                SessionStore.SessionData.put("buyer_address2", getAddress2Edit(AddressBookFragment.this).getText().toString());
                                SessionStore.SessionData.put("buyer_city", getCityEdit(AddressBookFragment.this).getText().toString());
                                SessionStore.SessionData.put("buyer_state", getStateEdit(AddressBookFragment.this).getText().toString());
                                SessionStore.SessionData.put("parcelpayaddress_deliveryinfo", item.getFullAddress());
                                break;
                            case "jalbezo_pickupaddress":
                                if (!validateFormOf(AddressBookFragment.this)) return;
                                SessionStore.SessionData.put("seller_postcode", getPostcodeEdit(AddressBookFragment.this).getText().toString().trim());
                                SessionStore.SessionData.put("seller_address", getAddress1Edit(AddressBookFragment.this).getText().toString());
                                SessionStore.SessionData.put("pickup_address2", getAddress2Edit(AddressBookFragment.this).getText().toString());
                                SessionStore.SessionData.put("pickup_city", getCityEdit(AddressBookFragment.this).getText().toString());
                                SessionStore.SessionData.put("pickup_state", getStateEdit(AddressBookFragment.this).getText().toString());
                                SessionStore.SessionData.put("parcelpayaddress_pickupinfo", item.getFullAddress());
                                break;
                            // For any other mode nothing is stored and the screen stays open.
                            default:
                                return;
                        }
                        AddressBookFragment.this.getActivity().onBackPressed();
                    }
                }
            });

            // A new listener is made on each bind so the delete always targets the item currently
            // bound to this holder.
            delButton.setOnClickListener(new DeleteClickListener(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Keeps a reference to the list it is given, so changes made to the fragment's
         * addressItems are what this adapter shows after notifyDataSetChanged.
         */
        public AddressAdapter(List<AddressItem> items) {
            this.items = items;
        }
    }

    /**
     * Shows a confirmation dialog that cannot be dismissed by tapping outside it, so the user must
     * choose Yes or No; only Yes leads to deleteAddress.
     */
    private class DeleteClickListener implements View.OnClickListener {
        final private AddressItem item;

        DeleteClickListener(AddressItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_delete_address) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                alertDialog.setTitle("Alert !");
                alertDialog.setMessage("Are you sure want to delete this address ?");
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton("Yes", new DeleteConfirmListener(this));

                // Setting Negative "NO" Button
                alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                // Showing Alert Message
                alertDialog.create().show();
            }
        }
    }

    /**
     * Keeps the DeleteClickListener that opened the dialog so that its item's id can be read when
     * Yes is pressed.
     */
    private class DeleteConfirmListener implements DialogInterface.OnClickListener {
        final private DeleteClickListener owner;

        DeleteConfirmListener(DeleteClickListener owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            deleteAddress(owner.item.getAddId());
        }
    }

    /**
     * Holds one address exactly as parsed from the list response; every field is a string, and the
     * fields can be empty when keys are missing from the JSON.
     */
    public class AddressItem {
        public String addId, name, email, contact, add1, add2, city, state, postcode;

        /**
         * With add1 "Lot 1", add2 "Block 2", city "Town", postcode "12345" and state "North", this
         * returns "Lot 1, \nBlock 2,Town,12345,North,\n". The same string is shown on the card and
         * stored as the session summary on select.
         */
        public String getFullAddress() {
            return add1 + ", \n" + add2 + "," + city + "," + postcode + "," + state + ",\n";
        }

        /**
         * Contact and email on two lines, shown in the card's contact text view.
         */
        public String getContactDetails() {
            return contact + "\n" + email;
        }

        // constructor
        public AddressItem(String addId, String name, String email, String contact, String add1, String add2, String city, String postcode, String state) {
            this.addId = addId;
            this.name = name;
            this.email = email;
            this.contact = contact;
            this.add1 = add1;
            this.add2 = add2;
            this.city = city;
            this.postcode = postcode;
            this.state = state;
        }

        public String getState() {
            return state;
        }

        public String getAddId() {
            return addId;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getContact() {
            return contact;
        }

        public String getAddress1() {
            return add1;
        }

        public String getAddress2() {
            return add2;
        }

        public String getCity() {
            return city;
        }

        public String getPostcode() {
            return postcode;
        }
    }

    /**
     * Stores the id on the given fragment and returns that same id, so a caller can assign and use
     * it in one expression.
     */
    public static String setSelectedAddressId(AddressBookFragment fragment, String selectedAddressId) {
        fragment.selectedAddressId = selectedAddressId;
        return selectedAddressId;
    }

    /**
     * This and the following static accessors give the nested adapter and the callbacks a way to
     * reach the fragment's fields through an explicit instance.
     */
    public static Button getSaveButton(AddressBookFragment fragment) {
        return fragment.saveButton;
    }

    public static Button getSaveAddButton(AddressBookFragment fragment) {
        return fragment.saveAddButton;
    }

    public static AddressAdapter getAdapter(AddressBookFragment fragment) {
        return fragment.adapter;
    }

    public static RelativeLayout getRootLayout(AddressBookFragment fragment) {
        return fragment.rootLayout;
    }

    public static EditText getEmailEdit(AddressBookFragment fragment) {
        return fragment.emailEdit;
    }

    public static EditText getContactEdit(AddressBookFragment fragment) {
        return fragment.contactEdit;
    }

    public static EditText getAddress1Edit(AddressBookFragment fragment) {
        return fragment.address1Edit;
    }

    public static EditText getAddress2Edit(AddressBookFragment fragment) {
        return fragment.address2Edit;
    }

    public static EditText getCityEdit(AddressBookFragment fragment) {
        return fragment.cityEdit;
    }

    public static EditText getPostcodeEdit(AddressBookFragment fragment) {
        return fragment.postcodeEdit;
    }

    public static EditText getStateEdit(AddressBookFragment fragment) {
        return fragment.stateEdit;
    }

    public static EditText getNameEdit(AddressBookFragment fragment) {
        return fragment.nameEdit;
    }

    public static List getAddressItems(AddressBookFragment fragment) {
        return fragment.addressItems;
    }

    public static Button getDoneButton(AddressBookFragment fragment) {
        return fragment.doneButton;
    }

    public static FrameLayout getDoneFrame(AddressBookFragment fragment) {
        return fragment.doneFrame;
    }

    public static NumberPicker getStatePicker(AddressBookFragment fragment) {
        return fragment.statePicker;
    }

    public static String[] getStateNames(AddressBookFragment fragment) {
        return fragment.stateNames;
    }

    /**
     * Delegates to the instance method, so the single-selection rule applies here too.
     */
    public static void selectAddressPosition(AddressBookFragment fragment, int position) {
        fragment.selectAddressPosition(position);
    }

    /**
     * Called by the card's select button so the form is checked and field errors are shown before
     * anything is written to the session.
     */
    public static boolean validateFormOf(AddressBookFragment fragment) {
        return fragment.validateForm();
    }

    public static void editAddress(AddressBookFragment fragment) {
        fragment.editAddress();
    }

    /**
     * Delegates to clearSessionAddress, which also empties the form and the selection.
     */
    public static void clearSession(AddressBookFragment fragment) {
        fragment.clearSessionAddress();
    }
}
