/*
 * Lists the voucher variants of the campaign chosen earlier, reading its id and promo image URL
 * from SessionStore. setupViews resets page to 0 and calls fetchVouchers, and each reply goes to
 * handleVouchersResponse. That method fills two parallel collections: vouchers for display, led by
 * a banner row with a null id, and vouchersJson with the raw server objects, so adapter position p
 * matches vouchersJson index p - 1. Voucher rows offer opening the detail screen, buying, adding
 * to the cart and toggling a favourite. The cart and favourites are JSON arrays kept in Prefs
 * under "cartlist" and "favlist".
 */
package app.voucher.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.ui.EndlessScrollListener;
import app.util.Prefs;
import app.session.SessionStore;
import app.accountselection.AppFragment;

import com.android.volley.Request;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.DealsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoucherListFragment extends AppFragment {

    /**
     * Display rows shared by reference with VoucherAdapter; index 0 is the banner once a page 0
     * reply has been handled.
     */
    private List<Voucher> vouchers = new ArrayList<>();
    private VoucherAdapter voucherAdapter;
    private RecyclerView recyclerView;
    private int page;
    private TextView emptyText;
    /**
     * Raw voucher objects in server order without the banner, used to copy full records into the
     * cart and favourites; recreated on each page 0 reply.
     */
    private JSONArray vouchersJson;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_voucher_list, container ,false);
        setupViews(rootView);
        return rootView;
    }

    /**
     * Requests the current page for the campaign id stored by CampaignListFragment; the reply tag
     * is not checked here, so any non-empty message is parsed as a voucher page.
     */
    private void fetchVouchers(){

        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("CampaignId", SessionStore.values.get("CampaignId"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String tag, int status, String statusString) {
                Log.i("responseCode", String.valueOf(status));
                // As in CampaignListFragment, a 401 goes to the DealsActivity dialog, so the host
                // must be DealsActivity.
                if(status==401){
                    ((DealsActivity) getActivity()).showMessageDialog(String.valueOf(status), statusString);
                }
            }

            @Override
            public void onMessage(String text, String tag) {
                if(text.length()>0) {
                    handleVouchersResponse(text);
                }
            }
            }, params, getResources().getString(R.string.api_get_voucher_variant), "Get Voucher Variant", Request.Priority.IMMEDIATE);
    }


    private void setupViews(View view) {

        emptyText = view.findViewById(R.id.txt_no_voucher);

        recyclerView = view.findViewById(R.id.recyclerview_voucher_lists);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        voucherAdapter = new VoucherAdapter(vouchers);
        recyclerView.setAdapter(voucherAdapter);

        recyclerView.addOnItemTouchListener(new VoucherTouchListener(getActivity(), recyclerView, new VoucherClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only records the tapped variant's id in the session; the row's own click
                // handler, openDeal, does the navigation.
                SessionStore.values.put("VariantId", vouchers.get(position).getId());
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The listener's page argument is ignored; the fragment's counter is advanced so
                // fetchVouchers sends the next index.
                VoucherListFragment.this.page++;
                Log.i("load more", "current page: "+ VoucherListFragment.this.page);
                fetchVouchers();
            }
        });

        // The first load happens here, so it runs each time the view is created and always
        // restarts from page 0.
        page = 0;
        fetchVouchers();
    }


    /**
     * Downloads an image on a background thread through a plain URL stream and sets it on the
     * given view when done; any failure yields a null bitmap, which clears the view.
     */
    public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        private ImageView imageView;

        public ImageLoadTask(ImageView voucherImage) {
            this.imageView = voucherImage;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            String urlOfImage = strings[0];
            Bitmap logo = null;
            try (InputStream is = new URL(urlOfImage).openStream()) {
                logo = BitmapFactory.decodeStream(is);
            }
            catch(Exception e){ // Catch the download exception
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return logo;
        }

        protected void onPostExecute(Bitmap result) {
            imageView.setImageBitmap(result);
        }
    }


    /**
     * Parses one page of variants. On page 0 both collections are reset and the banner row is
     * inserted first, even if the page turns out empty. Non-empty pages append to both collections
     * in step. The empty-state text appears only when at most the banner is listed.
     */
    private void handleVouchersResponse(String data) {
        //parse JSONArray and display info to recyclerview

        try {
            JSONArray jsonArray = new JSONArray(data);

            if(page==0) {
                vouchersJson = new JSONArray();
                vouchers.clear();
                // the first row is the campaign's promo banner, it has no id
                vouchers.add(new Voucher(null, SessionStore.values.get("promoImageUrl"), null, null, null ));
            }

            if(jsonArray.length()>0) {
                for (int i=0; i<jsonArray.length(); i++) {
                    // The value field is read as text and parsed again as an object; for example
                    // value {"currency_code":"USD","amount":"10"} becomes the price "USD 10". A
                    // missing value or campaign field gives an empty string, whose parse throws,
                    // so the remaining items are dropped and the adapter is not refreshed.
                    JSONObject valueObj = new JSONObject(jsonArray.optJSONObject(i).optString("value"));
                    String price = valueObj.optString("currency_code") + " " + valueObj.optString("amount");
                    // The campaign field is parsed the same way; its description is markup that
                    // the row renders in a WebView.
                    String description = new JSONObject(jsonArray.optJSONObject(i).optString("campaign")).optString("description");

                    Voucher item = new Voucher(jsonArray.optJSONObject(i).optString("id"),
                            jsonArray.optJSONObject(i).optString("image_url"),
                            jsonArray.optJSONObject(i).optString("name"),
                            description, price);
                    vouchers.add(item);
                    // Appended in the same pass as the Voucher so both collections stay aligned,
                    // offset by the banner.
                    vouchersJson.put(jsonArray.opt(i));
                }
            } else {
                if(vouchers.size() <= 1) {
                    recyclerView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
            voucherAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
        e.printStackTrace();
        }
    }

    /**
     * Renders two row kinds from one layout: the banner row, recognised by its null id, and
     * regular voucher rows.
     */
    private class VoucherAdapter extends RecyclerView.Adapter<VoucherAdapter.VoucherViewHolder> {

        private List<Voucher> vouchers;

        /**
         * Click handlers are attached once per holder and find their row through
         * getAdapterPosition at click time, so a recycled holder acts on the row it currently
         * shows.
         */
        public class VoucherViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout rowLayout;
            private ImageView voucherImage;
            private TextView titleText;
            private WebView descriptionView;
            private TextView priceText;
            private Button buyButton;
            private Button addToCartButton;
            private ImageButton favoriteButton;
            private ImageView promoImage;

            public VoucherViewHolder(View view) {
                super(view);

                rowLayout = view.findViewById(R.id.ll_voucher_list);

                rowLayout.setOnClickListener((v) -> openDeal(v));

                voucherImage = view.findViewById(R.id.img_voucher);
                titleText = view.findViewById(R.id.txt_title);
                descriptionView = view.findViewById(R.id.wv_description);
                priceText = view.findViewById(R.id.txt_price);
                buyButton = view.findViewById(R.id.btn_buy_now);
                buyButton.setOnClickListener((v) -> onBuyNowClick(v));
                addToCartButton = view.findViewById(R.id.btn_add_cart);
                addToCartButton.setOnClickListener((v) -> onAddToCartClick(v));
                favoriteButton = view.findViewById(R.id.imgbtn_favorite);
                favoriteButton.setOnClickListener((v) -> onFavoriteClick(v));
                promoImage = view.findViewById(R.id.img_promo);
            }

            /**
             * Opens the detail screen with the session value "from" set to empty; the variant id
             * itself is stored by the item touch listener.
             */
            private void openDeal(View view) {
            SessionStore.values.put("from", "");
            ((DealsActivity) getActivity()).replaceFragment(new VoucherDetailFragment());
        }

            /**
             * An empty stored cart, the literal "[]", asks for confirmation before opening the
             * cart; any other stored cart opens it at once. In both paths refreshCart is set
             * before CartFragment is shown.
             */
            private void onBuyNowClick(View view) {
            String cart = Prefs.getString(getActivity(), "cartlist", "[]");
            if(cart.equals("[]")) {
                showConfirmDialog("", titleText.getText()+ " Only Deal added to cart. Do you want to proceed with payment ? ", true, getResources().getString(R.string.defaultDialogButton_OK), true,
                        getString(R.string.btn_cancel), false, false, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // -1 is DialogInterface.BUTTON_POSITIVE, the OK button.
                                if(which == -1) {
                                    SessionStore.refreshCart = true;
                                    ((DealsActivity) getActivity()).replaceFragment(new CartFragment());
                                }
                            }
                        });
            } else {
                SessionStore.refreshCart = true;
                ((DealsActivity) getActivity()).replaceFragment(new CartFragment());
            }
        }

            /**
             * Merges this row's raw voucher record into the stored cart. The record is copied from
             * vouchersJson, so setting quantity does not change the list. Entries with other ids
             * keep their order, and this voucher always ends up last. Example: cart [{id a,
             * quantity 3}, {id b}] plus a gives [{id b}, {id a, quantity 4}]. A voucher not yet in
             * the cart is appended with no quantity field.
             */
            private void onAddToCartClick(View view) {
            Toast.makeText(getActivity(), titleText.getText().toString() + " added to cart.", Toast.LENGTH_SHORT).show();

            String cart = Prefs.getString(getActivity(), "cartlist", "[]");
            Log.i("existing cart" , cart);
            try {
                JSONArray array = new JSONArray(cart);
                JSONArray newCart = new JSONArray();
                // the promo banner row has no JSON entry, so rows are shifted by one
                JSONObject jo = new JSONObject(vouchersJson.optJSONObject(getAdapterPosition()-1).toString());

                for (int i = 0; i < array.length(); i++) {
                    String itemId = array.optJSONObject(i).optString("id");
                    if (jo.optString("id").equals(itemId)) {
                        // Quantity is stored in the cart as text and parsed here; an entry with no
                        // quantity moves to 2.
                        jo.put("quantity", !array.getJSONObject(i).optString("quantity").equals("") ? Integer.parseInt(array.getJSONObject(i).optString("quantity"))+1 : 2);
                    } else {
                        newCart.put(array.getJSONObject(i));
                    }
                }
                newCart.put(jo);
                Log.i("new cart" , newCart.toString());
                Prefs.putString(getActivity(), "cartlist", newCart.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

            /**
             * Toggles this row in the stored favourites. If any stored entry has the row's id, all
             * such entries are dropped and the icon turns grey. Otherwise the raw record is
             * appended and the icon turns red. The whole list is written back in both cases.
             */
            private void onFavoriteClick(View view) {

            Boolean flag = false;

                String favorite = Prefs.getString(getActivity(), "favlist", "[]");
                try {
                    JSONArray array = new JSONArray(favorite);
                    JSONArray newFav = new JSONArray();
                    for (int i = 0; i < array.length(); i++) {
                        String itemId = array.getJSONObject(i).optString("id");
                        // vouchers includes the banner, so the adapter position is used as is here
                        // but minus one for vouchersJson below.
                        if (vouchers.get(getAdapterPosition()).getId().equals(itemId)) {
                            favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_border_gray_24dp));
                            Toast.makeText(getActivity(), titleText.getText().toString() + " removed from wish list.", Toast.LENGTH_SHORT).show();
                            flag = true;
                        } else {
                            newFav.put(array.getJSONObject(i));
                        }
                    }
                    if(!flag){
                        favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_red_24dp));
                        Toast.makeText(getActivity(), titleText.getText().toString() + " added to wish list.", Toast.LENGTH_SHORT).show();
                        newFav.put(vouchersJson.getJSONObject(getAdapterPosition()-1));
                    }
                    Prefs.putString(getActivity(), "favlist", newFav.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public VoucherAdapter(List<Voucher> voucherList) {
            this.vouchers = voucherList;
        }

        @Override
        public int getItemCount() {
            return vouchers.size();
        }

        @Override
        public VoucherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_voucher_list, parent, false);

            return new VoucherViewHolder(itemView);
        }

        /**
         * Scans the stored favourites for the row's id each time a row is bound; a stored list
         * that cannot be parsed counts as not favourite.
         */
        private boolean isFavorite(int position) {

            String favorite = Prefs.getString(getActivity(), "favlist", "[]");
            try {
                JSONArray array = new JSONArray(favorite);

                for (int i = 0; i < array.length(); i++) {
                    String itemId = array.getJSONObject(i).optString("id");
                    if (vouchers.get(position).getId().equals(itemId)) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }


        /**
         * Both row kinds set every visibility and the favourite icon explicitly because holders
         * are reused between banner and voucher rows.
         */
        @Override
        public void onBindViewHolder(VoucherViewHolder holder, int position) {
            Voucher voucher = vouchers.get(position);
            if(voucher.getId()==null) {
                // promo banner row
                holder.rowLayout.setVisibility(View.GONE);
                holder.promoImage.setVisibility(View.VISIBLE);
                // The banner image is loaded through ImageLoadTask, while voucher images below go
                // through Glide.
                new ImageLoadTask(holder.promoImage).execute(voucher.getImageUrl());
            } else {
                holder.rowLayout.setVisibility(View.VISIBLE);
                holder.promoImage.setVisibility(View.GONE);
                holder.titleText.setText(voucher.getTitle());
                // The description is loaded as HTML text with no base URL.
                holder.descriptionView.loadDataWithBaseURL(null, voucher.getDescription(),"text/html", "utf-8", null);
                holder.priceText.setText(voucher.getPrice());

                if(isFavorite(position)) {
                    holder.favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_red_24dp));
                } else {
                    holder.favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_border_gray_24dp));
                }

                com.bumptech.glide.Glide.with(getActivity())
                        .load(voucher.getImageUrl())
                        .apply(new com.bumptech.glide.request.RequestOptions().fitCenter())
                        .into(holder.voucherImage);
            }

        }
    }

    /**
     * Handles gestures the same way as CampaignTouchListener: a completed single tap over a row
     * calls onItemClick, a long press calls onItemLongClick, and touches are never consumed.
     */
    public static class VoucherTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private VoucherClickListener clickListener;

        public VoucherTouchListener(Context context, final RecyclerView recyclerView, final VoucherClickListener clickListener) {

            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onItemLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });


        }


        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onItemClick(child, rv.getChildPosition(child));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

    }

    public interface VoucherClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

    }

    /**
     * One display row; the banner row sets only imageUrl and leaves the other fields null.
     */
    public class Voucher {

        private String id;
        private String imageUrl;
        private String title;
        private String description;
        private String price;

        public Voucher(String id, String imageUrl, String title, String description, String price) {
            this.id = id;
            this.imageUrl = imageUrl;
            this.title = title;
            this.description = description;
            this.price = price;
        }

        public String getDescription() {
            return description;
        }

        public String getId() {
            return id;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getPrice() {
            return price;
        }

        public String getTitle() {
            return title;
        }
    }
}
