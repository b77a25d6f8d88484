/*
 * Lets the user pick a mobile top-up product and an amount, enter or pick a phone or smart card
 * number, and pass the choice to the next screen. Each resume requests the product list for the
 * session's country code, and loadProducts fills the product list. When the selected product row
 * is bound, the product adapter records the product code, fills the product field and requests
 * that product's amounts. The amount adapter copies the denomination fields of the selected amount
 * in the same way. The top-up button validates the input, writes it to SessionStore.data and
 * replaces this fragment with AccountSelectionFragment.
 */
package app.topup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Screen state lives in fields shared with the inner adapters. productCode and the denomination
 * fields are written by the adapters' bind methods, not by the tap handlers, and are read when the
 * top-up button is pressed.
 */
public class MobileTopUpFragment extends AppFragment {

    /**
     * Display-only fields. setupViews disables them and sets TYPE_NULL, so their text changes only
     * when a product or amount row is bound as selected, or when a product tap empties the amount
     * field.
     */
    private EditText productEditText, amountEditText;
    private EditText mobileEditText;

    /**
     * Written when the selected product row binds, and stored as prod_code on submit.
     */
    private String productCode;
    /**
     * These five values come from the AmountItem whose row last bound as selected. A product tap
     * clears the amount selection but not these fields. The emptied amount field is what blocks
     * validation until a new amount is chosen.
     */
    private String denoCode;
    private String providerId;
    private String denoAmount;
    private String currency;
    private String currencyAmount;

    private TextInputLayout mobileLayout;
    private Button topUpButton;

    private RecyclerView productRecycler;
    private RecyclerView amountRecycler;

    /**
     * Arrays from the last parse. The item lists below are rebuilt from them on each response.
     */
    private JSONArray productArray, amountArray;

    /**
     * The adapters keep these exact list instances. loadProducts and loadAmounts therefore clear
     * and refill them in place and then notify the adapter, rather than assigning new lists.
     */
    private List<ProductItem> products = new ArrayList<>();
    private List<AmountItem> amounts = new ArrayList<>();

    private ProductAdapter productAdapter = new ProductAdapter(products);
    private AmountAdapter amountAdapter = new AmountAdapter(amounts);


    /**
     * Never reassigned in the shown code, so reselectProduct always marks position 0.
     */
    private int selectedProductIndex = 0;

    /**
     * True while the bound selected product has code "074". It switches the focus hint, the
     * minimum number length from 10 to 12, and the error message in validateInput.
     */
    private boolean smartCard = false;

    /**
     * Inflates the layout and wires every view at once. Data arrives later, from onResume's
     * product request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mobile_top_up, container, false);
        setupViews(view);
        return view;
    }

    /**
     * Shared by the contact image button and the top-up button. The number field's end icon calls
     * onContactClick directly instead.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imgbtn_contact:
                    onContactClick(view);
                    break;
                case R.id.btn_mobility_topup:
                    // When validation fails, nothing is stored and the screen stays. validateInput
                    // has already put the errors on the fields.
                    if (validateInput()) {

                        ((BaseActivity) getActivity()).hideKeyboard();


                        // The next screen learns about the purchase only from these entries, so
                        // all of them are written before the fragment is replaced. "Amount" is the
                        // amount field's display text, so for countries other than 60 it holds
                        // something like "USD 5 = RM 21.50", while deno_amt holds the raw value.
                        SessionStore.data.put("from", "mobiletopup");
                        SessionStore.data.put("product", productEditText.getText().toString().trim());
                        SessionStore.data.put("prod_code", productCode);
                        SessionStore.data.put("deno_code", denoCode);
                        SessionStore.data.put("entry_point", "1");

                        SessionStore.data.put("Amount", amountEditText.getText().toString().trim());
                        SessionStore.data.put("phone_no", mobileEditText.getText().toString().trim());
                        SessionStore.data.put("provider_id", providerId);
                        SessionStore.data.put("deno_amt", denoAmount);
                        SessionStore.data.put("currency", currency);
                        SessionStore.data.put("currency_amt", currencyAmount);

                        replaceFragment(new AccountSelectionFragment(), true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sets the toolbar title, finds the views, and builds two horizontal lists with their tap
     * handlers. It then preselects the first product and prefills the number field.
     */
    private void setupViews(View view) {
        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_mobile_top_up));

        productEditText = view.findViewById(R.id.edt_mobility_prod);
        productEditText.setInputType(InputType.TYPE_NULL);
        productEditText.setEnabled(false);
        amountEditText = view.findViewById(R.id.edt_mobility_topup_amt);
        amountEditText.setInputType(InputType.TYPE_NULL);
        amountEditText.setEnabled(false);

        mobileLayout = view.findViewById(R.id.tvMobileNoLayout);
        mobileEditText = view.findViewById(R.id.edt_mobility_mobile_no);
        mobileLayout.setHint(getResources().getString(R.string.txt_mobility_top_up_mobile_no));
        // The layout's end icon and the separate contact image button both lead to pickContact.
        mobileLayout.setEndIconOnClickListener(v -> onContactClick(v));

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        productRecycler = view.findViewById(R.id.prodRecyclerView);
        productRecycler.setLayoutManager(mLayoutManager);
        productRecycler.setHasFixedSize(true);

        productRecycler.setItemViewCacheSize(30);
        productRecycler.setDrawingCacheEnabled(true);
        productRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        productRecycler.setScrollbarFadingEnabled(true);
        productRecycler.setAdapter(productAdapter);

        ImageButton contactButton = view.findViewById(R.id.imgbtn_contact);
        contactButton.setOnClickListener(clickListener);

        topUpButton = view.findViewById(R.id.btn_mobility_topup);
        topUpButton.setOnClickListener(clickListener);


        amountRecycler = view.findViewById(R.id.subProdRecyclerView);
        LinearLayoutManager mLayoutManager2 = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        amountRecycler.setLayoutManager(mLayoutManager2);
        amountRecycler.setHasFixedSize(true);


        amountRecycler.setItemViewCacheSize(products.size());
        amountRecycler.setScrollbarFadingEnabled(true);
        amountRecycler.setAdapter(amountAdapter);



        // A product tap selects that product, drops any chosen amount and empties the amount
        // field. The new product's amounts arrive when its row rebinds as selected. Long presses
        // on products do nothing.
        productRecycler.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), productRecycler, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectProductIndex(position);
                amountAdapter.clearSelections();
                amountEditText.setText("");
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // Amounts are selected by either a tap or a long press.
        amountRecycler.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), amountRecycler, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectAmountFromList(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                selectAmountFromList(position);
            }

        }));

        mobileEditText.setOnFocusChangeListener((v, hasFocus) -> onMobileFocusChange(v, hasFocus));

        // Marks index 0 before any products exist. When loadProducts later notifies the adapter,
        // the first row binds as selected and triggers its amount request.
        reselectProduct();

        // Prefills the number with the session country code, such as "60". On its own that is only
        // two digits and fails the length check in validateInput.
        mobileEditText.setText(SessionStore.data.get("country_code"));
    }

    private void onContactClick(View view) {
        pickContact();
    }

    /**
     * Shows an example hint only while the field has focus and is empty, and opens the keyboard on
     * focus.
     */
    private void onMobileFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.edt_mobility_mobile_no:
                if (hasFocus) {
                    if (mobileEditText.getText().toString().equals("")) {
                        if (smartCard) {
                            mobileEditText.setHint(" - SmartCard No -");
                        } else {
                            mobileEditText.setHint("eg. 0161234567 ");
                        }

                    }
                    ((BaseActivity) getActivity()).showKeyboard();
                } else {
                    // Clearing the hint on blur leaves only the layout's floating label.
                    mobileEditText.setHint(null);
                }
                break;
        }
    }

    /**
     * Runs on every resume, including a return from a later screen, so the product list is
     * requested again each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).dismissProgressDialog();
        fetchProductList();
    }

    /**
     * Requests the products for the session country code. Any status failure, or a non-"00" status
     * in the body, ends with a dialog whose OK clears the task and starts HomeActivity.
     */
    private void fetchProductList() {
        HashMap<String, String> params = new HashMap<>();
        params.put("country_code", SessionStore.data.get("country_code"));

        new ApiRequests(new StatusCallback() {

            @Override
            public void onStatusUpdate(String result, int responseCode, String message) {
                ((BaseActivity) getActivity()).dismissProgressDialog();
                Log.i("responseCode", responseCode + "");
                // A 404 shows the same dialog as every other failing status and adds a toast.
                if (responseCode == 404) {
                    showConfirmDialog("Service Temporary Unavailable", "Please try again later.", true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
                                        HomeActivity.class), true);
                            }
                        }
                    });
                    Toast.makeText(getActivity(), "No product found.", Toast.LENGTH_LONG).show();
                } else {
                    showConfirmDialog("Service Temporary Unavailable", "Please try again later.", true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
                                        HomeActivity.class), true);
                            }
                        }
                    });
                }
            }

            @Override
            public void onMessage(String response, String request_type) {
                ((BaseActivity) getActivity()).dismissProgressDialog();
                try {
                    // Responses tagged with another request type, and empty bodies, are ignored.
                    if (request_type.equalsIgnoreCase("MobilityOneProductList") && response.length() > 0) {
                        JSONObject jsonObject = new JSONObject(response);
                        // "00" means success here. product_list is read as a string and parsed
                        // again by loadProducts. Any other status shows the server's message and
                        // returns home on OK.
                        if (jsonObject.optString("status_code").equals("00")) {
                            loadProducts(jsonObject.optString(
                                    "product_list"));
                        } else {
                            showConfirmDialog("", jsonObject.optString("message"), true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
                                                HomeActivity.class), true);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    ((BaseActivity) getActivity()).dismissProgressDialog();
                    e.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_mobility_top_up_list), "MobilityOneProductList", Request.Priority.NORMAL, 1);

    }

    /**
     * Rebuilds the product list from a JSON array string. getString requires every key, so a
     * missing key throws, the exception is only logged and the adapter is not notified.
     */
    private void loadProducts(String data) {
        try {
            productArray = new JSONArray(data);
            products.clear();
            // For country code 60 the three-argument constructor leaves logoUrl null, because
            // ProductAdapter draws bundled logos for that country. Other countries need
            // prod_logo_url for Glide.
            if (SessionStore.data.get("country_code").equals("60")) {
                for (int i = 0; i < productArray.length(); i++) {
                    products.add(new ProductItem(
                            productArray.getJSONObject(i).getString("prod_desc"),
                            R.drawable.ic_ownacc,
                            productArray.getJSONObject(i).getString("prod_code")));
                }
            } else {
                for (int i = 0; i < productArray.length(); i++) {
                    products.add(new ProductItem(
                            productArray.getJSONObject(i).getString("prod_desc"),
                            R.drawable.ic_ownacc,
                            productArray.getJSONObject(i).getString("prod_code"),
                            productArray.getJSONObject(i).getString("prod_logo_url")
                    ));
                }
            }
            // This refresh rebinds the rows, and the row still marked selected then fires its side
            // effects in onBindViewHolder.
            productAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reapplies the stored index to the product adapter. Its effects appear only when the row at
     * that index binds.
     */
    private void reselectProduct() {
        selectProductIndex(selectedProductIndex);
    }

    /**
     * Clears one existing selection before toggling the new index, so the old and new products are
     * not both marked. Any fetch or field update happens later, when the row binds.
     */
    private void selectProductIndex(int index) {
        if (productAdapter.getSelectedItemCount() == 1) {
            productAdapter.clearSelections();
        }
        productAdapter.toggleSelection(index);
    }

    /**
     * Shows the progress dialog and requests every denomination for one product code. Both
     * callbacks dismiss the dialog before doing anything else.
     */
    private void fetchProductAmounts(String prodCode) {
        ((BaseActivity) getActivity()).showProgressDialog();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("product_code", prodCode);

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String reponse, int responseCode, String message) {
                ((BaseActivity) getActivity()).dismissProgressDialog();
                Log.i("responseCode", responseCode + "");
                // Each failing status produces only a toast: 404 has fixed text, 500 shows the
                // server's message, and anything else shows a generic one. The current amount list
                // is left as it was.
                if (responseCode == 404) {
                    Toast.makeText(getActivity(), "No product top up amount found.", Toast.LENGTH_LONG).show();
                } else if (responseCode == 500) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "Can't get product top up amount.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onMessage(String response, String request_type) {
                ((BaseActivity) getActivity()).dismissProgressDialog();
                try {
                    // Only non-empty responses tagged for this request reach loadAmounts. Unlike
                    // the product list, the body itself is the array.
                    if (request_type.equalsIgnoreCase("MobilityOneTopupAmountAll") && response.length() > 0) {
                        loadAmounts(response);
                    }
                } catch (Exception e) {
                    ((BaseActivity) getActivity()).dismissProgressDialog();
                    e.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_mobility_topup_amount_all), "MobilityOneTopupAmountAll", Request.Priority.NORMAL, 0);
    }

    /**
     * Rebuilds the amount list from a JSON array and notifies the adapter. Any exception is only
     * logged.
     */
    private void loadAmounts(String data) {
        try {
            DecimalFormat formatter = new DecimalFormat("#");
            amountArray = new JSONArray(data);
            amounts.clear();
            for (int i = 0; i < amountArray.length(); i++) {
                // deno_amt is read twice. getString requires it, and optString copies it into the
                // item's second amount field, so both fields hold the same text. currency and
                // currency_amt become empty strings when they are absent.
                amounts.add(new AmountItem(
                        amountArray.getJSONObject(i).getString("deno_amt"),
                        amountArray.getJSONObject(i).getString("deno_code"),
                        amountArray.getJSONObject(i).getString("provider_id"),
                        amountArray.getJSONObject(i).optString("deno_amt"),
                        amountArray.getJSONObject(i).optString("currency"),
                        amountArray.getJSONObject(i).optString("currency_amt")
                ));
            }
            amountAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps one amount marked by clearing a single existing selection before toggling. The amount
     * field is filled when the row binds.
     */
    private void selectAmountFromList(int position) {
        if (amountAdapter.getSelectedItemCount() == 1) {
            amountAdapter.clearSelections();
        }
        amountAdapter.toggleSelection(position);
    }

    /**
     * Returns true only when the number and the amount field both pass. Every failing check sets
     * an error on its field, and later checks can replace an earlier message on the same field.
     */
    private boolean validateInput() {
        boolean hasError = false;
        try {
            // Worked case: an empty number gets the enter-number error here. The length check
            // below then replaces it with the invalid-number message, because length 0 is under
            // 10.
            if (mobileEditText.getText().toString().trim().isEmpty()) {
                mobileEditText.setError(getString(R.string.error_enter_mobile_no));
                hasError = true;
            }

            if (!mobileEditText.getText().toString().trim().isEmpty()) {
                // The pattern ^[0-9]+$ admits digits only. When matchesPattern reports a mismatch,
                // the invalid-number error is set.
                if (!matchesPattern(mobileEditText, "^[0-9]+$")) {
                    mobileEditText.setError(getString(R.string.error_invalid_mobile_no));
                    hasError = true;
                } else {
                    mobileEditText.setError(null);
                }
            }

            // Plain numbers need at least 10 characters, and smart card numbers need at least 12.
            // For example, "0161234567" passes as a mobile number but is too short as a smart card
            // number. A length that passes keeps the error of the checks above.
            if (!smartCard) {
                if (mobileEditText.getText().toString().trim().length() >= 10) {
                    if (!hasError) mobileEditText.setError(null);
                } else {
                    mobileEditText.setError(getString(R.string.error_invalid_mobile_no));
                    hasError = true;
                }
            } else {
                if (mobileEditText.getText().toString().trim().length() >= 12) {
                    if (!hasError) mobileEditText.setError(null);
                } else {
                    mobileEditText.setError(getString(R.string.error_invalid_account_no));
                    hasError = true;
                }
            }

            // Empty until an amount row binds as selected, and emptied again by every product tap.
            if (amountEditText.getText().toString().trim().isEmpty()) {
                amountEditText.setError(getString(R.string.error_enter_top_up_amt));
                hasError = true;
            } else {
                amountEditText.setError(null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return !hasError;
    }

    /**
     * A result with request code 0 and RESULT_OK replaces the number field with whatever
     * getContactPhoneNumber returns for the intent. Other results leave the field unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // Make sure the request was successful
                if (resultCode == Activity.RESULT_OK) {
                    mobileEditText.setText(getContactPhoneNumber(data));
                }
                break;
        }
    }

    /**
     * Callbacks from RecyclerItemTouchListener, with the touched child view and its position in
     * the list.
     */
    public interface ItemClickListener {

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * One denomination row from the amount response. All values are kept as strings and parsed
     * only for display.
     */
    public class AmountItem {
        private String denoAmount;
        private String denoCode;
        private String providerId;
        private String semoAmount;
        private String currency;
        private String currencyAmount;

        public AmountItem(String denoAmount, String denoCode, String providerId, String semoAmount, String currency, String currencyAmount) {
            this.denoAmount = denoAmount;
            this.denoCode = denoCode;
            this.providerId = providerId;
            this.semoAmount = semoAmount;
            this.currency = currency;
            this.currencyAmount = currencyAmount;
        }

        public String getCurrency() {
            return currency;
        }

        public String getCurrencyAmount() {
            return currencyAmount;
        }

        /**
         * Returns the optString copy of deno_amt. The adapter stores it as the fragment's
         * denoAmount and formats it after "RM" for countries other than 60.
         */
        public String getDenoAmountText() {
            return semoAmount;
        }

        public String getDenoCode() {
            return denoCode;
        }

        public String getDenoAmount() {
            return denoAmount;
        }

        public String getProviderId() {
            return providerId;
        }
    }

    /**
     * One product row. iconRes is the fallback image for unmatched codes in country 60, and
     * logoUrl is the image source for other countries.
     */
    public class ProductItem {
        private int iconRes;
        private String name;
        private String code;

        /**
         * Null for items built with the three-argument constructor, which is every item for
         * country code 60.
         */
        private String logoUrl;

        public ProductItem(String name, @DrawableRes int iconRes, String code) {
            this.name = name;
            this.iconRes = iconRes;
            this.code = code;
        }

        public ProductItem(String name, @DrawableRes int iconRes, String code, String logoUrl) {
            this.name = name;
            this.iconRes = iconRes;
            this.code = code;
            this.logoUrl = logoUrl;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public String getLogoUrl() {
            return logoUrl;
        }
    }

    /**
     * Lists the denominations. Binding a selected row also copies its values into the fragment's
     * fields and fills the amount field, so selection takes effect only once the row binds.
     */
    public class AmountAdapter extends SelectableAdapter<AmountAdapter.AmountViewHolder> {

        private List<AmountItem> amounts;
        /**
         * "#0.00" always gives two decimals and at least one integer digit: "10" becomes "10.00"
         * and "0.5" becomes "0.50".
         */
        private DecimalFormat priceFormat = new DecimalFormat("#0.00");

        public AmountAdapter(List<AmountItem> amounts) {
            this.amounts = amounts;
        }

        @Override
        public void onBindViewHolder(AmountViewHolder holder, int position) {
            final AmountItem amount = amounts.get(position);
            holder.titleText.setTextSize(10f);

            // For country code 60 the label is "RM" over deno_amt. Elsewhere it is the currency
            // over currency_amt, for example "USD" over "5".
            if (SessionStore.data.get("country_code").equals("60")) {
                holder.titleText.setText("RM\n".concat(amount.getDenoAmount()));
            } else {
                holder.titleText.setText(amount.getCurrency().concat("\n").concat(amount.getCurrencyAmount()));
            }
            holder.imageView.setVisibility(View.GONE);

            // A selected row gets a 2-pixel primary-coloured stroke and primary text. Unselected
            // rows reset both, because recycled holders keep the styling of their previous
            // binding.
            if (isSelected(position)) {
                holder.card.setStrokeWidth(2);
                holder.card.setStrokeColor(getResources()
                        .getColor(R.color.colorPrimary));
                holder.titleText.setTextColor(getResources().getColor(R.color.colorPrimary));
                denoCode = amount.getDenoCode();
                providerId = amount.getProviderId();
                denoAmount = amount.getDenoAmountText();
                currency = amount.getCurrency();
                currencyAmount = amount.getCurrencyAmount();
                // Worked example: with deno_amt "10" in country 60 the field shows "10.00". With
                // currency "USD", currency_amt "5" and deno_amt "21.5" elsewhere, it shows "USD 5
                // = RM 21.50". parseDouble needs deno_amt to be numeric.
                if (SessionStore.data.get("country_code").equals("60")) {
                    amountEditText.setText(priceFormat.format(Double.parseDouble(amount.getDenoAmount())));
                } else {
                    amountEditText.setText(amount.getCurrency().concat(" " + amount.getCurrencyAmount()).concat(" = ").concat(
                            "RM ").concat(priceFormat.format(Double.parseDouble(amount.getDenoAmountText()))));
                }
            } else {
                holder.titleText.setTextColor(getResources().
                        getColor(R.color.colorBlack));
                holder.card.setStrokeWidth(0);
                holder.card.setStrokeColor(null);


            }
        }

        @Override
        public AmountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_mobililty_amount, parent, false);

            return new AmountViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return amounts.size();
        }

        /**
         * Holds the card, the title and the image. The image is hidden for every amount row.
         */
        public class AmountViewHolder extends RecyclerView.ViewHolder {
            public MaterialCardView card;
            public ConstraintLayout layout;
            public TextView titleText;
            public ImageView imageView;

            public AmountViewHolder(View view) {
                super(view);
                card = view.findViewById(R.id.cv_adapter);
                layout = view.findViewById(R.id.cl_adapter);

                titleText = view.findViewById(R.id.txt_title);
                imageView = view.findViewById(R.id.img_title);
                view.findViewById(R.id.selected_overlay);
            }

        }
    }

    /**
     * Lists the products with logos. Binding the selected row sets productCode, fills the product
     * field, switches smart-card mode and requests that product's amounts.
     */
    public class ProductAdapter extends SelectableAdapter<ProductAdapter.ProductViewHolder> {

        private List<ProductItem> products;

        public ProductAdapter(List<ProductItem> products) {
            this.products = products;
        }

        @Override
        public void onBindViewHolder(ProductViewHolder holder, int position) {
            final ProductItem product = products.get(position);
            holder.titleText.setText(product.getName());
            // Country code 60 uses bundled operator logos; other countries load the product's logo URL
            if (SessionStore.data.get("country_code").equals("60")) {
                // Each bundled logo matches a numeric code or a letter code, and some match
                // several. Codes not listed fall back to the item's iconRes, which loadProducts
                // sets to the same drawable for every product.
                switch (product.getCode()) {
                    case "REDPRE":
                    case "062":
                        holder.imageView.setImageDrawable(getResources().getDrawable(
                                R.drawable.redone));
                        break;
                    case "010":
                    case "TTK":
                        holder.imageView.setImageDrawable(getResources().getDrawable(
                                R.drawable.tune_talk));
                        break;
                    case "013":
                    case "XOX":
                        holder.imageView.setImageDrawable(getResources().getDrawable(
                                R.drawable.xox));
                        break;
                    case "014":
                    case "UMB":
                        holder.imageView.setImageDrawable(getResources().getDrawable(
                                R.drawable.u_mobile_resize));
                        break;
                    case "016":
                    case "028":
                    case "DGE":
                        holder.imageView.setImageDrawable(getResources().getDrawable(
                                R.drawable.digi));
                        break;
                    case "017":
                    case "MXC":
                        holder.imageView.setImageDrawable(getResources().getDrawable(
                                R.drawable.maxis_resize));
                        break;
                    case "019":
                    case "020":
                    case "CEL":
                        holder.imageView.setImageDrawable(getResources().getDrawable(
                                R.drawable.celcom));
                        break;
                    case "021":
                    case "MTA":
                        holder.imageView.setImageDrawable(getResources().getDrawable(
                                R.drawable.merchant_trade));
                        break;
                    case "024":
                    case "025":
                    case "YESP":
                        holder.imageView.setImageDrawable(getResources().getDrawable(
                                R.drawable.yes_4g_resize));
                        break;
                    case "026":
                        holder.imageView.setImageDrawable(getResources().getDrawable(
                                R.drawable.tron_logo));
                        break;
                    case "032":
                        holder.imageView.setImageDrawable(getResources().getDrawable(
                                R.drawable.altel));
                        break;
                    case "060":
                        holder.imageView.setImageDrawable(getResources().getDrawable(
                                R.drawable.molpoints));
                        break;
                    case "061":
                    case "FRI":
                        holder.imageView.setImageDrawable(getResources().getDrawable(
                                R.drawable.freindi));
                        break;
                    case "070":
                    case "8802":
                        holder.imageView.setImageDrawable(getResources().getDrawable(
                                R.drawable.buzzme));
                        break;
                    case "071":
                    case "8812":
                        holder.imageView.setImageDrawable(getResources().getDrawable(
                                R.drawable.monspace_365));
                        break;
                    case "072":
                    case "8822":
                        holder.imageView.setImageDrawable(getResources().getDrawable(
                                R.drawable.unicomms));
                        break;
                    case "073":
                    case "8852":
                        holder.imageView.setImageDrawable(getResources().getDrawable(
                                R.drawable.mpay_mobile));
                        break;
                    case "074":
                        holder.imageView.setImageDrawable(getResources().getDrawable(
                                R.drawable.njoi));
                        break;
                    default:
                        holder.imageView.setImageDrawable(getResources().getDrawable(
                                product.getIconRes()));
                        break;
                }
            } else {
                // Both caches are off, so each bind downloads the logo again. The account icon
                // shows while loading and when the load fails.
                Glide
                        .with(getActivity())
                        .load(product.getLogoUrl())
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .error(R.drawable.ic_account_circle_white_24dp)
                                .placeholder(R.drawable.ic_account_circle_white_24dp))
                        .into(holder.imageView);
            }

            // Every bind of the selected row repeats these steps, including a new amount request.
            // A rebind after notifyDataSetChanged, for example, therefore requests the amounts
            // again.
            if (isSelected(position)) {
                holder.card.setStrokeColor(getResources()
                        .getColor(R.color.colorPrimary));
                holder.card.setStrokeWidth(2);
                holder.titleText.setTextColor(getResources().getColor(R.color.colorPrimary));
                productCode = product.getCode();

                productEditText.setText(product.getName());
                fetchProductAmounts(product.getCode());
                // Only code "074" turns on smart-card mode. Any other selected product turns it
                // off and restores the mobile-number hint.
                if (product.getCode().equalsIgnoreCase("074")) {
                    mobileLayout.setHint(getResources().getString(R.string.txt_mobility_top_up_smartcard_no));
                    smartCard = true;
                } else {
                    mobileLayout.setHint(getResources().getString(R.string.txt_mobility_top_up_mobile_no));
                    smartCard = false;
                }
            } else {
                holder.titleText.setTextColor(getResources().
                        getColor(R.color.colorBlack));
                holder.card.setStrokeColor(null);
                holder.card.setStrokeWidth(0);

            }
        }

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_mobililty_product, parent, false);

            return new ProductViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return products.size();
        }

        /**
         * Same structure as the amount holder, found under a different card id. The image shows
         * the product logo.
         */
        public class ProductViewHolder extends RecyclerView.ViewHolder {
            public MaterialCardView card;
            public ConstraintLayout layout;
            public TextView titleText;
            public ImageView imageView;

            public ProductViewHolder(View view) {
                super(view);
                card = view.findViewById(R.id.mcv_adapter);
                layout = view.findViewById(R.id.cl_adapter);

                titleText = view.findViewById(R.id.txt_title);
                imageView = view.findViewById(R.id.img_title);
                view.findViewById(R.id.selected_overlay);
            }

        }
    }

    /**
     * Turns raw touches on a RecyclerView into tap and long-press callbacks, by feeding every
     * intercepted event to a GestureDetector.
     */
    public static class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

        private MobileTopUpFragment.ItemClickListener listener;
        private GestureDetector gestureDetector;

        public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView, MobileTopUpFragment.ItemClickListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press resolves the child under the press point. A press on empty
                    // space between rows calls nothing.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            // Every event goes through the detector, but onItemClick runs only when the detector
            // consumes it, in practice the finger-up of a single tap, and only over a child.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildPosition(child));
            }
            // Returning false never takes the gesture from the RecyclerView, so scrolling and the
            // rows' own handling still work.
            return false;
        }

        /**
         * Left empty because onInterceptTouchEvent never claims the gesture.
         */
        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

}
