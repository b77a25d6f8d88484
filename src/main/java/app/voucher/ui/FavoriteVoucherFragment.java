/*
 * Shows the user's saved favourite vouchers in a list read from the "favlist" preference.
 * onCreateView inflates the layout and calls setupViews, which wires the adapter and touch
 * listener and then passes the stored JSON text to loadFavorites. loadFavorites refills the
 * vouchers list, which the fragment and VoucherAdapter share by reference, so a single
 * notifyDataSetChanged call makes the adapter draw the new contents. RecyclerItemTouchListener
 * detects taps on rows and routes them to an ItemClickCallback, whose tap handler stores the
 * chosen voucher's id in a Bundle.
 */
package app.voucher.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.accountselection.AppFragment;
import app.util.Prefs;

import java.util.ArrayList;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.DealsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteVoucherFragment extends AppFragment {

    public TextView emptyText;
    public RecyclerView recyclerView;
    public VoucherAdapter voucherAdapter;
    /**
     * Backing list for the adapter, handed over by reference in setupViews; change it in place
     * rather than reassigning it, or the adapter keeps drawing the old list.
     */
    public List<FavoriteVoucherItem> vouchers = new ArrayList<>();
    /**
     * Holds "VariantId" for the last tapped row; each tap replaces it with a fresh Bundle.
     */
    public Bundle selectedVariantArgs;

    public FavoriteVoucherFragment() {
        // Required empty public constructor
    }

    /**
     * Must run on the freshly inflated view before loadFavorites, because loadFavorites uses
     * recyclerView, emptyText and voucherAdapter, which are set here. The host activity must be a
     * DealsActivity for the title cast to succeed.
     */
    public final void setupViews(View view) {
        ((DealsActivity) getActivity()).setToolbarTitle(getString(R.string.action_wish_list));
        emptyText = view.findViewById(R.id.txt_no_voucher);
        recyclerView = view.findViewById(R.id.recyclerview);
        //adapter
        voucherAdapter = new VoucherAdapter(vouchers);
        recyclerView.setAdapter(voucherAdapter);
        //adapter listener
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), recyclerView, new ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                selectedVariantArgs = new Bundle();
                // position is the child's position from the touch listener, which indexes the same
                // vouchers list the adapter displays.
                selectedVariantArgs.putString("VariantId", vouchers.get(position).getId());
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        //data
        String favlist = Prefs.getString(getActivity(), "favlist", "[]");
        loadFavorites(favlist);
    }

    /**
     * Parses favlist as a JSON array of voucher objects and rebuilds vouchers from it. Each entry
     * supplies id, image_url, name and description directly. Its "value" field is read as text and
     * parsed again as an object, so it works whether it is stored as a nested object or as a JSON
     * string.
     */
    public final void loadFavorites(String favlist) {
        try {
            JSONArray favlistarray = new JSONArray(favlist);
            vouchers.clear();
            if (favlistarray.length() > 0) {
                for (int i = 0; i < favlistarray.length(); i++) {
                    // If an entry has no "value", optString gives "" and parsing that throws
                    // JSONException. The catch below then ends the loop, so vouchers holds only
                    // the entries before it and notifyDataSetChanged is skipped.
                    JSONObject value = new JSONObject(favlistarray.optJSONObject(i).optString("value"));
                    // For example, value {"currency_code":"USD","amount":"5.00"} gives the price
                    // "USD 5.00"; missing keys become empty strings, so a missing currency gives "
                    // 5.00".
                    String price = value.optString("currency_code") + " " + value.optString("amount");
                    vouchers.add(new FavoriteVoucherItem(favlistarray.optJSONObject(i).optString("id"), favlistarray.optJSONObject(i).optString("image_url"), favlistarray.optJSONObject(i).optString("name"), favlistarray.optJSONObject(i).optString("description"), price));
                }
            } else {
                // An empty array hides the list and shows the no-voucher text instead.
                recyclerView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }

            voucherAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voucher_favorite, container, false);
        setupViews(view);
        return view;
    }

    /**
     * Row model of display-ready strings; price arrives already formatted by loadFavorites.
     */
    public class FavoriteVoucherItem {

        public String id;
        public String imageUrl;
        public String name;
        public String description;
        public String price;

        public FavoriteVoucherItem(String id, String imageUrl, String name, String description, String price) {
            this.id = id;
            this.imageUrl = imageUrl;
            this.name = name;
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

        public String getName() {
            return name;
        }

    }

    public class VoucherAdapter extends RecyclerView.Adapter<VoucherAdapter.VoucherViewHolder> {

        public List<FavoriteVoucherItem> items;

        public VoucherAdapter(List<FavoriteVoucherItem> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(VoucherViewHolder viewHolder, int position) {
            FavoriteVoucherItem item = items.get(position);
            viewHolder.titleText.setText(item.getName());
            // The description is rendered as an HTML document with no base URL, so its markup is
            // shown rather than printed as text.
            viewHolder.descriptionWeb.loadDataWithBaseURL(null, item.getDescription(), "text/html", "utf-8", null);
            viewHolder.priceText.setText(item.getPrice());
            // Glide ties the request to the activity's lifecycle and scales the image to fit
            // inside the view.
            Glide.with(getActivity())
                    .load(item.getImageUrl())
                    .apply(new RequestOptions().fitCenter())
                    .into(viewHolder.voucherImage);
        }

        @Override
        public VoucherViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_voucher_purchase, viewGroup, false);
            return new VoucherViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class VoucherViewHolder extends RecyclerView.ViewHolder {

            public CardView cardView;
            public ImageView voucherImage;
            public TextView titleText;
            public WebView descriptionWeb;
            public TextView termsText;
            public TextView priceText;

            public VoucherViewHolder(View view) {
                super(view);
                cardView = view.findViewById(R.id.card_view);
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                voucherImage = view.findViewById(R.id.img_voucher);
                ImageView qrImage = view.findViewById(R.id.img_voucher_bottom);
                titleText = view.findViewById(R.id.txt_title);
                descriptionWeb = view.findViewById(R.id.wv_description);
                priceText = view.findViewById(R.id.txt_price);
                termsText = view.findViewById(R.id.txt_term_conditions);
                // The terms link is always hidden in this list.
                termsText.setVisibility(View.GONE);
                termsText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }
    }

    public interface ItemClickCallback {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Turns raw touches on the RecyclerView into tap and long-press callbacks that carry the
     * touched row's view and position.
     */
    public static class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

        public ItemClickCallback listener;
        public GestureDetector gestureDetector;

        public RecyclerItemTouchListener(Context context, final RecyclerView recycleView, final ItemClickCallback listener) {
            this.listener = listener;
            // Every intercepted event is fed to this detector. Because onSingleTapUp returns true,
            // onTouchEvent reports true on the finger-up of a tap, and that is what triggers
            // onItemClick.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses are reported from the detector's own callback, which finds the
                    // row under the press point.
                    View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recycleView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View childView = rv.findChildViewUnder(e.getX(), e.getY());
            // A touch between rows finds no child and is ignored, even if it completes a tap.
            if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(childView, rv.getChildPosition(childView));
            }
            // Returning false never claims the gesture, so scrolling and the row's own views still
            // receive the events.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
