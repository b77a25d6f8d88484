/*
 * Shows entertainment categories and their top-up amounts, and hands the chosen product to the
 * payment flow. Each resume fetches the category list from the API, which fills a list shared with
 * the category adapter. Binding a category row that the adapter reports as selected stores its id
 * and fetches that category's products into a second shared list. Binding a selected product row
 * copies its codes into fragment fields and fills two read-only fields. The top-up button checks
 * those fields, writes them into the static PaymentData.params map and moves on to account
 * selection.
 */
package app.entertainment;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import com.android.volley.Request;

import app.ui.SelectableAdapter;
import app.accountselection.AccountSelectionFragment;
import app.accountselection.AppFragment;
import app.auth.StatusCallback;
import app.api.ApiRequests;
import wallet.app.core.utils.PaymentData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The inner adapter classes write categoryId, productCode, denoCode and the two edit texts of this
 * fragment directly, so binding a row changes fragment-wide state.
 */
public class EntertainmentFragment extends AppFragment {


    private Button topUpButton;
    private RecyclerView productRecycler, categoryRecycler;
    private EditText productDescEdit, priceEdit;
    /**
     * Each adapter is built on the same list instance that the populate methods clear and refill,
     * so these lists must be mutated in place and never reassigned, or the adapters would keep
     * showing the old lists.
     */
    private List<Category> categories = new ArrayList<>();
    private List<Product> products = new ArrayList<>();
    private CategoryAdapter categoryAdapter = new CategoryAdapter(categories);
    private ProductAdapter productAdapter = new ProductAdapter(products);
    /**
     * Nothing writes this field after it is set to 0, so refreshSelections always targets index 0
     * in both adapters.
     */
    int lastCheckPosition = 0;
    /**
     * Holds the last parsed response array; it is read only inside the populate method that parses
     * it.
     */
    private JSONArray categoriesJson, productsJson;
    /**
     * productCode and denoCode stay null until some product row is bound as selected, and the
     * top-up click relies on that null check; categoryId is set the same way by a selected
     * category row.
     */
    private String productCode, denoCode, categoryId;


    /**
     * Runs after onCreateView, so the edit texts and recyclers exist before any category response
     * can arrive and bind rows.
     */
    @Override
    public void onResume(){
        // Any progress dialog still open from the previous screen is closed here, because
        // loadCategories itself never opens one.
        super.onResume();

        ((BaseActivity) getActivity()).dismissProgressDialog();

        // Categories are fetched again on every resume, including a return from account selection.
        loadCategories();
    }

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_entertainment, container, false);

        // Views are wired here rather than in onResume, so listeners and adapters are attached
        // once per created view.
        setupViews(view);

        return view;
    }

    /**
     * Sends no parameters under the tag "getProductCategories". No method is called on the
     * ApiRequests instance after it is built; the callback alone handles the outcome.
     */
    private void loadCategories(){
        HashMap<String, String> param = new HashMap<>();

        ApiRequests apiRequests = new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String tag, int statusCode, String message) {
                ((BaseActivity) getActivity()).dismissProgressDialog();
                // Every status reported here leads to the same unavailable dialog, whatever the
                // code.
                Log.i("responseCode", statusCode + "");
                switch (statusCode) {
                    // A 404 gets the same dialog as any other status, plus a "No product found."
                    // toast.
                    case 404:
                        showConfirmDialog("Service Temporary Unavailable", "Please try again later.", true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Only the positive OK button leaves the screen, restarting
                                // HomeActivity through startActivityClearTask; any other button
                                // just closes the dialog.
                                if(which == DialogInterface.BUTTON_POSITIVE){

                                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                }

                            }
                        });
                        Toast.makeText(getActivity(), "No product found.", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        showConfirmDialog("Service Temporary Unavailable", "Please try again later.", true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if(which == DialogInterface.BUTTON_POSITIVE){

                                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                }

                            }
                        });
                        break;
                }
            }

            @Override
            public void onMessage(String response, String tag) {
                ((BaseActivity) getActivity()).dismissProgressDialog();
                try {

                    // The tag is compared with the one passed to the constructor, so only the
                    // category response is parsed here; an empty body is skipped and the current
                    // category list stays as it was.
                    if(tag.equalsIgnoreCase("getProductCategories")) {

                        if(response.length() > 0) {

                            populateCategories(response);
                        }
                    }


                } catch (Exception e){
                    ((BaseActivity) getActivity()).dismissProgressDialog();
                    e.printStackTrace();
                }
            }

        }, param, getString(R.string.api_get_product_categories), "getProductCategories", Request.Priority.NORMAL, 1);
    }

    /**
     * Example: the body [{"cat_id":"2","category":"Games"}] becomes one Category("2", "Games"),
     * which binds with the games icon. A missing key gives an empty string through optString.
     */
    private void populateCategories(String response){
        try {

            // If the body is not a JSON array, the JSONException is thrown here, before the clear,
            // so the old list stays on screen.
            categoriesJson = new JSONArray(response);

            // Clearing first makes each response replace the list rather than append to it.
            categories.clear();
            for(int i = 0; i < categoriesJson.length(); i++)
                categories.add(new Category(categoriesJson.optJSONObject(i).optString("cat_id"), categoriesJson.optJSONObject(i).optString("category")));

            // Rebinding all rows is what makes a selected category row call loadProducts.
            categoryAdapter.notifyDataSetChanged();

        } catch (JSONException e) {

            e.printStackTrace();
        }
    }
    
    /**
     * Unlike loadCategories, this opens the progress dialog itself, and both callbacks close it.
     * The category id goes under "cat_id", with the tag "getProductList".
     */
    private void loadProducts(String categoryId){

        ((BaseActivity) getActivity()).showProgressDialog();

        HashMap<String, String> param = new HashMap<>();
        param.put("cat_id", categoryId);

        ApiRequests apiRequests = new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String tag, int statusCode, String message) {

                ((BaseActivity) getActivity()).dismissProgressDialog();
                Log.i("responseCode", statusCode + "");
                // A 404 means no amounts for the category, a 500 shows the server's own message
                // text, and any other code gets a generic toast. None of these clear the products
                // left from an earlier category.
                switch (statusCode) {
                    case 404:
                        Toast.makeText(getActivity(), "No product top up amount found.", Toast.LENGTH_LONG).show();
                        break;
                    case 500:
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(getActivity(), "Can't get product top up amount.", Toast.LENGTH_LONG).show();
                        break;
                }
            }

            @Override
            public void onMessage(String response, String tag) {
                ((BaseActivity) getActivity()).dismissProgressDialog();
                try {

                    // Only a response carrying the product tag is parsed, and an empty body leaves
                    // the current product list in place.
                    if(tag.equalsIgnoreCase("getProductList")) {

                        if(response.length() > 0) {

                            populateProducts(response);
                        }
                    }


                } catch (Exception e){
                    ((BaseActivity) getActivity()).dismissProgressDialog();
                    e.printStackTrace();
                }

            }

        }, param, getString(R.string.api_get_product_list), "getProductList", Request.Priority.NORMAL, 0);
    }

    /**
     * The constructor takes fields in the order description, deno_code, prod_code, deno_amt.
     * Example: {"prod_desc":"Steam 10","deno_code":"D1","prod_code":"STMW10","deno_amt":"10"}
     * becomes a Product that binds with the Steam icon and shows "10.00" when selected.
     */
    private void populateProducts(String response){

        try {

            productsJson = new JSONArray(response);

            // Refilled in place so that productAdapter, which holds this same list, sees the new
            // items.
            products.clear();
            for(int i = 0; i < productsJson.length(); i++){

                products.add(new Product(productsJson.optJSONObject(i).optString("prod_desc"), productsJson.optJSONObject(i).optString("deno_code"), productsJson.optJSONObject(i).optString("prod_code"), productsJson.optJSONObject(i).optString("deno_amt")));
            }

            // Rebinding lets the row marked selected refill the description and price fields for
            // the new category.
            productAdapter.notifyDataSetChanged();

        }catch (Exception e){

            e.printStackTrace();
        }
    }

    /**
     * The toolbar title is set each time the view is built, since the host activity owns the
     * toolbar.
     */
    private void setupViews(View view){

        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_entertainment));

        productDescEdit = view.findViewById(R.id.edt_product_desc);
        // Both fields only display the selected product. With no input type and disabled, the
        // keyboard cannot edit them, and only product binding sets their text.
        productDescEdit.setInputType(InputType.TYPE_NULL);
        productDescEdit.setEnabled(false);

        priceEdit = view.findViewById(R.id.edt_price);
        priceEdit.setInputType(InputType.TYPE_NULL);
        priceEdit.setEnabled(false);

        // Setup layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);

        // The category list scrolls horizontally; its layout manager is not shared with the
        // product list, because a RecyclerView needs its own.
        categoryRecycler = view.findViewById(R.id.prodRecyclerView);
        categoryRecycler.setLayoutManager(mLayoutManager);
        categoryRecycler.setHasFixedSize(true);
        // Up to 30 off-screen category rows are kept bound, which reduces rebinding and so reduces
        // repeat product requests from selected rows.
        categoryRecycler.setItemViewCacheSize(30);
        categoryRecycler.setDrawingCacheEnabled(true);
        categoryRecycler.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);
        categoryRecycler.setScrollbarFadingEnabled(true);
        categoryRecycler.setAdapter(categoryAdapter);

        topUpButton = view.findViewById(R.id.btn_mobility_topup);
        topUpButton.setOnClickListener(topUpClickListener);

        // Setup layout manager
        productRecycler = view.findViewById(R.id.subProdRecyclerView);
        // A separate horizontal manager is needed because a layout manager can serve only one
        // RecyclerView.
        RecyclerView.LayoutManager productLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        productRecycler.setLayoutManager(productLayoutManager);
        productRecycler.setHasFixedSize(true);
        // The cache size is taken from the category count at the moment the view is built, not
        // from the number of products.
        productRecycler.setItemViewCacheSize(categories.size());
        productRecycler.setScrollbarFadingEnabled(true);
        productRecycler.setAdapter(productAdapter);

        // A tap first moves the category selection, then resets the product selection to index 0,
        // so a new category starts with its first amount chosen once its products arrive.
        categoryRecycler.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), categoryRecycler, new ClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                selectCategory(position);

                selectProduct(0);
            }

            @Override
            public void onItemLongClick(View view, int position) {


            }
        }));

        // A tap and a long press do the same thing on the product list: they select that amount.
        productRecycler.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), productRecycler, new ClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                selectProduct(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {

                selectProduct(position);
            }
        }));



        // Selects index 0 in both adapters before any data exists, so that when rows first bind,
        // position 0 is the one reported as selected.
        refreshSelections();

    }

    /**
     * Always selects index 0 in both lists, because lastCheckPosition is never changed.
     */
    private void refreshSelections(){

        selectCategory(lastCheckPosition);

        selectProduct(lastCheckPosition);
    }

    /**
     * Keeps at most one category selected: when exactly one is marked, it is cleared before the
     * new position is toggled. Example: with row 2 selected, a tap on row 4 clears row 2 and then
     * toggles row 4.
     */
    private void selectCategory(int position){

        if (categoryAdapter.getSelectedItemCount() == 1) {

            categoryAdapter.clearSelections();
        }

        categoryAdapter.toggleSelection(position);
    }

    /**
     * Same single-selection rule as selectCategory, applied to the product adapter.
     */
    private void selectProduct(int position){

        if (productAdapter.getSelectedItemCount() == 1) {

            productAdapter.clearSelections();
        }

        productAdapter.toggleSelection(position);
    }

    /**
     * Handles only the top-up button's id; a click from any other view reaching this listener does
     * nothing.
     */
    private View.OnClickListener topUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_mobility_topup:

                    ((BaseActivity) getActivity()).hideKeyboard();

                    // The guard depends on both codes still being null until a product row has
                    // been bound as selected.
                    if (productCode == null || denoCode == null) {
                        Toast.makeText(getActivity(), "Please select a product.", Toast.LENGTH_LONG).show();
                        break;
                    }

                    // PaymentData.params is static, so these keys outlive this fragment and the
                    // account selection screen reads them from there. "from" and "entry_point" are
                    // fixed values for this screen.
                    PaymentData.params.put("from", "entertainment");
                    PaymentData.params.put("prod_code", productCode);
                    PaymentData.params.put("deno_code", denoCode);
                    PaymentData.params.put("entry_point", "1");
                    PaymentData.params.put("cat_id", categoryId);
                    // The amount sent is the formatted text of the price field, for example
                    // "10.00" for a deno_amt of "10", not the raw API string.
                    PaymentData.params.put("deno_amt", priceEdit.getText().toString().trim());

                    // The boolean passed to replaceFragment is true here.
                    replaceFragment(new AccountSelectionFragment(), true);

                    break;
            }
        }
    };

    /**
     * Holds one category from the API; the id is kept as a string and is what the icon switch and
     * the product request use.
     */
    public class Category {
        private String categoryId, categoryName;

        public Category(String categoryId, String categoryName) {

            this.categoryId = categoryId;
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
     * Reads the fragment's categories list through its own reference to the same instance.
     */
    public class CategoryAdapter extends SelectableAdapter<CategoryAdapter.CategoryViewHolder> {

        private List<Category> categories;

        public CategoryAdapter(List<Category> categories) {
            this.categories = categories;
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.adapter_category, parent, false);

            return new CategoryViewHolder(itemView);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            Category category = categories.get(position);
            holder.titleView.setText(category.getCategoryName());

            // Ids "1" to "4" map to video, games, music and news icons; any other id leaves the
            // image view untouched, so a recycled holder keeps the icon it had before.
            switch (category.getCategoryId()){
                case "1":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_video));
                    break;

                case "2":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_games));
                    break;

                case "3":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_music));
                    break;

                case "4":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_news));
                    break;
            }

            // Binding a selected row has side effects: it records categoryId and starts a product
            // request. Any rebind of that row, such as scrolling it back into view or a
            // notifyDataSetChanged call, sends the request again.
            if (isSelected(position)) {

                holder.cardView.setStrokeWidth(2);
                holder.cardView.setStrokeColor(getResources().getColor(R.color.colorPrimary));
                holder.titleView.setTextColor(getResources().getColor(R.color.colorPrimary));
                categoryId = category.getCategoryId();

                loadProducts(categoryId);


            } else {
                // Resets the outline and text colour, because a recycled holder may have shown the
                // selected style before.
                holder.titleView.setTextColor(getResources().getColor(R.color.colorBlack));
                holder.cardView.setStrokeWidth(0);
                holder.cardView.setStrokeColor(null);
            }
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        public class CategoryViewHolder extends RecyclerView.ViewHolder{

            public ImageView iconView;
            public TextView titleView;
            public MaterialCardView cardView;

            public CategoryViewHolder(View view){

                super(view);
                ConstraintLayout constraintLayout = view.findViewById(R.id.cl_layout);
                titleView = view.findViewById(R.id.txt_category);
                iconView = view.findViewById(R.id.img_category);
                cardView = view.findViewById(R.id.mcv_layout);
            }
        }
    }


    /**
     * Keeps the amount as the raw API string; it is parsed to a number only when a selected row
     * fills the price field.
     */
    public class Product {
        private String description, denoCode, productCode, denoAmount;

        public Product(String description, String denoCode, String productCode, String denoAmount) {

            this.description = description;
            this.denoCode = denoCode;
            this.productCode = productCode;
            this.denoAmount = denoAmount;

        }

        public String getDenoAmount() {
            return denoAmount;
        }

        public String getDenoCode() {
            return denoCode;
        }

        public String getProductCode() {
            return productCode;
        }

        public String getDescription(){
            return description;
        }
    }

    /**
     * Its rows show amounts for the current category, and binding a selected row updates the
     * fragment's product fields.
     */
    public class ProductAdapter extends SelectableAdapter<ProductAdapter.ProductViewHolder> {


        private List<Product> products;
        /**
         * "#.00" always prints two decimals with no forced leading zero, so 10 becomes "10.00" and
         * 0.5 becomes ".50".
         */
        private DecimalFormat df = new DecimalFormat("#.00");

        public ProductAdapter(List<Product> products) {
            this.products = products;
        }

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.adapter_mobililty_product, parent, false);

            return new ProductViewHolder(itemView);
        }


        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(ProductViewHolder holder, int position) {
            Product product = products.get(position);
            // The row title shows the unformatted deno_amt under the "RM" label, so "10" appears
            // as "10", not "10.00".
            holder.titleView.setText("RM \n" + product.getDenoAmount());
            holder.titleView.setTextSize(10);

            //Entertainment Image
            switch (product.getProductCode()){
                // Several denominations of one brand share one drawable, for example MMOG5 and
                // MMOG10.
                case "MMOG5":
                case "MMOG10":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ent_mmog));
                    break;

                case "MYC150":
                case "MYC350":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ent_mycard));
                    break;

                case "SPOTP1":
                case "SPOTP3":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ent_spotify));
                    break;

                case "STAR5":
                case "STAR30":
                case "STAR60":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ent_star));
                    break;

                case "STMW5":
                case "STMW10":
                case "STMW20":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ent_steam));
                    break;

                case "JOYP100":
                case "JOYP500":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ent_ezjoy));
                    break;

                case "ACASH5":
                case "ACASH10":
                case "ACASH20":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ent_acash));
                    break;

                case "BH10":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ent_bh));
                    break;

                case "GBG10":
                case "GBG5":
                case "GBG50":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ent_gamesberry));
                    break;

                case "HM10":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ent_hm));
                    break;

                case "IFLIX":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ent_iflix));
                    break;

                case "MOL10":
                case "MOL20":
                case "MOL50":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ent_zgold));
                    break;

                case "NJP10":
                case "NJP20":
                case "NJP30":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.njoi));
                    break;

                case "NST10":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ent_nst));
                    break;

                case "YOE10":
                case "YOE20":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ent_yoe));
                    break;

                case "CBC100":
                case "CBC200":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ent_cubicard));
                    break;

                case "GRN100":
                case "GRN500":
                    holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ent_garena));
                    break;

                // An unknown product code clears the image, so a recycled holder never keeps a
                // previous product's icon.
                default:
                    holder.iconView.setImageDrawable(null);
                    break;


            }

            // A selected row copies its codes into the fragment and fills the two display fields.
            // Example: deno_amt "30" shows as "30.00". A non-numeric deno_amt makes parseDouble
            // throw NumberFormatException at this point.
            if (isSelected(position)) {

                holder.cardView.setStrokeColor(getResources().getColor(R.color.colorPrimary));
                holder.cardView.setStrokeWidth(2);
                holder.titleView.setTextColor(getResources().getColor(R.color.colorPrimary));
                denoCode = product.getDenoCode();
                productCode = product.getProductCode();
                productDescEdit.setText(product.getDescription());
                priceEdit.setText(df.format(Double.parseDouble(product.getDenoAmount())));

            } else {

                holder.titleView.setTextColor(getResources().getColor(R.color.colorBlack));
                holder.cardView.setStrokeColor(null);
                holder.cardView.setStrokeWidth(0);
            }
        }

        @Override
        public int getItemCount() {
            // Counts the fragment's products list, which is the same instance this adapter was
            // given, so both references give the same size.
            return EntertainmentFragment.this.products.size();
        }

        public class ProductViewHolder extends RecyclerView.ViewHolder{

            public ImageView iconView;
            public TextView titleView;
            public MaterialCardView cardView;

            public ProductViewHolder(View view){
                super(view);

                ConstraintLayout constraintLayout = view.findViewById(R.id.cl_adapter);
                titleView = view.findViewById(R.id.txt_title);
                iconView = view.findViewById(R.id.img_title);
                cardView = view.findViewById(R.id.mcv_adapter);
            }

        }
    }

    /**
     * Turns raw touches on a RecyclerView into item click and long-click calls, using a
     * GestureDetector to tell the two gestures apart.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {

            this.clickListener = clickListener;
            // The detector watches the list it was built with, and finds the row under a long
            // press in that list.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true for the finishing tap makes onTouchEvent report true, and
                    // that is the signal onInterceptTouchEvent uses to fire onItemClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press over an empty area between rows finds no child and fires
                    // nothing.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onItemLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            // Every intercepted event goes through the detector, but a click is reported only when
            // it lands on a row and the detector reports a completed single tap.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onItemClick(child, rv.getChildPosition(child));
            }
            // Returning false means this listener never takes the gesture, so the RecyclerView
            // keeps scrolling and flinging normally.
            return false;
        }

        /**
         * Left empty because onInterceptTouchEvent never returns true, and RecyclerView only sends
         * events here when it does.
         */
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    /**
     * Both callbacks get the touched row view and the position the RecyclerView reports for it;
     * the fragment uses only the position.
     */
    public interface ClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

}
