/*
 * Shows the voucher cart, which is kept as a JSON array string in Prefs under "cartlist", and lets
 * the user change quantities, clear the cart and reserve its contents. On view setup it does one
 * of two things: if SessionStore.refreshCart is set, it fetches the variant named by
 * SessionStore.data "VariantId" and merges it into the stored cart; otherwise it renders the
 * stored cart directly. Each change writes the new array to Prefs and then rerenders it into
 * items, which the adapter shares. Paying sends the cart to a reserve endpoint. On status "00" it
 * stores the reserve id and opens CheckoutFragment.
 */
package app.voucher.ui;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;

import app.accountselection.AppFragment;

import app.api.ApiRequests;

import app.auth.StatusCallback;

import app.util.Prefs;

import app.session.SessionStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.DealsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartFragment extends AppFragment
{
    /**
     * This is the same list object that CartAdapter holds, so renderCart clears and refills it in
     * place. Assigning a new list here would leave the adapter showing old rows.
     */
    public List<CartItem> items = new ArrayList<>();
    public RecyclerView cartList;
    public TextView emptyText;
    public TextView amountText;
    public LinearLayout subtotalLayout;
    public CartAdapter cartAdapter;
    public Button payButton;
    
    /**
     * Called from onCreateView with the inflated layout. Every view is looked up before the cart
     * is loaded because renderCart writes into amountText, subtotalLayout, cartList and emptyText.
     */
    public final void setupViews(View v){
        ((DealsActivity)getMyActivity()).setToolbarTitle( getString(R.string.action_cart));
        showBackButton(true);
        setHasOptionsMenu(true);
        emptyText = v.findViewById(R.id.txt_no_voucher);
        amountText = v.findViewById(R.id.txt_amount);
        subtotalLayout = v.findViewById(R.id.ll_subtotal);
        cartAdapter = new CartAdapter(items);
        payButton = v.findViewById(R.id.btn_pay);
        payButton.setOnClickListener(view -> onPayClick(view));
        cartList = v.findViewById(R.id.recyclerview);
        cartList.setAdapter(cartAdapter);
        // refreshCart acts as a one-shot flag. It is reset before the fetch, so a later recreation
        // of this view renders the stored cart instead of adding the same variant again.
        if(SessionStore.refreshCart){
            SessionStore.refreshCart = false;
            fetchVariantInfo();
        }
        else renderCart(Prefs.pull(getMyActivity(), "cartlist", "[]"));
    }

    private void onPayClick(View v){
        reserveVouchers();
    }

    @Override
    public void onResume(){
        super.onResume();
        getMyActivity().invalidateOptionsMenu();
    }

    /**
     * The request carries a single parameter, voucher_json, which holds the array from
     * buildCartJson. The response reaches onMessage and is handed on only when it is non-empty;
     * status updates are only logged.
     */
    public final void reserveVouchers(){
        HashMap<String, String> params = new HashMap<>();
        params.put("voucher_json" , buildCartJson());
        String title = "Get Variant Info";
        StatusCallback callback = new StatusCallback() {
            @Override
            public void onStatusUpdate(String title, int tag, String msg) {
                Log.i("responseCode", Integer.toString(tag));
            }

            @Override
            public void onMessage(String message, String title) {
                if(message.length()>0)
                    handleReserveResult(message);
            }
        };
        new ApiRequests(callback, params, getScrumbler().getString(R.string.api_reserve_voucher), title, Request.Priority.IMMEDIATE);
    }

    /**
     * Expects a JSON object whose "status" is "00" on success. On success it stores reserve_id and
     * from="BuyVoucher" in SessionStore for the next screen, then replaces this fragment with
     * CheckoutFragment. Any other status shows "msg" in a dialog that can't be cancelled and whose
     * OK button only closes it. A response that isn't valid JSON is printed and otherwise ignored.
     */
    public final void handleReserveResult(String message){
        try {
            JSONObject data = new JSONObject(message);
            if(data.optString("status").equals("00")){
                SessionStore.data.put("reserve_id", data.optString("reserve_id"));
                SessionStore.data.put("from", "BuyVoucher");
               replaceFragment(new CheckoutFragment(), true);
            } else{
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getMyActivity());
                builder.setMessage(data.optString("msg"));
                builder.setCancelable(false);
                builder.setPositiveButton("ok", (dialog, which) -> {

                });
                builder.create().show();
            }

        }catch (JSONException e){e.printStackTrace();}
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        // The menu is cleared before menu_cart is inflated, so menu items already present are
        // dropped and this fragment's items are not added twice on a later prepare.
        menu.clear();
        getMyActivity().getMenuInflater().inflate(R.menu.menu_cart, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Asks for confirmation only when the cart has rows. On "Yes" the stored cart becomes
        // "[]", and renderCart then hides the subtotal and list and shows the empty text. Returns
        // true for every item, including ones not handled here.
        if(item.getItemId()==R.id.action_clear_cart){
            if(items.size()>0){
                androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(getMyActivity());
                b.setMessage("Are you sure you want to clear cart?");
                b.setCancelable(false);
                b.setNegativeButton("No", (dialogInterface, i) -> {});
                b.setPositiveButton("Yes", (d , w)-> {
                    Prefs.store(getMyActivity(), "cartlist", "[]");
                    renderCart(Prefs.pull(getMyActivity(), "cartlist", "[]"));
                });
                b.show();
            }
        }
        return true;
    }

    /**
     * position indexes both the stored array and items, because renderCart builds items in array
     * order. A missing quantity reads as "" through optString and counts as one unit. Examples:
     * quantity 3 with deduct=false stores 4; quantity 1 with deduct=true drops to 0 and removes
     * the entry; a missing quantity with deduct=false stores 2.
     */
    public final void adjustQuantity(boolean deduct, int position){
        String cList = Prefs.pull(getMyActivity(), "cartlist", "[]");
        Log.i("list", cList);
        try{
            JSONArray cartArray = new JSONArray(cList);
            boolean hasQuantity = !cartArray.getJSONObject(position).optString("quantity").isEmpty();
            if(hasQuantity){
                int oldQty = Integer.parseInt(cartArray.getJSONObject(position).optString("quantity"));
                if(!deduct){
                    cartArray.getJSONObject(position).put("quantity", oldQty+1);
                }else {
                    oldQty-=1;
                    if(oldQty<1){
                        // JSONArray.remove exists only from API 19 (KitKat), so older devices
                        // rebuild the array through removeAt instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            cartArray.getJSONObject(position).remove("quantity");
                            cartArray.remove(position);
                        }else {
                            cartArray.getJSONObject(position).remove("quantity");
                            cartArray = removeAt(cartArray, position);
                        }
                    } else cartArray.getJSONObject(position).put("quantity", oldQty);
                }
            }
            else {
                // A missing quantity means one unit, so plus stores 2 and minus removes the entry.
                if(!deduct) cartArray.getJSONObject(position).put("quantity", 2);
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) cartArray.remove(position);
                else cartArray = removeAt(cartArray, position);
            }
            // The array is saved before rendering because the next adjustment rereads Prefs rather
            // than items, and it must see this change.
            Prefs.store(getMyActivity(), "cartlist", cartArray.toString());
            renderCart(cartArray.toString());
        }catch (JSONException e){e.printStackTrace();}
    }

    // Returns a copy of src without the element at pos.
    public static JSONArray removeAt(final JSONArray src, final int pos){

        // Elements are copied in order, skipping pos. A pos outside the range copies every
        // element. Example: [a,b,c] with pos 1 gives [a,c].
        final JSONArray dest = new JSONArray();
        try { for(int i=0; i<src.length(); ++i) if(i!=pos) dest.put(src.get(i)); }
        catch(final Exception ex){ ex.printStackTrace(); }

        return dest;
    }

    /**
     * Sends the VariantId from SessionStore.data to the variant-info endpoint. A non-empty
     * response is merged into the cart by addToCart.
     */
    public final void fetchVariantInfo(){
        HashMap params = new HashMap<>();
        params.put("VariantId" , SessionStore.data.get("VariantId"));
        String title = "Get Variant Info";
        StatusCallback callback = new StatusCallback() {
            @Override
            public void onStatusUpdate(String title, int tag, String msg) {
                Log.i("responseCode", Integer.toString(tag));
            }

            @Override
            public void onMessage(String message, String title) {
                if(message.length()>0)
                    addToCart(message);
            }
        };
        new ApiRequests(callback, params, getScrumbler().getString(R.string.api_get_variant_info_by_variant_id), title, Request.Priority.IMMEDIATE);
    }

    /**
     * Rebuilds the cart as newCart. Each entry with a different id is copied in order. An entry
     * with the fetched id is left out, and its quantity plus one (or 2 if it had none) is put on
     * the fetched object, which is then appended last. Example: cart [A(q3), B] plus A gives [B,
     * A(q4)]. Input that isn't valid JSON leaves the stored cart unchanged.
     */
    public final void addToCart(String variantInfo){
        try{
            JSONObject vInfo = new JSONObject(variantInfo);
            String cartListString = Prefs.pull(getMyActivity(), "cartlist", "[]");
            Log.i("existing cart", cartListString);
            try{
                JSONArray cartList = new JSONArray(cartListString);
                JSONArray newCart = new JSONArray();
                for(int i = 0; i < cartList.length(); i++){
                    String vId = cartList.getJSONObject(i).optString("id");
                    if(vInfo.optString("id").equals(vId)) {
                        int newQuantity = cartList.getJSONObject(i).optString("quantity").isEmpty() ? 2
                                : Integer.parseInt(cartList.getJSONObject(i).optString("quantity")) + 1;
                        vInfo.put("quantity", newQuantity);
                    } else newCart.put(cartList.getJSONObject(i));

                }
                newCart.put(vInfo);
                Log.i("new cart", newCart.toString());
                Prefs.store(getMyActivity(), "cartlist", newCart.toString());
                renderCart(newCart.toString());
            } catch (JSONException e){e.printStackTrace();}

        }catch (JSONException e){e.printStackTrace();}
    }

    /**
     * For each entry, it parses the "value" field as its own JSON string holding currency_code and
     * amount. A missing quantity counts as 1, and the total is the sum of amount times quantity.
     * Example: 10.00 ×2 and 5.50 ×1 give 25.5.
     */
    public void renderCart(String data){
        try{
            double total = 0.0;
            String currencyCode = "";
            JSONArray cartArray = new JSONArray(data);
            items.clear();
            if(cartArray.length()>0){
                for(int i =0; i < cartArray.length(); i++){
                    JSONObject value = new JSONObject(cartArray.getJSONObject(i).optString("value"));
                    int qty = Integer.parseInt(cartArray.getJSONObject(i).optString("quantity").equals("") ? "1"
                            : cartArray.getJSONObject(i).optString("quantity"));
                    String qtyString = String.format(Locale.getDefault(), "%d", qty);
                    String priceWithCurrency = value.optString("currency_code") + " " + value.optString("amount");
                    currencyCode = value.optString("currency_code");
                    total = total+(Double.parseDouble(value.optString("amount")) * qty);
                    CartItem cartItem = new CartItem(cartArray.getJSONObject(i).optString("id") ,
                            cartArray.getJSONObject(i).optString("image_url"),
                            cartArray.getJSONObject(i).optString("name"),
                            cartArray.getJSONObject(i).optString("description"),
                            priceWithCurrency,
                            qtyString
                    );
                    items.add(cartItem);
                }
                // Locale.ENGLISH keeps a dot as the decimal separator on any device. The currency
                // code comes from the last entry and has no space before the number, so the
                // example above shows the code followed by "25.50".
                amountText.setText(String.format(Locale.ENGLISH, "%s%.2f", currencyCode, total));
            }else {
                // An empty array hides the subtotal and the list and shows the empty-cart text
                // instead.
                subtotalLayout.setVisibility(View.GONE);
                cartList.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
            // The adapter is notified in both branches, so clearing the cart also removes the rows
            // shown.
            cartAdapter.notifyDataSetChanged();

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Turns the stored cart into the reserve request array of {voucher_variant_id, quantity}.
     * Quantity is always sent as a string, and a missing quantity becomes "1". An empty cart falls
     * back to one entry for SessionStore's VariantId with quantity "1". Returns "" only when
     * building the JSON fails.
     */
    public final String buildCartJson(){
        String cart = "";
        try {
            cart = Prefs.pull(getMyActivity(), "cartlist", "[]");
            JSONArray cartArray = new JSONArray(cart);
            JSONArray array = new JSONArray();
            if(cartArray.length()>0){
                for(int i =0 ; i < cartArray.length(); i++){
                    JSONObject item = new JSONObject();
                    item.put("voucher_variant_id", cartArray.getJSONObject(i).optString("id"));
                    item.put( "quantity", cartArray.getJSONObject(i).optString("quantity").equals("") ? "1"
                            :  cartArray.getJSONObject(i).optString("quantity"));
                    array.put(item);
                }
            } else {
                JSONObject item = new JSONObject();
                item.put("voucher_variant_id", SessionStore.data.get("VariantId"));
                item.put( "quantity", "1");
                array.put(item);
            }
            return array.toString();

        } catch (JSONException e){
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_voucher_cart, container, false);
        setupViews(v);
        return v;
    }

    /**
     * Holds display-ready strings for one cart row. The constructor accepts an id but does not
     * keep it.
     */
    public class CartItem{
        public String imageUrl;
        public String title;
        public String description;
        public String price;
        public String quantity;
        public CartItem(String id, String image, String title, String description, String price, String quantity){
            this.imageUrl = image;
            this.title = title;
            this.description = description;
            this.price = price;
            this.quantity = quantity;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getPrice() {
            return price;
        }

        public String getQuantity() {
            return quantity;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Binds CartItem rows to adapter_voucher_purchase views. Plus and minus clicks go back to the
     * fragment's adjustQuantity.
     */
    public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder>{
        public List<CartItem> items;
        public CartAdapter(List<CartItem> items){
            this.items = items;
        }
        @Override
        public CartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_voucher_purchase, parent, false);
            CartViewHolder holder = new CartViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(CartViewHolder holder, int position) {
            CartItem item = items.get(position);
            holder.titleText.setText(item.getTitle());
            // The description is HTML, so it is loaded into a WebView with no base URL rather than
            // set as plain text.
            holder.descriptionView.loadDataWithBaseURL(null, item.getDescription(), "text/html", "utf-8",null);
            holder.priceText.setText(item.getPrice());
            holder.quantityText.setText(item.getQuantity());
            // The quantity goes into both quantityText and unitQtyText. The holder hides
            // quantityText, so unitQtyText is the one the user sees.
            holder.unitQtyText.setText(item.getQuantity());
            com.bumptech.glide.Glide.with(getMyActivity()).load(item.getImageUrl()).apply(new com.bumptech.glide.request.RequestOptions().fitCenter()).into(holder.image);
            // The listeners capture the position at bind time. adjustQuantity rerenders the whole
            // list and calls notifyDataSetChanged, so rows are rebound with fresh positions after
            // each change.
            holder.addButton.setOnClickListener(v -> onPlusClick(position, v));

            holder.minusButton.setOnClickListener(v -> onMinusClick(position, v));

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private void onPlusClick(int position, View v) {
            adjustQuantity(false, position);
        }

        private void onMinusClick(int position, View v) {
            adjustQuantity(true, position);
        }

        public class CartViewHolder extends RecyclerView.ViewHolder{
            public ImageView image;
            public TextView titleText;
            public WebView descriptionView;
            public TextView priceText;
            public TextView termsText;
            public TextView quantityText;
            public Button addButton;
            public Button minusButton;
            public TextView unitQtyText;

            /**
             * Looks up the row views once per holder. The quantity and terms views are hidden
             * here, so binding only sets their contents.
             */
            public CartViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.img_voucher);
                ImageView imageBottom = itemView.findViewById(R.id.img_voucher_bottom);
                titleText = itemView.findViewById(R.id.txt_title);
                descriptionView = itemView.findViewById(R.id.wv_description);
                priceText = itemView.findViewById(R.id.txt_price);
                quantityText = itemView.findViewById(R.id.txt_quantity);
                quantityText.setVisibility(View.GONE);
                termsText = itemView.findViewById(R.id.txt_term_conditions);
                termsText.setVisibility(View.GONE);
                termsText.setOnClickListener(v -> {});
                addButton = itemView.findViewById(R.id.btn_add);
                minusButton = itemView.findViewById(R.id.btn_minus);
                unitQtyText = itemView.findViewById(R.id.tv_unit_qty);
            }
        }
    }
}
