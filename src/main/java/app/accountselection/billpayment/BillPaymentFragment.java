/*
 * Builds the bill payment screen: a horizontal strip of bill categories, a list of billers for the
 * chosen category, and form fields for bill number, contact number, account number and amount. On
 * every resume the category list is fetched, and parsing it puts a fixed "Recent" entry at
 * position 0. Binding whichever category row is selected then issues the follow-up request, either
 * for recent bills or for that category's billers. Binding the selected biller row copies its
 * codes and flags into fragment fields and reshapes the form, so prodCode, flagPhoneBill and the
 * related fields hold values only after a selected biller has been bound. The Next button checks
 * the form against those flags, writes the entries into SessionStore.data and replaces this screen
 * with AccountSelectionFragment. A TextWatcher rewrites the amount as two-decimal text built from
 * the typed digits and caps it at 10000.
 */
package app.accountselection.billpayment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.AppFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.session.SessionStore;
import app.ui.SelectableAdapter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The public fields are the shared state between the network callbacks, the two inner adapters,
 * validation and the Next handler, so their values depend on which rows have been bound most
 * recently.
 */
public class BillPaymentFragment extends AppFragment {

    /**
     * Backing list for billTypeAdapter. The adapter keeps this same list object, so the parse
     * methods clear and refill it in place rather than assigning a new list.
     */
    public List<BillProduct> billProducts = new ArrayList<>();
    /**
     * Backing list for categoryAdapter. After parseCategories, position 0 always holds the
     * synthetic Recent entry.
     */
    public List<CategoryItem> categories = new ArrayList<>();
    public EditText billTypeEdit, contactNoEdit, billNoEdit, amountEdit, accountNoEdit;
    /**
     * This line follows billProducts, so the initializer receives the already created list; Java
     * runs field initializers in order, and moving this line above billProducts would hand the
     * adapter null.
     */
    public BillTypeAdapter billTypeAdapter = new BillTypeAdapter(billProducts);
    public RecyclerView categoryRecycler, billTypeRecycler;
    /**
     * Depends on categories being initialized first, for the same reason as billTypeAdapter.
     */
    public CategoryAdapter categoryAdapter = new CategoryAdapter(categories);
    public Button nextButton;
    /**
     * Starts at 0, and refreshSelections passes it to both adapters, so the first row of each list
     * (for categories, the Recent entry) starts out selected.
     */
    public int selectedCategoryIndex = 0;
    /**
     * The first four are copied from the selected BillProduct when its row is bound; the flags are
     * compared against "0" and "1" to switch form fields and validation. selectedCategoryId is set
     * from the bound category row.
     */
    public String flagPhoneBill, flagAccountNo, prodCode, prodSubCode, providerId, selectedCategoryId;
    public TextInputLayout billNoLayout, accountNoLayout, contactNoLayout, amountLayout;
    /**
     * Raw arrays from the last successful parse of each response, kept alongside the lists built
     * from them.
     */
    public JSONArray categoriesJson, productsJson, recentProductsJson;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.fragment_bill_payment, container, false);
        bindViews(fragmentView);
        return fragmentView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so the categories, and then the selected category's products, are
        // requested again every time the screen comes back into view.
        loadCategories();
    }

    /**
     * Requests the category list with no parameters. The tag "getCategories" given to ApiRequests
     * is the value both callback methods check before acting.
     */
    public final void loadCategories() {

        HashMap<String, String> params = new HashMap<>();

        StatusCallback requestCallback = new StatusCallback() {

            @Override
            public void onStatusUpdate(String tag, int code, String result) {
                ((BaseActivity) getActivity()).dismissProgressDialog();
                Log.i("responseCode", code + "");
                if (tag.equalsIgnoreCase("getCategories")) {

                    // A 404 and every status other than 401 end the same way: the category strip
                    // is hidden and the dialog's OK button restarts HomeActivity with a cleared
                    // task.
                    if (code == 404) {
                        categoryRecycler.setVisibility(View.GONE);
                        Log.i("", "no category found");
                        showConfirmDialog("Service Temporary Unavailable", "Please try again later.", true, "OK", false,
                                "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (i == DialogInterface.BUTTON_POSITIVE) {
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                        }
                                    }
                                });
                    } else if (code == 401) {
                        // A 401 is treated as an expired session; OK sends the user to the landing
                        // screen through BaseActivity.
                        showConfirmDialog("", "Session Timeout", true, "OK", false,
                                "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (i == DialogInterface.BUTTON_POSITIVE) {
                                            ((BaseActivity) getActivity()).navigateToLanding();
                                        }
                                    }
                                });

                    } else {
                        categoryRecycler.setVisibility(View.GONE);
                        Log.i("", "no category found");
                        showConfirmDialog("Service Temporary Unavailable", "Please try again later.", true, "OK", false,
                                "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (i == DialogInterface.BUTTON_POSITIVE) {
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                        }
                                    }
                                });
                    }
                }
            }

            @Override
            public void onMessage(String result, String tag) {
                ((BaseActivity) getActivity()).dismissProgressDialog();
                try {
                    if (tag.equalsIgnoreCase("getCategories")) {
                        // An empty body is ignored and the current category list stays. Parse
                        // problems are only printed by the catch below, so the user sees nothing.
                        if (result.length() > 0) {
                            parseCategories(result);
                        }
                    }
                } catch (Exception e) {
                    ((BaseActivity) getActivity()).dismissProgressDialog();
                    e.printStackTrace();
                }
            }

        };

        // Constructing ApiRequests issues the call, and the result comes back through
        // requestCallback; the string resource supplies the endpoint.
        new ApiRequests(requestCallback, params, getResources().getString(R.string.api_bill_categories), "getCategories",
                Request.Priority.NORMAL, 1);

    }

    /**
     * Must run before any adapter binds a row, because both adapters' bind code writes straight
     * into the edit texts and layouts looked up here.
     */
    public final void bindViews(View v) {

        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.txt_pay_bills));

        billTypeEdit = v.findViewById(R.id.edt_billpayment_typeofBill);
        amountEdit = v.findViewById(R.id.edt_bill_amt);
        billNoEdit = v.findViewById(R.id.edt_bill_no);
        contactNoEdit = v.findViewById(R.id.edt_bill_contact_no);
        accountNoEdit = v.findViewById(R.id.edt_bill_account_no);

        categoryRecycler = v.findViewById(R.id.categoryRecyclerView);
        // The cache size is read from billProducts at this moment, which is empty on first
        // creation; it does not follow later list sizes.
        categoryRecycler.setItemViewCacheSize(billProducts.size());
        categoryRecycler.setScrollbarFadingEnabled(true);
        categoryRecycler.setAdapter(categoryAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        billTypeRecycler = v.findViewById(R.id.billTypeRecyclerView);
        billTypeRecycler.setLayoutManager(layoutManager);
        // Fixed size tells RecyclerView that adapter changes never change its own dimensions, so
        // it can skip relaying itself out when the biller list is refilled.
        billTypeRecycler.setHasFixedSize(true);
        billTypeRecycler.setItemViewCacheSize(billProducts.size());
        billTypeRecycler.setScrollbarFadingEnabled(true);
        billTypeRecycler.setAdapter(billTypeAdapter);

        billNoLayout = v.findViewById(R.id.edt_bill_no_layout);
        accountNoLayout = v.findViewById(R.id.edt_bill_account_no_layout);
        contactNoLayout = v.findViewById(R.id.edt_bill_contact_no_layout);
        amountLayout = v.findViewById(R.id.edt_bill_amt_layout);

        amountEdit.addTextChangedListener(amountWatcher);
        // billTypeEdit is display only: TYPE_NULL and the disabled state keep the keyboard away,
        // the biller adapter fills it with the selected description, and validateInput treats a
        // non-empty value as proof that a biller is chosen.
        billTypeEdit.setInputType(InputType.TYPE_NULL);
        billTypeEdit.setEnabled(false);

        nextButton = v.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(nextClickListener);

        // A tap on a category moves the selection there and preselects position 0 of whatever
        // biller list that category loads. The RecyclerView passed to the constructor is consulted
        // only on long presses, and the long-press handlers here are empty.
        categoryRecycler.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), billTypeRecycler, new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                selectCategory(position);
                selectBillType(0);
            }

            @Override
            public void onItemLongClick(View v, int position) {
            }
        }));

        // A tap on a biller moves the single selection to it; the following rebind of that row
        // copies its details into the form.
        billTypeRecycler.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), billTypeRecycler, new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                selectBillType(position);
            }

            @Override
            public void onItemLongClick(View v, int position) {
            }
        }));

        // On first creation both lists are still empty, so this only marks position 0 as selected
        // in each adapter by position; the rows are highlighted and acted on once data arrives and
        // they are bound.
        refreshSelections();

    }

    /**
     * Rebuilds billProducts with one catalogue entry per array element. optString yields "" for a
     * missing key, and the adapter treats an empty flag the same as any value other than "0".
     */
    public final void parseBillProducts(String result) {

        try {
            // If the body is not a JSON array, the constructor throws before clear(), so the
            // previous list stays on screen.
            productsJson = new JSONArray(result);
            billProducts.clear();
            int length = productsJson.length();
            for (int i = 0; i < length; i++) {
                // Each catalogue entry gets the generic ic_ownacc resource; the adapter overrides
                // it with a specific drawable for the provider and sub-code pairs it recognizes.
                billProducts.add(new BillProduct(productsJson.getJSONObject(i).optString("prod_desc"),
                        R.drawable.ic_ownacc,
                        productsJson.getJSONObject(i).optString("prod_code"),
                        productsJson.getJSONObject(i).optString("prod_sub_code"),
                        productsJson.getJSONObject(i).optString("provider_id"),
                        productsJson.getJSONObject(i).optString("flag_phoneBill"),
                        productsJson.getJSONObject(i).optString("flag_accountNo")));
            }
            // Rebinds every row. The selected position survives the reload, so its bind fills the
            // form from whichever product now sits there; a category tap followed by
            // selectBillType(0) therefore fills the form from the new list's first biller.
            billTypeAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds categories from an array of objects with cat_id and category.
     */
    public final void parseCategories(String result) {

        try {
            categoriesJson = new JSONArray(result);
            categories.clear();

            // The Recent entry with id "0" always takes position 0, which the category adapter
            // maps to the history icon and fetchRecentBillsRequest. Server categories therefore
            // start at position 1.
            categories.add(new CategoryItem("0", "Recent"));

            int length = categoriesJson.length();
            for (int i = 0; i < length; i++) {
                // optJSONObject returns null for an element that is not an object; the resulting
                // NullPointerException is not a JSONException, so it reaches the catch in
                // onMessage instead.
                categories.add(new CategoryItem(categoriesJson.optJSONObject(i).optString("cat_id"), categoriesJson.optJSONObject(i).optString("category")));
            }
            categoryAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds billProducts from the recent-bills response. Each element nests the biller fields
     * under product_info and carries the numbers entered before: mobile_no becomes the saved bill
     * number and info2 the saved account number.
     */
    public final void parseRecentProducts(String result) {
        try {
            recentProductsJson = new JSONArray(result);
            billProducts.clear();
            int length = recentProductsJson.length();
            for (int i = 0; i < length; i++) {
                // The final true marks these as history entries, which the adapter titles with the
                // saved number and uses to pre-fill the form. iconRes stays 0, so these rows fall
                // back to ic_ownacc unless the provider and sub-code match a specific drawable.
                billProducts.add(new BillProduct(recentProductsJson.optJSONObject(i).optJSONObject("product_info").optString("prod_desc"),
                        recentProductsJson.optJSONObject(i).optJSONObject("product_info").optString("prod_code"),
                        recentProductsJson.optJSONObject(i).optJSONObject("product_info").optString("prod_sub_code"),
                        recentProductsJson.optJSONObject(i).optJSONObject("product_info").optString("provider_id"),
                        recentProductsJson.optJSONObject(i).optJSONObject("product_info").optString("flag_phoneBill"),
                        recentProductsJson.optJSONObject(i).optJSONObject("product_info").optString("flag_accountNo"),
                        recentProductsJson.optJSONObject(i).optString("info1"),
                        recentProductsJson.optJSONObject(i).optString("mobile_no"),
                        recentProductsJson.optJSONObject(i).optString("info2"),
                        true));
            }
            billTypeAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the same index to both adapters, selecting the biller before the category.
     */
    public final void refreshSelections() {
        selectBillType(selectedCategoryIndex);
        selectCategory(selectedCategoryIndex);
    }

    /**
     * Keeps one category selected. If one is already selected it is cleared first, then the given
     * position is toggled on. Example: with {2} selected, selecting 4 clears to {} and then
     * toggles to {4}; selecting 4 again also ends at {4}, not empty.
     */
    public final void selectCategory(int position) {
        if (categoryAdapter.getSelectedItemCount() == 1) {
            categoryAdapter.clearSelections();
        }

        // select category at position
        categoryAdapter.toggleSelection(position);
    }

    /**
     * Same single-selection rule as selectCategory, applied to the biller list.
     */
    public final void selectBillType(int position) {
        if (billTypeAdapter.getSelectedItemCount() == 1) {
            billTypeAdapter.clearSelections();
        }
        billTypeAdapter.toggleSelection(position);
    }

    public final void fetchBillProducts(final String catId) {
        HashMap<String, String> params = new HashMap<>();

        // An empty catId sends no cat_id parameter at all rather than an empty one.
        if (!catId.isEmpty()) {
            params.put("cat_id", catId);
        }

        StatusCallback requestCallback = new StatusCallback() {

            @Override
            public void onStatusUpdate(String tag, int code, String result) {
                Log.i("responseCode", code + "");
                // This callback does not check the tag. A 404 and any other status both show a
                // toast and a dialog whose OK restarts HomeActivity; only the toast text differs.
                if (code == 404) {
                    showConfirmDialog("Service Temporary Unavailable", "Please try again later.", true, "OK", false,
                            "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (i == DialogInterface.BUTTON_POSITIVE) {
                                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                    }
                                }
                            });
                    Toast.makeText(getActivity(), "No product found.", Toast.LENGTH_LONG).show();


                } else {
                    Toast.makeText(getActivity(), "Can't get product list.", Toast.LENGTH_LONG).show();
                    showConfirmDialog("Service Temporary Unavailable", "Please try again later.", true, "OK", false,
                            "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (i == DialogInterface.BUTTON_POSITIVE) {
                                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                    }
                                }
                            });
                }
            }

            @Override
            public void onMessage(String result, String tag) {
                try {
                    if (tag.equalsIgnoreCase("BillPaymentTypeListAll")) {
                        // A body that is empty or exactly "[]" counts as no billers and leads to
                        // the same restart dialog as an error status.
                        if (result.length() > 0 && !result.equals("[]")) {
                            parseBillProducts(result);
                        } else {
                            showConfirmDialog("Service Temporary Unavailable", "Please try again later.", true, "OK", false,
                                    "", false, false, "", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if (i == DialogInterface.BUTTON_POSITIVE) {
                                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            }
                                        }
                                    });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

        new ApiRequests(requestCallback, params, getResources().getString(R.string.api_bill_product_list_all), "BillPaymentTypeListAll",
                Request.Priority.NORMAL, 1);

    }

    /**
     * Requests the user's recent bills with no parameters; the response, tagged
     * RecentBillPaymentTypeListAll, replaces billProducts through parseRecentProducts.
     */
    public final void fetchRecentBillsRequest() {

        HashMap<String, String> params = new HashMap<>();

        StatusCallback requestCallback = new StatusCallback() {

            @Override
            public void onStatusUpdate(String tag, int code, String result) {
                Log.i("responseCode", code + "");
                // Error handling matches fetchBillProducts, but each branch acts only when the tag
                // matches.
                if (code == 404) {
                    if (tag.equalsIgnoreCase("RecentBillPaymentTypeListAll")) {
                        showConfirmDialog("Service Temporary Unavailable", "Please try again later.", true, "OK", false,
                                "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (i == DialogInterface.BUTTON_POSITIVE) {
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                        }
                                    }
                                });
                        Toast.makeText(getActivity(), "No product found.", Toast.LENGTH_LONG).show();

                    }
                } else {
                    if (tag.equalsIgnoreCase("RecentBillPaymentTypeListAll")) {
                        Toast.makeText(getActivity(), "Can't get product list.", Toast.LENGTH_LONG).show();
                        showConfirmDialog("Service Temporary Unavailable", "Please try again later.", true, "OK", false,
                                "", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (i == DialogInterface.BUTTON_POSITIVE) {
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                        }
                                    }
                                });
                    }
                }
            }

            @Override
            public void onMessage(String result, String tag) {
                try {
                    if (tag.equalsIgnoreCase("RecentBillPaymentTypeListAll")) {
                        if (result.length() > 0 && !result.equals("[]")) {
                            parseRecentProducts(result);
                        } else {
                            // With no history, the screen falls back to the first server category
                            // at position 1. The old bill type text and biller list are cleared so
                            // nothing from Recent stays selectable, and once position 1 is bound
                            // as selected, its bind overwrites the emptied selectedCategoryId and
                            // fetches that category's billers.
                            selectCategory(1);
                            selectedCategoryId = "";
                            billTypeEdit.setText("");
                            billProducts.clear();
                            billTypeAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

        new ApiRequests(requestCallback, params, getResources().getString(R.string.api_recent_bill_payment), "RecentBillPaymentTypeListAll",
                Request.Priority.NORMAL, 1);

    }

    /**
     * Runs every check, marks each failing field with setError and returns true only when none
     * failed. Any exception returns false straight away, and the checks after the throwing line
     * are skipped.
     */
    public final boolean validateInput() {

        boolean isError = false;

        try {
            String amount = amountEdit.getText().toString().trim();


            if (billTypeEdit.getText().toString().trim().isEmpty()) {
                billTypeEdit.setError("Please Select Bill Type. ");
                isError = true;
            } else {
                billTypeEdit.setError(null);
            }

            //Check the amount type
            if (amount.isEmpty()) {
                amountEdit.setError("Please Enter Bill Amount. ");
                isError = true;
            } else if (amount.substring(amount.length() - 1).equals("0") || amount.substring(amount.length() - 1).equals("5")) {
                amountEdit.setError(null);
            } else {
                amountEdit.setError("The ending of amount must be 0/5. ");
                isError = true;
            }

            // Parses the text again: an empty field throws NumberFormatException here, so the
            // catch returns false and the bill, contact and account checks are never reached.
            // Example: "0.50" passes the 0/5 rule but is below 1 and fails.
            if (Double.parseDouble(amountEdit.getText().toString().trim()) < 1) {
                amountEdit.setError("Payment is below minimum amount. The minimum payment amount is RM 1.00. ");
                isError = true;
            } else {
                amountLayout.setError(null);
            }

            if (billNoEdit.getText().toString().trim().isEmpty()) {
                billNoEdit.setError("Please Enter Bill No. ");
                isError = true;
            }

            // flagPhoneBill is null until a selected biller row has been bound; in that case this
            // call throws and the method returns false. A "1" means the bill number field holds a
            // phone number (the adapter relabels it), which must be digits only; matchesPattern is
            // inherited from AppFragment.
            if (flagPhoneBill.equalsIgnoreCase("1")) {
                if (!matchesPattern(billNoEdit,"^[0-9]+$")) {
                    billNoEdit.setError("Invalid Phone Number.");
                    isError = true;
                } else {
                    billNoEdit.setError(null);
                }
            }

            // For billers flagged "0", the contact number is required, must be digits only and
            // must be at least 10 characters long. Example: "0123456789" passes, while "012345678"
            // fails on length. Each of these three checks sets its own error.
            if (contactNoEdit.getText().toString().trim().isEmpty() && flagPhoneBill.equalsIgnoreCase("0")) {
                contactNoEdit.setError("Please Enter Contact Number. ");
                isError = true;
            }


            if (!contactNoEdit.getText().toString().trim().isEmpty() && flagPhoneBill.equalsIgnoreCase("0")) {
                if (!matchesPattern(contactNoEdit,"^[0-9]+$")) {
                    contactNoEdit.setError("Invalid Contact Number");
                    isError = true;
                } else {
                    contactNoEdit.setError(null);
                }
            }

            // The else-if clears the contact error only for billers not flagged "0", where the
            // field is hidden. For "0" billers, a valid number keeps the null error set by the
            // digit check above.
            if (contactNoEdit.getText().toString().trim().length() < 10 && flagPhoneBill.equalsIgnoreCase("0")) {
                contactNoEdit.setError("Invalid Contact Number");
                isError = true;
            } else if (!flagPhoneBill.equalsIgnoreCase("0")) {
                contactNoEdit.setError(null);
            }

            // The account number is required only when flagAccountNo is "1"; any other flag value
            // clears its error.
            if (accountNoEdit.getText().toString().trim().isEmpty() && flagAccountNo.equalsIgnoreCase("1")) {
                accountNoEdit.setError("Please Enter Account Number");
                isError = true;
            } else {
                accountNoEdit.setError(null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return !isError;
    }

    /**
     * Acts only on btn_next. Once validation passes, it hides the keyboard, stores the form in
     * SessionStore.data for the next screen and swaps in AccountSelectionFragment.
     */
    public View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_next:
                    if (validateInput()) {
                        ((BaseActivity) getActivity()).hideKeyboard();
                        // prodCode, prodSubCode and providerId come from the last bind of the
                        // selected biller, not from any text field; the other values are trimmed
                        // field text or fixed strings.
                        SessionStore.data.put("from", "billpayment");
                        SessionStore.data.put("bill_type", (billTypeEdit.getText().toString().trim()));
                        SessionStore.data.put("bill_no", (billNoEdit.getText().toString().trim()));
                        SessionStore.data.put("prod_code", prodCode);
                        SessionStore.data.put("prod_sub_code", prodSubCode);
                        SessionStore.data.put("entry_point", "1");
                        // Written under "Amount" with a capital A, unlike the lower-case keys
                        // around it, and in the two-decimal form the amount watcher produces.
                        SessionStore.data.put("Amount", amountEdit.getText().toString().trim());
                        SessionStore.data.put("contact_no", (contactNoEdit.getText().toString().trim()));
                        SessionStore.data.put("provider_id", providerId);
                        SessionStore.data.put("bill_acc_no", (accountNoEdit.getText().toString().trim()));


                        replaceFragment(new AccountSelectionFragment(), true);
                    }
                    break;
            }
        }

    };

    /**
     * Reformats the amount on each edit and limits its value. onTextChanged rewrites the text, and
     * afterTextChanged enforces the 10000 cap.
     */
    public TextWatcher amountWatcher = new TextWatcher() {
        // Holds the last text this watcher wrote; both callbacks compare against it so they ignore
        // the change they caused themselves.
        public String lastText = "";

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (!charSequence.toString().equals(lastText)) {
                // The watcher detaches itself around setText so its own rewrite does not re-enter
                // onTextChanged, and it reattaches at the end on both paths.
                amountEdit.removeTextChangedListener(this);
                // Separators are removed and every digit is read as hundredths. Example: typing 5
                // after "12.34" gives "12.345" → "12345" → 123.45 → "123.45"; deleting the last
                // digit of "123.45" gives "123.4" → "1234" → "12.34".
                String cleanString = charSequence.toString().replaceAll("[,.]", "");
                // Only up to 7 digits are reformatted, so the largest value written here is
                // 99999.99. Longer input is left as typed, with the cursor moved to the end.
                if (cleanString.length() < 8) {
                    // Locale.US symbols fix "." as the decimal separator on any device locale, so
                    // the text stays parseable by Double.parseDouble in afterTextChanged and
                    // validateInput. The pattern has no grouping separator.
                    NumberFormat formatter = new DecimalFormat("####0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    double parsed;
                    try {

                        parsed = Double.parseDouble(cleanString) / (long) Math.pow(10, 2);

                    } catch (Exception e) {
                        // Digits that cannot be parsed, including an empty string after everything
                        // is deleted, format as "0.00", so a cleared field shows "0.00" rather
                        // than staying empty.
                        parsed = 0.00;
                    }
                    lastText = formatter.format(parsed);
                    amountEdit.setText(lastText);
                    // Moving the cursor to the end keeps the next typed digit landing in the last
                    // position that the hundredths rule expects.
                    amountEdit.setSelection(lastText.length());
                } else {
                    amountEdit.setSelection(amountEdit.getText().toString().length());
                }
                amountEdit.addTextChangedListener(this);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Skips text equal to lastText or empty. Anything above 10000 shows a dialog and is
            // reset to "10000.00"; since the watcher is attached again, that text passes through
            // onTextChanged as "1000000" / 100 and comes out unchanged.
            if (!editable.toString().equals(lastText) && !editable.toString().isEmpty()) {
                double checkAmountRange = Double.parseDouble(editable.toString());
                if (checkAmountRange > 10000) {
                    showInfoDialog("", "Amount cannot be more than 10,000.");
                    amountEdit.setText("10000.00");
                }
                amountEdit.setError(null);
            }
        }

    };

    /**
     * One entry in the category strip: a server cat_id and name, or id "0" with "Recent" for the
     * history entry. The adapter chooses both the icon and the request from the id.
     */
    public class CategoryItem {
        public String categoryId, categoryName;

        public CategoryItem(String itemId, String categoryName) {
            this.categoryId = itemId;
            this.categoryName = categoryName;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public String getCategoryId() {
            return categoryId;
        }

    }

    /**
     * Turns taps on RecyclerView rows into ItemClickListener calls without consuming any touch.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        public GestureDetector gestureDetector;
        public ItemClickListener itemListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener listener) {
            this.itemListener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true here makes gestureDetector.onTouchEvent report true on the
                    // finger-up of a single tap, which is the only point that fires onItemClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses look up the row in the RecyclerView given to the constructor,
                    // which can differ from the one delivering the events.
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
            // The detector receives only events that land on a row. The row's position comes from
            // getChildPosition on the RecyclerView that delivered the event.
            if (child != null && itemListener != null && gestureDetector.onTouchEvent(e)) {
                itemListener.onItemClick(child, view.getChildPosition(child));
            }
            // Always returning false means nothing is intercepted, so scrolling and the rows' own
            // touch handling carry on unchanged.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Callbacks fired by RecyclerTouchListener with the touched row view and its position.
     */
    public interface ItemClickListener {
        void onItemClick(View v, final int position);

        void onItemLongClick(View v, int position);
    }

    /**
     * One biller entry. Catalogue entries use the first constructor and history entries the
     * second, and the adapter reads selected to decide whether to show and pre-fill the saved
     * numbers.
     */
    public class BillProduct {

        public String description;
        /**
         * Zero for history entries, in which case the adapter's default branch falls back to
         * ic_ownacc.
         */
        public int iconRes;
        public String prodCode;
        public String prodSubCode;
        public String providerId;
        public String flagPhoneBill;
        /**
         * Saved bill number of a history entry, read from mobile_no; left null by the catalogue
         * constructor.
         */
        public String mobileNo;
        /**
         * Saved account number of a history entry; left null by the catalogue constructor.
         */
        public String info2;
        /**
         * True only for entries built from recent history. It is separate from the adapter's
         * position-based selection state.
         */
        public boolean selected;
        public String flagAccountNo;


        public BillProduct(String description,
                    int iconRes,
                    String prodCode,
                    String prodSubCode,
                    String providerId,
                    String flagPhoneBill,
                    String flagAccountNo) {
            this.description = description;
            this.iconRes = iconRes;
            this.prodCode = prodCode;
            this.prodSubCode = prodSubCode;
            this.providerId = providerId;
            this.flagPhoneBill = flagPhoneBill;
            this.flagAccountNo = flagAccountNo;
        }

        public BillProduct(String description,
                    String prodCode,
                    String prodSubCode,
                    String providerId,
                    String flagPhoneBill,
                    String flagAccountNo,
                    String info1,
                    String mobileNo,
                    String info2, boolean selected) {
            this.description = description;
            this.prodCode = prodCode;
            this.prodSubCode = prodSubCode;
            this.providerId = providerId;
            this.flagPhoneBill = flagPhoneBill;
            this.flagAccountNo = flagAccountNo;
            this.mobileNo = mobileNo;
            this.selected = selected;
            this.info2 = info2;
        }

        public String getInfo2() {
            return info2;
        }

        public String getMobileNo() {
            return mobileNo;
        }

        public String getFlagAccountNo() {
            return flagAccountNo;
        }

        public String getFlagPhoneBill() {
            return flagPhoneBill;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getDescription() {
            return description;
        }

        public String getProdCode() {
            return prodCode;
        }

        public String getProviderId() {
            return providerId;
        }

        public String getProdSubCode() {
            return prodSubCode;
        }

    }

    /**
     * The bind method here also acts as the selection handler: the selected row's bind writes the
     * fragment's biller fields and reshapes the form, and every rebind of that row applies it
     * again.
     */
    public class BillTypeAdapter extends SelectableAdapter<BillTypeAdapter.BillTypeViewHolder> {
        public List<BillProduct> items;

        public BillTypeAdapter(List<BillProduct> items) {
            this.items = items;
        }


        @Override
        public void onBindViewHolder(final BillTypeViewHolder holder, final int position) {
            final BillProduct item = items.get(position);
            // History entries are titled with their saved number, catalogue entries with the
            // biller description.
            if (item.selected) {
                holder.titleView.setText(item.getMobileNo());
            } else {
                holder.titleView.setText(item.getDescription());
            }

            // unknown sub codes of known providers leave the icon unchanged
            switch (item.getProviderId()) {
                case "3":
                    switch (item.getProdSubCode()) {
                        case "777701032":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.astro));
                            break;
                        case "777701098":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.tm));
                            break;
                        case "777701212":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.saj));
                            break;
                        case "777701023":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.syabas));
                            break;
                        case "777701199":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.u_mobile_resize));
                            break;
                        case "777701274":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.paip));
                            break;
                        case "777701281":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.samb));
                            break;
                        case "777701504":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.redone));
                            break;
                    }
                    break;
                case "4":
                    switch (item.getProdSubCode()) {
                        case "SYB":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.syabas));
                            break;

                        case "NJE":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.njoi));
                            break;

                        case "DIGMPB":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.digi));
                            break;

                        case "CPB":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.celcom_2));
                            break;

                        case "SESB":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.sabah_electric_sdn_bhd));
                            break;

                        case "SESCO":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.sesco));
                            break;

                        case "UMPB":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.u_mobile_resize));
                            break;

                        case "REDPP":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.redone));
                            break;

                        case "SAINS":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.syarikat_air_negeri_sembilan));
                            break;

                        case "SADA":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.syarikat_air_darul_aman));
                            break;

                        case "AKSB":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.air_kelantan_sdn_bhd));
                            break;

                        case "MPKB":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.majlis_perbandaran_kota_bharu));
                            break;

                        case "TNB":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.tenaga_nasional));
                            break;

                        case "TMB":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.tm_streamyx));
                            break;

                        case "TMU":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.tm_unifi));
                            break;

                        case "SAJ":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.saj));
                            break;

                        case "XOXP":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.xox));
                            break;

                        case "SAM":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.samb));
                            break;

                        case "AST":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.astro));
                            break;

                        case "LAK":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.lembaga_air_kuching));
                            break;

                        case "LAP":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.lemabaga_air_perak));
                            break;

                        case "MPS":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.majlis_perbandaran_selayang));
                            break;

                        case "MSJ":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.majlis_perbandaran_subang_jaya));
                            break;
                    }
                    break;
                case "10":
                    switch (item.getProdSubCode()) {
                        case "MBPP":
                            holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.mbpp));
                    }
                    break;
                default:
                    // Providers other than "3", "4" and "10" use the entry's own icon resource, or
                    // ic_ownacc when it is 0, as it is for history entries.
                    holder.iconView.setImageDrawable(getResources().getDrawable(item.getIconRes() != 0 ? item.getIconRes() : R.drawable.ic_ownacc));
                    break;
            }

            // Applied on every bind, whether or not the row is selected.
            billTypeEdit.setTextColor(getResources().getColor(R.color.colorLightGold));
            if (isSelected(position)) {
                // A rebind of the bill already chosen (a scroll, or the lists reloaded on resume)
                // keeps the numbers the user typed.
                boolean sameBill = item.getProdCode().equals(prodCode) && item.getProdSubCode().equals(prodSubCode);
                // These assignments come after sameBill is computed, so the comparison sees the
                // previously selected bill's codes. Without this order, every rebind would count
                // as the same bill.
                prodCode = item.getProdCode();
                prodSubCode = item.getProdSubCode();
                providerId = item.getProviderId();
                billTypeEdit.setText(item.getDescription());
                holder.titleView.setTextColor(getResources().getColor(R.color.colorPrimary));
                flagPhoneBill = item.getFlagPhoneBill();
                flagAccountNo = item.getFlagAccountNo();
                holder.cardView.setStrokeWidth(2);
                holder.cardView.setStrokeColor(getResources().getColor(R.color.colorPrimary));

                // Flag "0" shows a free-text bill number plus a separate contact number, which is
                // pre-filled from SessionStore's mobile_no when a different bill is newly chosen.
                // Any other flag makes the bill number field itself the phone number, hides the
                // contact field and always empties it.
                if (flagPhoneBill.equalsIgnoreCase("0")) {
                    contactNoLayout.setVisibility(View.VISIBLE);
                    billNoLayout.setHint("Bill Number :");
                    billNoEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    if (!sameBill) contactNoEdit.setText(null);
                    billNoEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

                    if (!sameBill) contactNoEdit.setText(SessionStore.data.get("mobile_no"));

                    // A history entry places its saved number in the bill field; a catalogue entry
                    // clears the field only when switching from a different bill.
                    if (item.selected) {
                        billNoEdit.setText(item.getMobileNo());
                    } else if (!sameBill) {
                        billNoEdit.setText(null);
                    }

                } else {
                    contactNoLayout.setVisibility(View.GONE);
                    billNoLayout.setHint("Phone Number :");
                    billNoEdit.setInputType(InputType.TYPE_CLASS_PHONE);
                    contactNoEdit.setText(null);
                    billNoEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }

                // When an account number is required, this block sets billNoEdit again. For recent
                // items that overrides the value chosen above, and for another newly chosen bill it
                // clears it.
                if (flagAccountNo.equalsIgnoreCase("0")) {
                    accountNoLayout.setVisibility(View.GONE);
                } else {
                    if (item.selected) {
                        accountNoEdit.setText(item.getInfo2());
                        billNoEdit.setText(item.getMobileNo());
                    } else if (!sameBill) {
                        accountNoEdit.setText(null);
                        billNoEdit.setText(null);
                    }
                    accountNoLayout.setVisibility(View.VISIBLE);
                    // With an account field present, the keyboard's Next moves on from the bill
                    // number and Done finishes on the contact field.
                    billNoEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    contactNoEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
            } else {
                // Unselected rows get a black title and no stroke, which removes the highlight a
                // recycled holder may still carry.
                holder.titleView.setTextColor(getResources().getColor(R.color.colorBlack));
                holder.cardView.setStrokeWidth(0);
                holder.cardView.setStrokeColor(null);
            }

        }

        @Override
        public BillTypeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Every biller row uses the adapter_mobililty_product layout, whose ids
            // BillTypeViewHolder looks up.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_mobililty_product, viewGroup, false);
            return new BillTypeViewHolder(v);
        }

        @Override
        public int getItemCount() {
            // Reads the size of the shared list at call time, so the count follows the in-place
            // clear and refill done by the parse methods.
            return items.size();
        }

        /**
         * Caches the card, title and icon views that onBindViewHolder restyles on each bind.
         */
        public class BillTypeViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public ImageView iconView;
            public MaterialCardView cardView;

            public BillTypeViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.mcv_adapter);
                ConstraintLayout layout = itemView.findViewById(R.id.cl_adapter);
                titleView = itemView.findViewById(R.id.txt_title);
                iconView = itemView.findViewById(R.id.img_title);
                View view = itemView.findViewById(R.id.selected_overlay);

            }
        }

    }

    /**
     * Category strip adapter. As with the biller adapter, binding the selected row triggers the
     * follow-up network request.
     */
    public class CategoryAdapter extends SelectableAdapter<CategoryAdapter.CategoryViewHolder> {

        public List<CategoryItem> items;

        public CategoryAdapter(List<CategoryItem> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, final int position) {
            final CategoryItem item = items.get(position);
            holder.titleView.setText(item.getCategoryName());

            // Ids "0" to "5" each have an icon; any other id leaves whatever icon the recycled
            // holder last showed.
            switch (item.getCategoryId()) {
                case "1":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_billers_utilities));
                    break;

                case "2":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_billers_telco));
                    break;

                case "3":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_billers_broadcast));
                    break;

                case "4":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_billers_assessment));
                    break;

                case "5":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_billers_isp));
                    break;

                case "0":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_history));
                    break;
            }

            // Each bind of the selected row sends a request, not just a tap. After parseCategories
            // notifies, position 0 rebinds and loads recent bills, and any later position fetches
            // billers using its own cat_id.
            if (isSelected(position)) {
                selectedCategoryId = item.getCategoryId();
                holder.titleView.setTextColor(getResources().getColor(R.color.colorPrimary));
                holder.cardView.setStrokeColor(getResources().getColor(R.color.colorPrimary));
                holder.cardView.setStrokeWidth(2);
                if (position >= 1) {
                    fetchBillProducts(selectedCategoryId);
                } else if (position == 0) {
                    fetchRecentBillsRequest();
                }

            } else {
                holder.titleView.setTextColor(getResources().getColor(R.color.colorBlack));
                holder.cardView.setStrokeColor(null);
                holder.cardView.setStrokeWidth(0);
            }


        }

        /**
         * Caches the title, icon and card views that the category bind restyles.
         */
        public class CategoryViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public ImageView iconView;
            public MaterialCardView cardView;


            public CategoryViewHolder(View itemView) {
                super(itemView);
                ConstraintLayout layout = itemView.findViewById(R.id.cl_layout);
                titleView = itemView.findViewById(R.id.txt_category);
                iconView = itemView.findViewById(R.id.img_category);
                cardView = itemView.findViewById(R.id.mcv_layout);
            }
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Category rows inflate adapter_category, whose ids CategoryViewHolder looks up.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_category, viewGroup, false);
            return new CategoryViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

}//end of class
