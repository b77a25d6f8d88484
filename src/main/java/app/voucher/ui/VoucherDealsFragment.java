/*
 * Shows a paged, filterable list of deal vouchers under a row of selectable categories, with a
 * search box. Category taps, search submits and scroll-to-load-more all send a voucher request for
 * the current filter and page. Responses are accepted only if no newer filter was chosen after the
 * request was sent. Accepted responses either replace the list (page 0) or are appended to it.
 * Each voucher row also edits JSON lists kept in Prefs under "favlist" and "cartlist", and reports
 * cart changes to the parent fragment.
 */
package app.voucher.ui;

import android.content.Context;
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
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import app.accountselection.AppFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.ui.EndlessScrollListener;
import app.ui.SelectableAdapter;
import app.util.Prefs;
import app.session.SessionStore;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.DealsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state: vouchers and voucherJson grow in step, and page, categoryId, voucherName and
 * loadGeneration together describe the list currently wanted.
 */
public class VoucherDealsFragment extends AppFragment {

    public RecyclerView categoryList, voucherList;
    public VoucherListAdapter voucherAdapter;
    public CategoryAdapter categoryAdapter;
    /**
     * Raw voucher objects, kept in the same order as vouchers so that an adapter position indexes
     * both; favorites and cart entries are copied from here.
     */
    public JSONArray voucherJson;
    public List<Voucher> vouchers = new ArrayList<>();
    public List<Category> categories = new ArrayList<>();
    public ChildFragmentListener listener;
    /**
     * page is the zero-based page of the next or latest request, and selectedIndex is the category
     * position restored when the view is rebuilt.
     */
    public int page, selectedIndex = 0;
    /**
     * Categories load only once the fragment has started and is visible to the user; these flags
     * record each half so the load runs whichever event comes second.
     */
    public Boolean visibleToUser = false, started = false;
    /**
     * Each filter-changing path leaves at most one of these non-null; if both are null the
     * unfiltered list is loaded.
     */
    public String categoryId, voucherName;
    public TextView emptyView;
    /**
     * Bumped whenever the filter or first page changes; each request captures it so that responses
     * arriving after a newer filter was chosen are dropped.
     */
    private int loadGeneration;

    public VoucherDealsFragment() {
    }

    /**
     * Must run before any load or parse, because the parse methods write into emptyView,
     * voucherList and the adapters created here.
     */
    public final void initViews(View view) {

        emptyView = view.findViewById(R.id.txt_no_voucher);
        voucherList = view.findViewById(R.id.recyclerview_voucher_lists);
        LinearLayoutManager voucherLayoutManager = new LinearLayoutManager(getActivity());
        voucherList.setLayoutManager(voucherLayoutManager);
        voucherAdapter = new VoucherListAdapter(vouchers);
        voucherList.setAdapter(voucherAdapter);
        voucherList.addOnItemTouchListener(new VoucherTouchListener(getActivity(), voucherList, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The tap position indexes vouchers directly, so this relies on the adapter
                // showing that list unchanged.
                SessionStore.data.put("VariantId", vouchers.get(position).getId());
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        voucherList.addOnScrollListener(new EndlessScrollListener(voucherLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The generation is not bumped here, so in-flight responses for earlier pages of
                // the same filter still count. For example, with page 1 loaded, a scroll request
                // for page 2 is appended when it arrives.
                ++VoucherDealsFragment.this.page;
                Log.i("load more", "current page: " + VoucherDealsFragment.this.page);
                // Follows the same priority as parseCategories: category first, then search, then
                // unfiltered.
                if (categoryId != null)
                    loadVouchersForCategory(categoryId);
                else if (voucherName != null)
                    searchVouchers(voucherName);
                else
                    loadVoucherPage();
            }
        });
        categoryList = view.findViewById(R.id.recyclerview_category);
        categoryAdapter = new CategoryAdapter(categories);
        categoryList.setAdapter(categoryAdapter);
        categoryList.addOnItemTouchListener(new VoucherTouchListener(getActivity(), categoryList, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A category tap starts a new first page and clears any search. The generation
                // bump makes older category or search responses stale.
                page = 0;
                ++loadGeneration;
                voucherName = null;
                // The "All Deals" entry has an empty id, not null, so later pages go through
                // loadVouchersForCategory without a categoryId parameter.
                categoryId = categories.get(position).getId();
                loadVouchersForCategory(categoryId);
                selectCategoryItem(position);

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        SearchView searchView = view.findViewById(R.id.search_view);
        // Tapping anywhere on the collapsed search view expands it, not just its icon.
        searchView.setOnClickListener(v -> searchView.setIconified(false));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query replaces any category filter and starts again at page 0 under
                // a new generation.
                page = 0;
                ++loadGeneration;
                categoryId = null;
                voucherName = query;
                searchVouchers(query);
                // Returning false lets SearchView also run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                return false;
            }
        });
    }

    /**
     * Requests one page of vouchers whose name matches the query. The response goes through the
     * same tag and generation check as the other voucher loads.
     */
    public final void searchVouchers(String voucherName) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("voucherName", voucherName);
        // The page and generation are captured now, because the fields may change before the
        // response arrives.
        final int requestPage = page, generation = loadGeneration;
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String response, int status, String message) {
                // A 401 status opens a message dialog on the host activity. This assumes the host
                // is a DealsActivity, or the cast fails.
                if (status == 401) {
                    ((DealsActivity) getActivity()).showMessageDialog(String.valueOf(status), message);
                }
            }

            @Override
            public void onMessage(String response, String tag) {
                // Only a non-empty response for the voucher tag and the current generation is
                // parsed. With generation captured as 3, a tap that raised loadGeneration to 4
                // makes this response be ignored.
                if (tag.equals("Get Voucher Variant") && response.length() > 0 && generation == loadGeneration) {
                    parseVouchers(response, requestPage);
                }
            }
        }, params, getResources().getString(R.string.api_get_voucher_variant), "Get Voucher Variant", com.android.volley.Request.Priority.NORMAL);
    }

    /**
     * Together with onStart, this triggers loadCategories each time the fragment becomes visible
     * after it has started.
     */
    @Override
    public void setUserVisibleHint(boolean menuVisibile) {
        super.setUserVisibleHint(menuVisibile);
        visibleToUser = menuVisibile;
        if (started && visibleToUser) {
            loadCategories();
        }
    }

    /**
     * Re-applies the remembered selection to a newly created categoryAdapter.
     */
    public final void reloadSelectedCategory() {
        selectCategoryItem(selectedIndex);
    }

    /**
     * Single selection: if exactly one item is already selected it is cleared, then the new
     * position is toggled on. If the count is zero or above one, nothing is cleared first.
     */
    public final void selectCategoryItem(int position) {
        if (categoryAdapter.getSelectedItemCount() == 1) {
            categoryAdapter.clearSelections();
        }
        selectedIndex = position;
        categoryAdapter.toggleSelection(position);
    }

    /**
     * Sends no parameters and ignores status updates. Only a non-empty "Get Category" response
     * reaches parseCategories.
     */
    public final void loadCategories() {
        HashMap<String, String> params = new HashMap<>();
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String response, int status, String message) {

            }

            @Override
            public void onMessage(String response, String tag) {
                if (tag.equals("Get Category") && response.length() > 0) {
                    parseCategories(response);
                }
            }
        }, params, getResources().getString(R.string.api_get_category), "Get Category", com.android.volley.Request.Priority.NORMAL);
    }

    /**
     * Rebuilds the category list and then reloads the first page of vouchers under the existing
     * filter. So every category load also refreshes the voucher list.
     */
    public final void parseCategories(String response) {
        try {
            JSONArray categoryArray = new JSONArray(response);
            // The list is cleared and rebuilt in place because categoryAdapter holds this same
            // List object. A synthetic "All Deals" entry with an empty id always sits at position
            // 0.
            categories.clear();
            //All Deals Category
            categories.add(new Category("", "All Deals"));
            for (int i = 0; i < categoryArray.length(); i++) {
                //Main Categories
                categories.add(new Category(categoryArray.getJSONObject(i).optString("id"), categoryArray.getJSONObject(i).optString("category_name")));
            }
            categoryAdapter.notifyDataSetChanged();
            // Once categories arrive, the first page is requested again for whichever filter is set.
            page = 0;
            // Any voucher response still in flight from before this point is now stale and is
            // discarded.
            ++loadGeneration;
            if (categoryId != null)
                loadVouchersForCategory(categoryId);
            else if (voucherName != null)
                searchVouchers(voucherName);
            else
                loadVoucherPage();
        } catch (JSONException e) {
            // On malformed JSON the categories may be partly rebuilt and no voucher reload is
            // sent.
            e.printStackTrace();
        }
    }

    /**
     * Unfiltered load of the current page, with the same capture-and-check scheme as
     * searchVouchers.
     */
    public final void loadVoucherPage() {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        final int requestPage = page, generation = loadGeneration;
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String response, int status, String message) {
                if (status == 401) {
                    ((DealsActivity) getActivity()).showMessageDialog(String.valueOf(status), message);
                }
            }

            @Override
            public void onMessage(String response, String tag) {
                if (tag.equals("Get Voucher Variant") && response.length() > 0 && generation == loadGeneration) {
                    parseVouchers(response, requestPage);
                }
            }
        }, params, getResources().getString(R.string.api_get_voucher_variant), "Get Voucher Variant", com.android.volley.Request.Priority.NORMAL);
    }

    /**
     * The parameter shadows the field; callers pass the field's value.
     */
    public final void loadVouchersForCategory(String categoryId) {

        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        // An empty id, the "All Deals" entry, sends only the page, so the server receives the same
        // request as loadVoucherPage.
        if (!categoryId.isEmpty())
            params.put("categoryId", categoryId);

        final int requestPage = page, generation = loadGeneration;
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String response, int status, String message) {
                if (status == 401) {
                    ((DealsActivity) getActivity()).showMessageDialog(String.valueOf(status), message);
                }
            }

            @Override
            public void onMessage(String response, String tag) {
                if (tag.equals("Get Voucher Variant") && response.length() > 0 && generation == loadGeneration) {
                    parseVouchers(response, requestPage);
                }
            }
        }, params, getResources().getString(R.string.api_get_voucher_variant), "Get Voucher Variant", com.android.volley.Request.Priority.NORMAL);
    }

    /**
     * Uses the current page field rather than a captured one, so a call made after page changed is
     * treated as that page.
     */
    public final void parseVouchers(String response) {
        parseVouchers(response, page);
    }

    /**
     * Parses a JSON array of vouchers. Page 0 replaces both vouchers and voucherJson. Any other
     * page appends to them.
     */
    private void parseVouchers(String response, int requestPage) {
        try {
            JSONArray voucherArray = new JSONArray(response);

            // voucherJson is created here, so it is non-null only after a page-0 response has been
            // parsed.
            if (requestPage == 0) {
                vouchers.clear();
                voucherJson = new JSONArray();
            }

            // A non-empty page shows the list and hides the empty message. The visibility calls
            // repeat for each item but have the same effect each time.
            if (voucherArray.length() > 0) {
                for (int i = 0; i < voucherArray.length(); i++) {
                    voucherList.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);

                    // The "value" and "campaign" fields hold JSON text that is parsed a second
                    // time. If one cannot be parsed, the JSONException stops the loop: items
                    // already added stay in the list, but notifyDataSetChanged is skipped.
                    JSONObject valueObject = new JSONObject(voucherArray.getJSONObject(i).optString("value"));
                    // Builds the display price from currency code, a space and the amount;
                    // currency_code "ABC" with amount "5" gives "ABC 5".
                    String price = valueObject.optString("currency_code")
                            .concat(" ")
                            .concat(valueObject.optString("amount"));

                    JSONObject campaignObject = new JSONObject(voucherArray.getJSONObject(i).optString("campaign"));
                    String campaign = campaignObject.optString("description");
                    // The last constructor argument, stored as the voucher's type, is the
                    // campaign's id; onBindViewHolder compares it with "thirdparty_voucher".
                    vouchers.add(new Voucher(voucherArray.getJSONObject(i).optString("id"),
                            voucherArray.getJSONObject(i).optString("image_url"),
                            voucherArray.getJSONObject(i).optString("name"),
                            campaign, price, campaignObject.optString("id")));
                    // keep voucherJson index-aligned with the vouchers list
                    voucherJson.put(voucherArray.getJSONObject(i));
                }
            } else if (vouchers.isEmpty()) {
                voucherList.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
            voucherAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * See setUserVisibleHint: loading waits until both started and visibleToUser are true.
     */
    @Override
    public void onStart() {
        super.onStart();
        started = true;
        if (visibleToUser) {
            loadCategories();
        }
    }


    /**
     * listener is null after onDetach, so this must only be called while the fragment is attached.
     */
    public final void notifyCartChanged() {
        listener.onCartChanged();
    }

    /**
     * The parent fragment, not the activity, must implement ChildFragmentListener; otherwise
     * attaching throws a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof ChildFragmentListener) {
            listener = (ChildFragmentListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnChildFragmentInteractionListener");
        }
    }

    public interface ChildFragmentListener {
        void onCartChanged();
    }


    /**
     * reloadSelectedCategory runs after initViews, so a rebuilt view highlights the same category
     * position as before.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_voucher_deals, container, false);

        initViews(rootView);
        reloadSelectedCategory();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Turns raw touches into item taps and long presses by finding the child view under the event.
     * It never consumes events, so the row's own buttons and card still receive them.
     */
    public static class VoucherTouchListener implements RecyclerView.OnItemTouchListener {

        public GestureDetector gestureDetector;
        public ItemClickListener listener;

        public VoucherTouchListener(final Context context, final RecyclerView recyclerView, ItemClickListener listener) {
            this.listener = listener;
            // The detector reports a tap through onSingleTapUp and a long press through
            // onLongPress. Tap delivery happens in onInterceptTouchEvent, and long presses are
            // handled here.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent return true for the up
                    // event of a single tap, which is what onInterceptTouchEvent treats as a
                    // click.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press over empty space finds no child and is ignored.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Every event is fed to the detector, but onItemClick fires only when the detector
            // reports a completed tap over a child.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildPosition(child));
            }
            // Always false, so RecyclerView keeps dispatching touches to its children and this
            // listener only observes them.
            return false;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

    }

    /**
     * Display values for one voucher row. The "type" field holds the campaign id given by
     * parseVouchers.
     */
    public class Voucher {
        public String id, imageUrl, name, description, price, type;

        public Voucher(String id, String imageUrl, String name, String description, String price, String type) {
            this.id = id;
            this.imageUrl = imageUrl;
            this.name = name;
            this.description = description;
            this.price = price;
            this.type = type;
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

        public String getType() {
            return type;
        }
    }

    /**
     * Holds the fragment's own vouchers list, not a copy, so changes made by parseVouchers show up
     * after notifyDataSetChanged.
     */
    public class VoucherListAdapter extends SelectableAdapter<VoucherListAdapter.VoucherViewHolder> {

        public List<Voucher> vouchers;

        public VoucherListAdapter(List<Voucher> vouchers) {
            this.vouchers = vouchers;
        }

        public class VoucherViewHolder extends RecyclerView.ViewHolder {

            public CardView card;
            public ImageView imageView;
            public TextView titleView;
            public WebView descriptionView;
            public TextView priceView;
            public Button buyNowButton, addToCartButton;
            public ImageButton favoriteButton;

            /**
             * Clears the "from" entry in SessionStore and swaps in the detail screen. The detail
             * screen is expected to use the VariantId set by the touch listener.
             */
            private void openVoucherDetail(View view) {
                SessionStore.data.put("from", "");
                ((DealsActivity) VoucherDealsFragment.this.getActivity()).replaceFragment(new VoucherDetailFragment());
            }

            /**
             * Rebuilds "favlist" without this voucher. If the voucher was not present, a copy of
             * its raw JSON is appended, so each tap flips its favorite state. The button icon and
             * toast change to match.
             */
            private void toggleFavorite(View view) {
                String list = Prefs.getString(VoucherDealsFragment.this.getActivity(), "favlist", "[]");
                try {
                    JSONArray jsonArray = new JSONArray(list);
                    boolean isExist = false;
                    JSONArray favArray = new JSONArray();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String id = jsonArray.getJSONObject(i).optString("id");
                        // Ids are compared as strings from optString. Duplicates of the same id
                        // are all dropped, with one toast for each.
                        if (vouchers.get(getAdapterPosition()).getId().equals(id)) {
                            isExist = true;
                            favoriteButton.setImageDrawable(VoucherDealsFragment.this.getResources().getDrawable(R.drawable.ic_favorite_border_gray_24dp));
                            Toast.makeText(VoucherDealsFragment.this.getActivity(), titleView.getText().toString().concat(" removed from wish list."), Toast.LENGTH_SHORT).show();
                        } else {
                            favArray.put(jsonArray.getJSONObject(i));
                        }
                    }
                    if (!isExist) {
                        favoriteButton.setImageDrawable(VoucherDealsFragment.this.getResources().getDrawable(R.drawable.ic_favorite_red_24dp));
                        Toast.makeText(VoucherDealsFragment.this.getActivity(), titleView.getText().toString().concat(" added to wish list."), Toast.LENGTH_SHORT).show();
                        // Uses the raw object at the same adapter position, which depends on
                        // voucherJson staying index-aligned with vouchers.
                        JSONObject object = voucherJson.getJSONObject(getAdapterPosition());
                        favArray.put(object);
                    }
                    // The whole list is written back each time, so other entries keep their order
                    // and the toggled voucher ends up last.
                    Prefs.putString(VoucherDealsFragment.this.getActivity(), "favlist", favArray.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            /**
             * Both branches open the cart. If the stored cart is exactly "[]",
             * SessionStore.refreshCart is also set first.
             */
            private void onBuyNow(View view) {
                if (Prefs.getString(VoucherDealsFragment.this.getActivity(), "cartlist", "[]").equals("[]")) {
                    SessionStore.refreshCart = true; ((DealsActivity) VoucherDealsFragment.this.getActivity()).replaceFragment(new CartFragment());
                } else {
                    ((DealsActivity) VoucherDealsFragment.this.getActivity()).replaceFragment(new CartFragment());
                }
            }

            /**
             * Copies this voucher's raw JSON into "cartlist". An existing entry with the same id
             * is removed and its quantity carried onto the new copy, and the parent is then told
             * the cart changed.
             */
            private void addToCart(View view) {
                Toast.makeText(VoucherDealsFragment.this.getActivity(), titleView.getText().toString().concat(" added to cart."), Toast.LENGTH_SHORT).show();
                String list = Prefs.getString(VoucherDealsFragment.this.getActivity(), "cartlist", "[]");
                try {
                    JSONArray jsonArray = new JSONArray(list);
                    JSONArray cartArray = new JSONArray();
                    // The toString round-trip makes a separate object, so setting quantity does
                    // not modify the object held in voucherJson.
                    JSONObject object = new JSONObject(voucherJson.getJSONObject(getAdapterPosition()).toString());

                    for (int i = 0; i < jsonArray.length(); i++) {
                        String id = jsonArray.getJSONObject(i).optString("id");
                        if (object.optString("id").equals(id)) {
                            // already in the cart: bump its quantity
                            int quant = !jsonArray.getJSONObject(i).optString("quantity").isEmpty() ? Integer.parseInt(jsonArray.getJSONObject(i).optString("quantity")) + 1 : 2;
                            // Quantity "3" becomes 4, and an entry with no quantity becomes 2. A
                            // first add stores no quantity, and a non-numeric quantity throws
                            // NumberFormatException, which this catch block does not handle.
                            object.put("quantity", quant);
                        } else {
                            cartArray.put(jsonArray.getJSONObject(i));
                        }
                    }

                    // The updated or new entry is always appended last, after the entries that did
                    // not match.
                    cartArray.put(object);
                    Prefs.putString(VoucherDealsFragment.this.getActivity(), "cartlist", cartArray.toString());
                    notifyCartChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public VoucherViewHolder(View view) {
                super(view);
                card = view.findViewById(R.id.card_view);
                card.setOnClickListener(this::openVoucherDetail);
                imageView = view.findViewById(R.id.img_voucher);
                titleView = view.findViewById(R.id.txt_title);
                descriptionView = view.findViewById(R.id.wv_description);
                priceView = view.findViewById(R.id.txt_price);
                buyNowButton = view.findViewById(R.id.btn_buy_now);
                buyNowButton.setOnClickListener(this::onBuyNow);
                addToCartButton = view.findViewById(R.id.btn_add_cart);
                addToCartButton.setOnClickListener(this::addToCart);
                favoriteButton = view.findViewById(R.id.imgbtn_favorite);
                favoriteButton.setOnClickListener(this::toggleFavorite);
            }
        }

        /**
         * Linear scan of the stored favorites by id. Malformed stored JSON is logged and treated
         * as not a favorite.
         */
        public final boolean isFavorite(int position) {
            boolean isFav = false;
            String list = Prefs.getString(VoucherDealsFragment.this.getActivity(), "favlist", "[]");
            try {
                JSONArray jsonArray = new JSONArray(list);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String id = jsonArray.getJSONObject(i).optString("id");
                    if (vouchers.get(position).getId().equals(id)) {
                        isFav = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return isFav;
        }

        @Override
        public void onBindViewHolder(@NonNull VoucherViewHolder holder, int position) {
            Voucher listItem = vouchers.get(position);
            holder.titleView.setText(listItem.getName());
            // The description is rendered as HTML in a WebView with a null base URL.
            holder.descriptionView.loadDataWithBaseURL(null, listItem.getDescription(), "text/html", "utf-8", null);
            holder.priceView.setText(listItem.getPrice());
            if (isFavorite(position)) {
                holder.favoriteButton.setImageDrawable(VoucherDealsFragment.this.getResources().getDrawable(R.drawable.ic_favorite_red_24dp));
            } else {
                holder.favoriteButton.setImageDrawable(VoucherDealsFragment.this.getResources().getDrawable(R.drawable.ic_favorite_border_gray_24dp));
            }
            // Add-to-cart is hidden only when the stored type equals "thirdparty_voucher"; buy-now
            // stays visible for every row.
            if (listItem.getType().equals("thirdparty_voucher")) {
                holder.addToCartButton.setVisibility(View.GONE);
            } else {
                holder.addToCartButton.setVisibility(View.VISIBLE);
            }
            // Glide loads the image into the row's ImageView, fitted to its centre.
            com.bumptech.glide.Glide.with(VoucherDealsFragment.this.getActivity())
                    .load(listItem.getImageUrl())
                    .apply(new RequestOptions().fitCenter())
                    .into(holder.imageView);

        }

        @NonNull
        @Override
        public VoucherViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_voucher_list, parent, false);
            return new VoucherViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return vouchers.size();
        }
    }

    /**
     * A category entry; the id is sent as categoryId, and an empty id means all deals.
     */
    public class Category {
        public String id, name;

        public Category(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Selection state comes from SelectableAdapter, and selectCategoryItem keeps it to a single
     * selected position.
     */
    public class CategoryAdapter extends SelectableAdapter<CategoryAdapter.CategoryViewHolder> {

        public List<Category> categories;

        public CategoryAdapter(List<Category> categories) {
            this.categories = categories;
        }

        public class CategoryViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;
            public TextView nameView;
            public MaterialCardView card;

            public CategoryViewHolder(View view) {
                super(view);
                card = view.findViewById(R.id.mcv_layout);
                ConstraintLayout layout = view.findViewById(R.id.cl_layout);
                imageView = view.findViewById(R.id.img_category);
                nameView = view.findViewById(R.id.txt_category);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
            Category category = categories.get(position);

            // Known ids "1" to "10" get their own icons; any other id, including the empty "All
            // Deals" id, gets the generic deals icon.
            switch (category.getId()) {
                case "1":
                    holder.imageView.setImageResource(R.drawable.ic_voucher_women_fashion);
                    break;
                case "2":
                    holder.imageView.setImageResource(R.drawable.ic_voucher_men_fashion);
                    break;
                case "3":
                    holder.imageView.setImageResource(R.drawable.ic_voucher_mobile_it_camera);
                    break;
                case "4":
                    holder.imageView.setImageResource(R.drawable.ic_voucher_home_electronics);
                    break;
                case "5":
                    holder.imageView.setImageResource(R.drawable.ic_voucher_baby_kids_toys);
                    break;
                case "6":
                    holder.imageView.setImageResource(R.drawable.ic_home_living);
                    break;
                case "7":
                    holder.imageView.setImageResource(R.drawable.ic_voucher_sport_automotive);
                    break;
                case "8":
                    holder.imageView.setImageResource(R.drawable.ic_voucher_health_beauty);
                    break;
                case "9":
                    holder.imageView.setImageResource(R.drawable.ic_voucher_grocery);
                    break;
                case "10":
                    holder.imageView.setImageResource(R.drawable.ic_voucher_evoucher_more);
                    break;
                default:
                    holder.imageView.setImageResource(R.drawable.ic_deals);
                    break;
            }
            holder.nameView.setText(category.getName());

            // The selected card gets a 2-unit primary-colour stroke and primary text. The else
            // branch clears the stroke, which matters because holders are reused.
            if (isSelected(position)) {
                holder.card.setStrokeWidth(2);
                holder.card.setStrokeColor(VoucherDealsFragment.this.getResources().getColor(R.color.colorPrimary));
                holder.nameView.setTextColor(VoucherDealsFragment.this.getResources().getColor(R.color.colorPrimary));
            } else {
                holder.nameView.setTextColor(VoucherDealsFragment.this.getResources().getColor(R.color.colorBlack));
                holder.card.setStrokeWidth(0);
                holder.card.setStrokeColor(null);
            }
        }

        @NonNull
        @Override
        public CategoryAdapter.CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_category, parent, false);
            return new CategoryViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }

}
