/*
 * Shows one voucher variant fetched from the server and lets the user buy it, add it to a cart
 * kept in preferences, or redeem it. onCreateView inflates the layout and calls bindViews, which
 * wires the buttons, picks their visibility from the shared SessionStore map and starts
 * loadVariantInfo. That response reaches populateVoucher, which fills the views and keeps the
 * parsed JSON in voucherJson for addToCart. Redeeming opens account selection, asks for
 * confirmation and calls redeemVoucher, or goes straight to a result screen. A successful redeem
 * call moves on to VoucherBarcodeFragment.
 */
package app.voucher.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.AppFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.util.Prefs;
import app.session.SessionStore;

import java.util.HashMap;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.DealsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoucherDetailFragment extends AppFragment {

    public ImageView voucherImage;
    public TextView titleText;
    public WebView descriptionWeb;
    public WebView termsWeb;
    public TextView priceText;
    public TextView readLessText;
    public Button buyNowButton;
    public Button addToCartButton;
    public Button redeemButton;
    /**
     * Set only by populateVoucher when the variant response arrives; addToCart reads it and needs
     * it to be non-null.
     */
    public JSONObject voucherJson;

    public VoucherDetailFragment() {
        // Required empty public constructor
    }

    private void onBackClicked(View view) {
        getActivity().onBackPressed();
    }

    /**
     * Either cart state leads to the same steps: flag the cart for refresh and open CartFragment.
     */
    private void onBuyNowClicked(View view) {
        if (Prefs.getString(getActivity(), "cartlist", "[]").equals("[]")) {
            SessionStore.refreshCart = true; ((DealsActivity) getActivity()).replaceFragment(new CartFragment());
        } else {
            SessionStore.refreshCart = true;
            ((DealsActivity) getActivity()).replaceFragment(new CartFragment());
        }
    }

    private void onAddToCartClicked(View view) {
        addToCart();
    }

    /**
     * Cart entries are voucher JSON objects stored as one JSON array under "cartlist". Adding a
     * voucher rebuilds the array without any entry that has the same id. A copy of this voucher,
     * carrying the merged quantity, is then appended, so the voucher moves to the end.
     */
    public final void addToCart() {
        Toast.makeText(getActivity(), titleText.getText().toString() + " added to cart.", Toast.LENGTH_SHORT).show();
        String existingcart = Prefs.getString(getActivity(), "cartlist", "[]");
        Log.i("existing cart", existingcart);

        try {
            // A copy, so the quantity written below does not stay on this screen's voucher.
            JSONObject voucherJson = new JSONObject(this.voucherJson.toString());
            JSONArray cartlistarray = new JSONArray(existingcart);
            JSONArray newcartlistarray = new JSONArray();
            // Example: for the cart [{id:A,quantity:3},{id:B}], adding voucher A keeps B, drops A
            // and appends A with quantity 4, giving [B, A(4)]. A voucher not yet in the cart is
            // appended with no quantity field.
            for (int i = 0; i < cartlistarray.length(); i++) {
                String id = cartlistarray.optJSONObject(i).optString("id");
                if (voucherJson.optString("id").equals(id)) {
                    int quantity = 0;
                    // An existing entry with no quantity becomes 2 when it is added a second time,
                    // while a stored number n becomes n + 1.
                    if (cartlistarray.optJSONObject(i).optString("quantity").equals("")) {
                        quantity = 2;
                    } else {
                        quantity = Integer.parseInt(cartlistarray.optJSONObject(i).optString("quantity"));
                        quantity += 1;
                    }
                    // If the same id appears more than once in the stored cart, every copy is
                    // dropped and the last match decides the quantity.
                    voucherJson.put("quantity", quantity);
                } else {
                    newcartlistarray.put(cartlistarray.optJSONObject(i));
                }
            }
            newcartlistarray.put(voucherJson);
            Log.i("new cart", newcartlistarray.toString());
            Prefs.putString(getActivity(), "cartlist", newcartlistarray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onRedeemClicked(View view) {
        // combineQrFlag is compared without a null check, so it must already be in the session
        // map; isUniqueVoucher may be absent.
        if (SessionStore.sessionMap.get("combineQrFlag").equals("true")) {
            // bindViews treats this "from" value like "VoucherHistory" and shows only the redeem
            // button.
            SessionStore.sessionMap.put("from", "voucher_combineqr");
            replaceFragment(new AccountSelectionFragment(), true);
        } else if (SessionStore.sessionMap.get("isUniqueVoucher") != null && SessionStore.sessionMap.get("isUniqueVoucher").equals("thirdparty_voucher")) {
            showConfirmDialog("", "Are You Sure?\nPlease make sure you are at the right location before confirming. Each voucher can only be redeem once.",
                    true, getResources().getString(R.string.btn_yes), true, getResources().getString(R.string.defaultDialogButton_NO), false,
                    false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button triggers the redeem call.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                redeemVoucher();
                            }
                        }
                    });
        } else {
            ((DealsActivity) getActivity()).replaceFragment(new VoucherResultFragment());
        }
    }

    /**
     * Posts the VariantId stored in the session map. A 401 status shows a dialog with the reason,
     * other statuses are only logged, and a non-empty body goes to populateVoucher.
     */
    public final void loadVariantInfo() {
        HashMap<String, String> params = new HashMap<>();
        params.put("VariantId", SessionStore.sessionMap.get("VariantId"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int status, String reason) {
                Log.i("responseCode", String.valueOf(status));
                if (status == 401) {
                    ((DealsActivity) getActivity()).showMessageDialog(String.valueOf(status), reason);
                }
            }

            @Override
            public void onMessage(String response, String requestCode) {
                if (response.length() > 0) {
                    populateVoucher(response);
                }
            }
        }, params, getResources().getString(R.string.api_get_variant_info_by_variant_id), "Get Variant Info", Request.Priority.IMMEDIATE);
    }

    public final void bindViews(View view) {
        voucherImage = view.findViewById(R.id.img_voucher);
        titleText = view.findViewById(R.id.txt_title);
        descriptionWeb = view.findViewById(R.id.wv_description);
        termsWeb = view.findViewById(R.id.wv_term_conditions);
        priceText = view.findViewById(R.id.txt_price);
        readLessText = view.findViewById(R.id.txt_read_less);
        readLessText.setOnClickListener((v) -> {
            onBackClicked(v);
        });
        buyNowButton = view.findViewById(R.id.btn_buy_now);
        buyNowButton.setOnClickListener((v) -> {
            onBuyNowClicked(v);
        });
        addToCartButton = view.findViewById(R.id.btn_add_cart);
        addToCartButton.setOnClickListener((v) -> {
            onAddToCartClicked(v);
        });
        redeemButton = view.findViewById(R.id.btn_redeem);
        redeemButton.setOnClickListener((v) -> {
            onRedeemClicked(v);
        });
        // from is compared without a null check, so it must be set before this screen opens;
        // redeemable is read only when from matches one of these two values. Other origins keep
        // the layout's default button visibility.
        if (SessionStore.sessionMap.get("from").equals("VoucherHistory") || SessionStore.sessionMap.get("from").equals("voucher_combineqr")) {
            buyNowButton.setVisibility(View.GONE);
            addToCartButton.setVisibility(View.GONE);
            redeemButton.setVisibility(View.VISIBLE);

            if (SessionStore.sessionMap.get("redeemable").equals("false")) {
                redeemButton.setVisibility(View.GONE);
            }
        }
        // Started last, so the views that the response fills are already bound.
        loadVariantInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voucher_detail, container, false);
        bindViews(view);
        return view;
    }

    /**
     * campaign and value are read as text and parsed again, so they work whether they are stored
     * as nested objects or as JSON strings. A missing campaign makes parsing throw after the title
     * is set, which skips the description, price and image.
     */
    public final void populateVoucher(String response) {
        try {
            voucherJson = new JSONObject(response);
            titleText.setText(voucherJson.optString("name"));
            JSONObject campaign = new JSONObject(voucherJson.optString("campaign"));
            descriptionWeb.loadDataWithBaseURL(null, campaign.optString("description"), "text/html", "utf-8", null);
            termsWeb.loadDataWithBaseURL(null, campaign.optString("terms"), "text/html", "utf-8", null);
            JSONObject value = new JSONObject(voucherJson.optString("value"));
            String price = value.optString("currency_code") + " " + value.optString("amount");
            priceText.setText(price);
            // A campaign id of "thirdparty_voucher" hides add-to-cart; the same string in
            // isUniqueVoucher selects the confirm-and-redeem path in onRedeemClicked.
            if (campaign.optString("id").equals("thirdparty_voucher")) {
                addToCartButton.setVisibility(View.GONE);
            }

            Glide.with(getActivity()).load(voucherJson.optString("image_url"))
                    .apply(new RequestOptions().fitCenter()).into(voucherImage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts voucher_id from the session map. A status of "00" in the response body opens the
     * barcode screen. Any other status shows the server message, or "Failed" when it is empty, and
     * the positive button calls redeemVoucher again, so each retry is a new request.
     */
    public void redeemVoucher() {
        HashMap<String, String> param = new HashMap<>();
        param.put("voucher_id", SessionStore.sessionMap.get("voucher_id"));


        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int status, String reason) {
                Log.i("responseCode", String.valueOf(status));
                if (status == 401) {
                    ((DealsActivity) getActivity()).showMessageDialog(String.valueOf(status), reason);
                }
            }

            @Override
            public void onMessage(String resp, String requestCode) {
                // Handles only responses whose request code equals "redeem_voucher", the same
                // label this call passes to ApiRequests.
                if (requestCode.equalsIgnoreCase("redeem_voucher")) {
                    try {
                        JSONObject response = new JSONObject(resp);
                        if (response.optString("status").equals("00")) {
                            ((DealsActivity) getActivity()).replaceFragment(new VoucherBarcodeFragment());
                        } else {
                            String message = response.optString("message").isEmpty() ? "Failed" : response.optString("message");
                            showConfirmDialog("", message,
                                    true, getResources().getString(R.string.btn_yes), true, getResources().getString(R.string.defaultDialogButton_NO), false,
                                    false, "", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                redeemVoucher();
                                            }
                                        }
                                    });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, param, getResources().getString(R.string.api_redeem_voucher), "redeem_voucher", Request.Priority.IMMEDIATE);
    }

}
