/*
 * Shows a horizontal list of insurance policies fetched from the server, lets the user pick one,
 * and collects two beneficiaries before moving on to account selection. fetchInsurances runs on
 * every onResume, and its callback passes the response body to parsePolicies, which refills the
 * shared policies list and notifies the adapter. A tap on a row goes through RecyclerTouchListener
 * to updateSelection. When the adapter binds the selected row, it writes that policy's id, title,
 * price, description and banner into the fragment's form and detail views. The Next button
 * validates the beneficiaries, stores them with insuranceId in SessionData.values, and then calls
 * replaceFragment with a new AccountSelectionFragment.
 */
package app.insurance;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

import com.android.volley.Request;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.api.ApiRequests;
import app.accountselection.AccountSelectionFragment;
import app.accountselection.AppFragment;
import app.auth.StatusCallback;
import app.session.SessionData;
import app.ui.SelectableAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;

import org.json.JSONArray;

public class InsuranceListFragment extends AppFragment {

    public RecyclerView insuranceList;
    /**
     * This one list instance is shared with the adapter: the adapter is built with it, and
     * getItemCount and onBindViewHolder read it directly. parsePolicies must therefore clear and
     * refill this object rather than assign a new list.
     */
    public List<Policy> policies = new ArrayList<>();
    public InsuranceAdapter adapter= new InsuranceAdapter(policies);
    /**
     * Holds the raw array from the last response that parsed as JSON; it is replaced only when a
     * new body parses.
     */
    public JSONArray policyArray;
    /**
     * Set only in onBindViewHolder when the selected row is bound, so it stays null until then.
     * Next stores whatever value it holds under "insurance_id".
     */
    public String insuranceId;
    /**
     * Nothing in this class changes it, so refreshSelection always reselects index 0, the first
     * policy.
     */
    public int selectedPosition = 0;


    public ConstraintLayout insuranceLayout;
    public TextInputEditText productInput;
    public TextInputEditText coverPriceInput;
    public Button nextButton;
    public TextInputEditText beneficiaryOneNameInput;
    public TextInputEditText beneficiaryOneIdInput;
    public TextInputEditText beneficiaryTwoNameInput;
    public TextInputEditText beneficiaryTwoIdInput;

    public ImageView insuranceImage;
    public TextView productNameResult;
    public TextView premiumPriceResult;
    public TextView descriptionResult;
    public ImageButton closeButton ;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public InsuranceListFragment() {
    }

    /**
     * Receives row events from RecyclerTouchListener, with the position taken from the
     * RecyclerView for the touched child.
     */
    public interface ItemClickListener {

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running on every resume reloads the list when the user returns from another screen, and
        // parsePolicies replaces the old entries instead of appending.
        fetchInsurances();
    }

    /**
     * This field is initialised when the fragment is constructed, before bindViews, so it is not
     * null when the buttons get it.
     */
    public View.OnClickListener onClickListener = this::onViewClick;

    /**
     * Turns raw touches on the RecyclerView into row clicks and long presses, so rows need no
     * click handlers of their own.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        public GestureDetector gestureDetector;
        public ItemClickListener listener;

        public RecyclerTouchListener(Context context, final RecyclerView recycleView, final ItemClickListener listener) {

            this.listener = listener;
            // Because onSingleTapUp returns true, gestureDetector.onTouchEvent returns true for
            // the up event of a single tap, and that is the moment onItemClick fires.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The long press is resolved at the press location; a press between rows finds
                    // no child and is ignored.
                    View view = recycleView.findChildViewUnder(e.getX(), e.getY());
                    if (view != null && listener != null) {
                        listener.onItemLongClick(view, recycleView.getChildPosition(view));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView e, MotionEvent motionEvent) {
            // This is null when the touch falls between rows or past the last one.
            View view = e.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

            // The && stops before the detector when there is no row under the touch, so the
            // detector only sees events that land on a row.
            if (view != null && listener != null && gestureDetector.onTouchEvent(motionEvent)) {
                listener.onItemClick(view, e.getChildPosition(view));
            }
            // Returning false never claims the gesture, so the row's own children, such as the
            // learn-more button, and the list's scrolling still receive the events. For the same
            // reason the two methods below stay empty.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_insurance, container, false);

        // This must run before the adapter binds any row, since onBindViewHolder writes to the
        // form and detail views looked up here.
        bindViews(view);

        return view;
    }

    public final void bindViews(View view) {
        insuranceList = view.findViewById(R.id.rv_insurance);

        productInput = view.findViewById(R.id.tv_insurance_product);
        coverPriceInput = view.findViewById(R.id.tv_cover_insurance_price);
        nextButton = view.findViewById(R.id.btnNext);
        beneficiaryOneNameInput = view.findViewById(R.id.tv_beneficiary_1_name);
        beneficiaryOneIdInput = view.findViewById(R.id.tv_beneficiary_1_ic);
        beneficiaryTwoNameInput = view.findViewById(R.id.tv_beneficiary_2_name);
        beneficiaryTwoIdInput = view.findViewById(R.id.tv_beneficiary_2_ic);
        // All four fields share focusChangeListener, whose only case is btnNext, so focus changes
        // on them do nothing.
        beneficiaryOneNameInput.setOnFocusChangeListener(focusChangeListener);
        beneficiaryOneIdInput.setOnFocusChangeListener(focusChangeListener);
        beneficiaryTwoNameInput.setOnFocusChangeListener(focusChangeListener);
        beneficiaryTwoIdInput.setOnFocusChangeListener(focusChangeListener);

        insuranceLayout = view.findViewById(R.id.cl_insurance);
        closeButton  = view.findViewById(R.id.insurance_btn_close);
        insuranceImage = view.findViewById(R.id.img_insurance);
        productNameResult= view.findViewById(R.id.insurance_product_name_result);
        premiumPriceResult = view.findViewById(R.id.insurance_premium_price_result);
        descriptionResult = view.findViewById(R.id.insurance_description_result);

        // Both buttons go through onViewClick, which tells them apart by view id.
        closeButton.setOnClickListener(onClickListener);
        nextButton.setOnClickListener(onClickListener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        insuranceList.setLayoutManager(linearLayoutManager);
        // This tells the RecyclerView that data changes do not alter its own size, so it skips a
        // layout pass when the contents change.
        insuranceList.setHasFixedSize(true);
        // The size is read once, here. On a first creation the list is still empty, so the cache
        // size is 0 and does not grow when parsePolicies adds items later.
        insuranceList.setItemViewCacheSize(policies.size());
        insuranceList.setScrollbarFadingEnabled(true);
        insuranceList.setAdapter(adapter);
        // Only a single tap changes the selection; long presses are received and ignored.
        insuranceList.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), insuranceList, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                updateSelection(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // The selection is marked before any data arrives. When parsePolicies later notifies the
        // adapter, the row at selectedPosition binds as selected and fills the form.
        refreshSelection();
    }

    private void onViewClick(View view) {

        // Only the close and Next buttons are routed here; any other id falls through with no
        // effect.
        switch (view.getId()) {
            case R.id.insurance_btn_close:
                // This hides only the detail panel; the list and the form stay in place.
                insuranceLayout.setVisibility(View.GONE);
                break;
            case R.id.btnNext:
                ((BaseActivity) getActivity()).hideKeyboard();
                // Nothing is stored and no navigation happens unless all four fields pass. Failing
                // fields show their own errors.
                if(validateBeneficiaries()) {
                    // These keys are how the next screen learns that the flow started from an
                    // insurance purchase and which policy was chosen.
                    SessionData.values.put("from","insurance_purchase");
                    SessionData.values.put("insurance_id",insuranceId);
                    SessionData.values.put("beneficiary_name",beneficiaryOneNameInput.getText().toString().trim());
                    // Both phone keys are stored as empty strings, because this form has no phone
                    // inputs.
                    SessionData.values.put("beneficiary_phone_no","");
                    SessionData.values.put("beneficiary_id",beneficiaryOneIdInput.getText().toString().trim());

                    SessionData.values.put("beneficiary2_name", beneficiaryTwoNameInput.getText().toString().trim());
                    SessionData.values.put("beneficiary2_phone","");
                    SessionData.values.put("beneficiary2_id", beneficiaryTwoIdInput.getText().toString().trim());

                    // This runs only after every SessionData value above is in place.
                    replaceFragment( new AccountSelectionFragment(),true);
                }

                break;
        }
    }
    /**
     * Checks all four fields without stopping at the first failure, so each bad field shows its
     * error at once. It returns true only if no check set cancel, and it returns false if any
     * exception is thrown. For example, names "Ali" and " Ali " trim to the same text, so both
     * name fields get the same-name error.
     */
    public final boolean validateBeneficiaries() {
        boolean cancel = false;
        try {

            // The emptiness check runs first, so an empty field never reaches the duplicate
            // comparison for that field.
            if (beneficiaryOneNameInput.getText().toString().trim().isEmpty()) {
                beneficiaryOneNameInput.setError(getString(R.string.error_enter_beneficiary_one_name));
                cancel = true;
            }else if (beneficiaryOneNameInput.getText().toString().trim().equals(beneficiaryTwoNameInput.getText().toString().trim()) || beneficiaryTwoNameInput.getText().toString().trim().equals(beneficiaryOneNameInput.getText().toString().trim())) {
                beneficiaryOneNameInput.setError(getString(R.string.error_same_beneficiary_name));
                cancel = true;
            }
            if (beneficiaryOneIdInput.getText().toString().trim().isEmpty()) {
               beneficiaryOneIdInput.setError(getString(R.string.error_enter_beneficiary_one_id));
                cancel = true;
            }else if (beneficiaryOneIdInput.getText().toString().trim().equals(beneficiaryTwoIdInput.getText().toString().trim()) || beneficiaryTwoIdInput.getText().toString().trim().equals(beneficiaryOneIdInput.getText().toString().trim())) {
                beneficiaryOneIdInput.setError(getString(R.string.error_same_beneficiary_id));
                cancel = true;
            }
            if (beneficiaryTwoNameInput.getText().toString().trim().isEmpty()) {
                beneficiaryTwoNameInput.setError(getString(R.string.error_enter_beneficiary_two_name));
                cancel = true;
            }else if (beneficiaryOneNameInput.getText().toString().trim().equals(beneficiaryTwoNameInput.getText().toString().trim()) || beneficiaryTwoNameInput.getText().toString().trim().equals(beneficiaryOneNameInput.getText().toString().trim())) {
                beneficiaryTwoNameInput.setError(getString(R.string.error_same_beneficiary_name));
                cancel = true;
            }
            if (beneficiaryTwoIdInput.getText().toString().trim().isEmpty()) {
                beneficiaryTwoIdInput.setError(getString(R.string.error_enter_beneficiary_two_id));
                cancel = true;
            }else if (beneficiaryOneIdInput.getText().toString().trim().equals(beneficiaryTwoIdInput.getText().toString().trim()) || beneficiaryTwoIdInput.getText().toString().trim().equals(beneficiaryOneIdInput.getText().toString().trim())) {
                beneficiaryTwoIdInput.setError(getString(R.string.error_same_beneficiary_id));
                cancel = true;
            }

            // This runs after the empty and duplicate checks, so for an ID such as "12-34" the
            // dash message replaces any earlier error on the field.
            if(beneficiaryOneIdInput.getText().toString().trim().contains("-"))
            {
                beneficiaryOneIdInput.setError(getString(R.string.error_enter_beneficiary_one_id_without_dash));
                cancel = true;
            }

            if(beneficiaryTwoIdInput.getText().toString().trim().contains("-"))
            {
                beneficiaryTwoIdInput.setError(getString(R.string.error_enter_beneficiary_two_id_without_dash));
                cancel = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return !cancel;
    }

    /**
     * Each element's fields are read with optString, which gives an empty string for a missing
     * key. Both name and title come from policy_name.
     */
    public final void parsePolicies(String responseString) {
        try  {

            // If the body is not a JSON array, this throws before the clear below, so the previous
            // list and the selection stay on screen.
            policyArray=new JSONArray(responseString);

            // Clearing first stops the fetch that runs on every resume from duplicating entries.
            policies.clear();

            for (int i = 0; i < policyArray.length(); i++) {
                // An element that is not an object makes optJSONObject return null, so this line
                // throws. The list is then left holding only the entries before it, and the notify
                // below is skipped.
                policies.add(new Policy(policyArray.optJSONObject(i).optString("policy_name"), R.drawable.affinbank, policyArray.optJSONObject(i).optString("policy_name"), policyArray.optJSONObject(i).optString("policy_description"), policyArray.optJSONObject(i).optString("policy_provider"), policyArray.optJSONObject(i).optString("policy_banner_img"), policyArray.optJSONObject(i).optString("policy_icon_img"), policyArray.optJSONObject(i).optString("price"), policyArray.optJSONObject(i).optString("id"),policyArray.optJSONObject(i).optString("policy_pdf")));
            }
            // Notifying once after all adds rebinds the rows, which also rewrites the form from
            // the selected row.
            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Reapplies the stored position; bindViews calls it so the first policy starts selected.
     */
    public final void refreshSelection() {
        updateSelection(selectedPosition);
    }

    // Only one policy stays selected: the previous choice is cleared first
    public final void updateSelection(int position) {
        // For example, with row 0 selected, a tap on row 2 clears it and toggles row 2. A tap on
        // the row that is already selected clears it and toggles it straight back, so it stays
        // selected. When the count is 0 or above 1, nothing is cleared.
        if (adapter.getSelectedItemCount() == 1) {
            adapter.clearSelections();
        }
        adapter.toggleSelection(position);
    }

    /**
     * Its only case is btnNext, which is never given this listener here, so it has no effect on
     * the four beneficiary fields.
     */
    public View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.btnNext:

                    break;

            }
        }
    };

    /**
     * Requests the policy list with no parameters from the endpoint named by the
     * api_getInsurancecList resource. The "InsuranceList" service id passed at the end is what
     * onMessage checks before parsing.
     */
    public final void fetchInsurances() {

        HashMap<String, String> params = new HashMap<>();

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String status, int responseCodeStatus, String debugMessage) {

                // The code is logged as text so it is visible whatever branch follows.
                Log.i("responseCode", responseCodeStatus + "");

                // A 404 and any other status reported here both end in the same dialog; they
                // differ only in the toast text and in whether the toast comes before or after the
                // dialog.
                if (responseCodeStatus == 404) {

                    InsuranceListFragment.this.showConfirmDialog(
                            "Service Temporary Unavailable",
                            "Please try again later.",
                            true,
                            "OK",
                            false,
                            "",
                            false,
                            false,
                            "",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the positive button acts: it restarts HomeActivity
                                    // through the host BaseActivity with the task cleared, leaving
                                    // the purchase flow.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ((BaseActivity) InsuranceListFragment.this.getActivity()).startActivityClearTask(
                                                new Intent(InsuranceListFragment.this.getActivity(), HomeActivity.class),
                                                true);
                                    }
                                }
                            });
                    Toast.makeText(InsuranceListFragment.this.getActivity(), "No product found.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(InsuranceListFragment.this.getActivity(), "Can't get product list.", Toast.LENGTH_LONG).show();
                    InsuranceListFragment.this.showConfirmDialog(
                            "Service Temporary Unavailable",
                            "Please try again later.",
                            true,
                            "OK",
                            false,
                            "",
                            false,
                            false,
                            "",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ((BaseActivity) InsuranceListFragment.this.getActivity()).startActivityClearTask(
                                                new Intent(InsuranceListFragment.this.getActivity(), HomeActivity.class),
                                                true);
                                    }
                                }
                            });
                }
            }

            @Override
            public void onMessage(String message, String serviceID) {

                try {
                    // Messages for other service ids are ignored. A null serviceID throws and is
                    // caught below.
                    if (serviceID.equalsIgnoreCase("InsuranceList")) {

                        // An empty body is handled like a failure and shows the same unavailable
                        // dialog instead of clearing the list.
                        if (message.length() > 0) {
                            parsePolicies(message);
                        } else {

                            InsuranceListFragment.this.showConfirmDialog(
                                    "Service Temporary Unavailable",
                                    "Please try again later.",
                                    true,
                                    "OK",
                                    false,
                                    "",
                                    false,
                                    false,
                                    "",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                ((BaseActivity) InsuranceListFragment.this.getActivity()).startActivityClearTask(
                                                        new Intent(InsuranceListFragment.this.getActivity(), HomeActivity.class),
                                                        true);
                                            }
                                        }
                                    });
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_getInsurancecList), "InsuranceList", Request.Priority.HIGH, 1);

    }


    /**
     * Draws one card per policy and relies on SelectableAdapter for the selection state. Binding
     * the selected row also updates the fragment's form and detail panel.
     */
    public class InsuranceAdapter extends SelectableAdapter<InsuranceAdapter.InsuranceViewHolder> {

        public List<Policy> items;

        public InsuranceAdapter(List<Policy> items) {
            // items is the same list object as policies, which the methods below read directly.
            this.items = items;
        }

        @Override
        public InsuranceViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_insurance_item, parent, false);
            return new InsuranceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(InsuranceViewHolder holder, final int position) {
            final Policy policy = policies.get(position);
            // The icon URL is api_domain, then the icon path resource, then the policy's icon file
            // name, scaled to fit within 300 by 300.
            Glide.with(InsuranceListFragment.this.getActivity()).load(InsuranceListFragment.this.getResources().getString(R.string.api_domain).concat(InsuranceListFragment.this.getResources().getString(R.string.url_path_insurance_icon)).concat(policy.getIconUrl())).apply(new RequestOptions().fitCenter().override(300, 300)).into(holder.imageView);
            holder.titleView.setText(policy.getName());

            // Both form inputs are set to gold on every bind, selected or not.
            productInput.setTextColor(InsuranceListFragment.this.getResources().getColor(R.color.colorLightGold));
            coverPriceInput.setTextColor(InsuranceListFragment.this.getResources().getColor(R.color.colorLightGold));

            // Fragment-level state changes only here. insuranceId, the form and the detail panel
            // follow whichever selected row was bound last.
            if (isSelected(position)) {
                holder.cardView.setStrokeColor(InsuranceListFragment.this.getResources().getColor(R.color.colorPrimary));
                holder.cardView.setStrokeWidth(2);
                holder.learnMoreButton.setStrokeColorResource(R.color.colorPrimary);
                holder.learnMoreButton.setStrokeWidth(2);
                insuranceId =  policy.getId();
                productInput.setText(policy.getTitle());
                coverPriceInput.setText(policy.getPrice());
                holder.titleView.setTextColor(InsuranceListFragment.this.getResources().getColor(R.color.colorPrimary));
                holder.learnMoreButton.setTextColor(InsuranceListFragment.this.getResources().getColor(R.color.colorPrimary));

                productNameResult.setText(policy.getTitle());
                premiumPriceResult.setText(policy.getPrice());
                descriptionResult.setText(policy.getDescription());

                // The banner URL is built like the icon URL, but with the banner path resource,
                // and loaded into the fragment's panel image instead of the card.
                Glide.with(InsuranceListFragment.this.getActivity())
                        .load(InsuranceListFragment.this.getResources().getString(R.string.api_domain).concat(InsuranceListFragment.this.getResources().getString(R.string.url_path_insurance_banner)).concat(policy.getBannerUrl()))
                        .apply( new RequestOptions().fitCenter())
                        .into(insuranceImage);

            } else {
                // Holders are recycled, so an unselected row must reset its colours and strokes.
                // Otherwise a holder that last showed the selected policy would keep its
                // highlight.
                holder.titleView.setTextColor(InsuranceListFragment.this.getResources().getColor(R.color.colorBlack));
                holder.learnMoreButton.setTextColor(InsuranceListFragment.this.getResources().getColor(R.color.colorBlack));
                holder.cardView.setStrokeColor(null);
                holder.cardView.setStrokeWidth(0);
                holder.learnMoreButton.setStrokeColor(null);
                holder.learnMoreButton.setStrokeWidth(0);
            }

            // A new listener is set on each bind so the click opens the policy captured for this
            // position, not one from a recycled holder.
            holder.learnMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.buttonlearn_more:
                            // The PDF link is api_domain, then the policy path resource, then
                            // pdfUrl, and it is opened with ACTION_VIEW by whatever app handles
                            // it.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(InsuranceListFragment.this.getResources().getString(R.string.api_domain).concat(InsuranceListFragment.this.getResources().getString(R.string.url_path_insurance_policy)).concat(policy.getPdfUrl())));
                            InsuranceListFragment.this.startActivity(intent);

                            break;
                    }
                }});

        }

        @Override
        public int getItemCount() {
            // The count comes from the shared policies list, so it tracks each parsePolicies
            // refill once the adapter is notified.
            return policies.size();
        }

        /**
         * Looks up the card views once per holder so that binding does not search the layout
         * again.
         */
        public class InsuranceViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public ImageView imageView;
            public MaterialCardView cardView;
            public MaterialButton learnMoreButton;

            public InsuranceViewHolder(View view) {
                super(view);
                cardView = view.findViewById(R.id.materialCardView);
                titleView = view.findViewById(R.id.txt_title);
                imageView = view.findViewById(R.id.img_title);
                view.findViewById(R.id.selected_overlay);
                learnMoreButton = view.findViewById(R.id.buttonlearn_more);

            }
        }
    }

    /**
     * Holds one policy's values exactly as read from the JSON, all as strings. The price is shown
     * as sent, and a missing key becomes an empty string.
     */
    public class Policy {
        public String name;
        public String title;
        public String description;
        public String bannerUrl;
        public String iconUrl;
        public String price;
        public String id;
        public String pdfUrl;

        public Policy(String name, int imageRes, String title, String description, String provider, String bannerUrl, String iconUrl, String price, String id,String pdfUrl) {
            this.name = name;
            this.title = title;
            this.description = description;
            this.bannerUrl = bannerUrl;
            this.iconUrl = iconUrl;
            this.price = price;
            this.id = id;
            this.pdfUrl = pdfUrl;
        }

        public  String getName() {
            return name;
        }

        public  String getBannerUrl() {
            return bannerUrl;
        }

        public String getDescription() {
            return description;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getPdfUrl() {
            return pdfUrl;
        }

        public String getPrice() {
            return price;
        }

    }
}
