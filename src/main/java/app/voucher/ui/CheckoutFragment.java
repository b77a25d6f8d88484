/*
 * Shows a read-only summary of the cart stored in Prefs under "cartlist": each item's image,
 * title, HTML description, price, quantity and expiry, plus a total. setupViews runs from
 * onCreateView, binds the views and renders the items. renderItems parses the same array format
 * that CartFragment writes, in which each entry's "value" is a JSON string with currency_code and
 * amount. The items list is shared with the adapter and refilled in place. Tapping the buy area
 * moves on to account selection.
 */
package app.voucher.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.AppFragment;

import app.util.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.PaymentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutFragment extends AppFragment
{
    public List<CheckoutItem> items = new ArrayList<>();
    public CheckoutAdapter adapter;

    public RecyclerView itemList;
    public TextView totalText;
    public ConstraintLayout buyLayout;

    /**
     * Tapping the buy area replaces this screen with AccountSelectionFragment.
     */
    private void onBuyClick(View v){
        Intent intent = new Intent(getMyActivity(), PaymentActivity.class);
        replaceFragment(new AccountSelectionFragment(), true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_voucher_checkout, container, false);
        setupViews(v);
        return v;
    }

    public final void setupViews(View v){
        //Toolbar
        ((BaseActivity) getMyActivity()).setToolbarTitle(getString(R.string.title_checkout));
        itemList = v.findViewById(R.id.rv_checkout_cart);
        totalText = v.findViewById(R.id.tv_total);
        buyLayout = v.findViewById(R.id.cl_btn_buy);
        adapter = new CheckoutAdapter(items);
        itemList.setAdapter(adapter);
        renderItems(Prefs.pull(getMyActivity(), "cartlist", "[]"));
        buyLayout.setOnClickListener(view -> onBuyClick(view));
    }

    /**
     * Rebuilds items from the stored array and sums amount times quantity, counting a missing
     * quantity as 1. The "endDate" of each entry is carried through for the expiry line. Example:
     * amounts 10.00 ×2 and 5.50 ×1 give 25.5. That total is shown after "Total: " in red as the
     * last entry's currency code followed by the number to two places. The default locale is used,
     * so the decimal separator follows the device. An empty array hides the list.
     */
    public void renderItems(String data){
        try{
            JSONArray cartArray = new JSONArray(data);
            double total = 0.0;
            String currencyCode = "";
            items.clear();
            if(cartArray.length()>0){
                for(int i =0; i < cartArray.length(); i++){
                    JSONObject value = new JSONObject(cartArray.optJSONObject(i).optString("value"));
                    int qty = Integer.parseInt(cartArray.optJSONObject(i).optString("quantity").equals("") ? "1"
                            : cartArray.optJSONObject(i).optString("quantity"));
                    String qtyString = String.format(Locale.getDefault(), "%d", qty);
                    String priceWithCurrency = value.optString("currency_code") + " " + value.optString("amount");
                    currencyCode = value.optString("currency_code");
                    total = total+(Double.parseDouble(value.optString("amount")) * qty);
                    CheckoutItem checkoutItem = new CheckoutItem(cartArray.optJSONObject(i).optString("id") ,
                            cartArray.optJSONObject(i).optString("image_url"),
                            cartArray.optJSONObject(i).optString("name"),
                            cartArray.optJSONObject(i).optString("description"),
                            priceWithCurrency,
                            qtyString,
                            cartArray.optJSONObject(i).optString("endDate")
                    );
                    items.add(checkoutItem);
                }
                // Html.fromHtml with a flags argument exists only from API 24 (N), so older
                // devices use the one-argument form. Both branches produce the same text.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                     totalText.setText(Html.fromHtml("Total: <font color=\"#CC3333\">"
                            + String.format(Locale.getDefault(), "%s%.2f", currencyCode, total)
                                    + "</font>",  Html.FROM_HTML_MODE_COMPACT));
            }else{
                     totalText.setText(Html.fromHtml("Total: <font color=\"#CC3333\">"
                    + String.format(Locale.getDefault(), "%s%.2f", currencyCode, total)
                            + "</font>"));
                }
            }else itemList.setVisibility(View.GONE);
            // Notified even when the cart is empty, so any rows shown before are cleared.
            adapter.notifyDataSetChanged();
        }catch (JSONException e){e.printStackTrace();}
    }

    /**
     * Holds one summary row's strings. The constructor accepts an id but does not keep it. endDate
     * is stored raw and formatted only when bound.
     */
    public class CheckoutItem{
        public String imageUrl;
        public String title;
        public String description;
        public String price;
        public String quantity;
        public String endDate;
        public CheckoutItem(String id, String image, String title, String description, String price, String quantity, String endDate){
            this.imageUrl = image;
            this.title = title;
            this.description = description;
            this.price = price;
            this.quantity = quantity;
            this.endDate = endDate;
        }

        public String getDescription() {
            return description;
        }

        public String getEndDate() {
            return endDate;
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

    public class CheckoutAdapter extends RecyclerView.Adapter<CheckoutAdapter.CheckoutViewHolder>{
        public List<CheckoutItem> items;
        public CheckoutAdapter(List<CheckoutItem> items){
            this.items = items;
        }

        @Override
        public CheckoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_cart_checkout, parent, false);
            return new CheckoutViewHolder(v);
        }

        @Override
        public void onBindViewHolder(CheckoutViewHolder holder, int position) {
            CheckoutItem item = items.get(position);
            // Unlike the cart rows, the image is loaded without fitCenter.
            com.bumptech.glide.Glide.with(getMyActivity()).load(item.getImageUrl()).into(holder.image);
            holder.titleText.setText(item.getTitle());
            // The description is HTML rendered into a TextView through Html.fromHtml, split by API
            // level in the same way as the total.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
                holder.descriptionText.setText(Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            else holder.descriptionText.setText(Html.fromHtml(item.getDescription()));
            holder.priceText.setText(item.getPrice());
            // The quantity is shown with a " unit(s)" suffix, so 2 appears as "2 unit(s)".
            holder.quantityText.setText(item.getQuantity()+" unit(s)");
            // The raw endDate from the cart entry passes through formatDate before it is
            // displayed.
            holder.expireText.setText(formatDate(item.getEndDate()));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class CheckoutViewHolder extends RecyclerView.ViewHolder{
            public ImageView image;
            public TextView titleText;
            public TextView descriptionText;
            public TextView priceText;
            public TextView quantityText;
            public TextView expireText;
            /**
             * Looks up the row views once per holder. Only the views that binding writes to are
             * kept in fields.
             */
            public CheckoutViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.img_voucher);
                ImageView imageBottom = itemView.findViewById(R.id.img_voucher_bottom);
                titleText = itemView.findViewById(R.id.tv_cart_title);
                descriptionText = itemView.findViewById(R.id.txt_description);
                TextView validText = itemView.findViewById(R.id.tv_valid_til);
                expireText = itemView.findViewById(R.id.txt_expire_date);
                priceText = itemView.findViewById(R.id.txt_price);
                quantityText = itemView.findViewById(R.id.txt_quantity);
            }
        }
    }
}
