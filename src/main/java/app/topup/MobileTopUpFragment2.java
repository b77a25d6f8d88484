/*
 * Shows a grid of country flag tiles for mobile top-up and stores the chosen dial code under
 * country_code in the shared SessionStore map before replacing this screen with
 * MobileTopUpFragment. onCreateView calls setupView, which builds the tiles, wires the tap handler
 * and the CountryPicker, and then starts loadCountryList. The three fixed tiles write their dial
 * code directly. The last tile opens the picker, whose list is filled from the server response in
 * onMessage and whose selection reaches onCountrySelected. Each path that navigates stores
 * country_code before calling replaceFragment.
 */
package app.topup;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.accountselection.BaseFragment;
import app.session.SessionStore;
import app.ui.CountryPicker;
import app.ui.GridSpacingItemDecoration;
import app.ui.ItemClickListener;
import app.ui.RecyclerItemClickListener;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

import org.json.JSONArray;

public class MobileTopUpFragment2 extends BaseFragment {

    /**
     * Built in setupView and given its list by setCountries once the country response arrives;
     * tapping the last tile only opens it.
     */
    public CountryPicker countryPicker;
    /**
     * Null until the first country response is parsed; each parse replaces it with a new list
     * rather than adding to the old one.
     */
    public List<CountryItem> countries;

    public MobileTopUpFragment2() {
    }

    /**
     * One grid tile: the text shown under the flag and the drawable resource for its image.
     */
    public class FlagItem {
        public int flagIndex;
        public String label;
        public int flagResId;

        public FlagItem(String label, int flagResId) {
            this.flagIndex = flagIndex;
            this.label = label;
            this.flagResId = flagResId;
        }

        public int getFlagResId() {
            return flagResId;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * One entry of the server's country list, built from the country_id, country_name and
     * dial_code fields of each JSON object.
     */
    public class CountryItem {
        public String countryId;
        public String countryName;
        public String dialCode;

        public CountryItem(String countryId, String countryName, String dialCode) {
            this.countryId = countryId;
            this.countryName = countryName;
            this.dialCode = dialCode;
        }

        public String getCountryId() {
            return dialCode;
        }

        public String getCountryName() {
            return countryId;
        }

        public String getDialCode() {
            return countryName;
        }
    }

    /**
     * Binds FlagItems to rows inflated from adapter_mobile_topup; the list is kept in the given
     * order, so adapter positions match the indices the tap handler in setupView switches on.
     */
    public class FlagAdapter extends RecyclerView.Adapter<FlagAdapter.FlagViewHolder> {

        public List<FlagItem> items;

        public FlagAdapter(List<FlagItem> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(FlagViewHolder holder, int i) {
            FlagItem flagItem = items.get(i);
            holder.title.setText(flagItem.getLabel());

            // getResources comes from the enclosing fragment, so binding needs the fragment to be
            // attached to its activity or it throws IllegalStateException.
            holder.icon.setImageDrawable(getResources().getDrawable(flagItem.getFlagResId()));
        }

        @Override
        public FlagViewHolder onCreateViewHolder(ViewGroup v, int i) {
            View itemView = LayoutInflater.from(v.getContext())
                    .inflate(R.layout.adapter_mobile_topup, v, false);

            return new FlagViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the title and image views once per inflated row so binding does no view
         * lookups.
         */
        public class FlagViewHolder extends RecyclerView.ViewHolder {

            public TextView title;
            public ImageView icon;

            public FlagViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.txt_title);
                icon = view.findViewById(R.id.img_title);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mobile_top_up_mobile, container, false);
        setupView(view);
        return view;

    }

    /**
     * Also starts the network request, so every call to onCreateView fetches the country list
     * again.
     */
    public final void setupView(View view) {
        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_mobile_top_up));

        countryPicker = new CountryPicker(getActivity(), getString(R.string.txt_mobile_top_up_subtitle));
        // Picker selections go through onCountrySelected, which stores the picked code the same
        // way the fixed tiles do.
        countryPicker.setListener((code, position) -> onCountrySelected(code, position));

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_country);
        int spanCount = 2;
        // Pixel size of the gap that the decoration places between tiles; includeEdge false leaves
        // the outer edges without it.
        int spacing = getResources().getDimensionPixelSize(R.dimen.fundtransfer_margin);
        boolean includeEdge = false;
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        // The order here fixes the positions used in onItemClick: 0 Malaysia, 1 Bangladesh, 2
        // Indonesia, 3 Others. Adding or moving a tile means updating that switch too.
        List<FlagItem> items = new ArrayList<>();
        items.add(new FlagItem("Malaysia", R.drawable.flag_malaysia));
        items.add(new FlagItem("Bangladesh", R.drawable.flag_bangladesh));
        items.add(new FlagItem("Indonesia", R.drawable.flag_indonesia));
        items.add(new FlagItem("Others", R.drawable.flag_others));

        FlagAdapter adapter = new FlagAdapter(items);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView,
                new ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Fixed tiles map position to a dial code. For example, tapping position 1
                        // stores "880" under country_code and then replaces this screen with
                        // MobileTopUpFragment.
                        switch (position) {
                            case 0: {
                                SessionStore.sessionData.put("country_code","60");
                                replaceFragment(new MobileTopUpFragment(), true);
                                break;
                            }
                            case 1: {
                                SessionStore.sessionData.put("country_code","880");
                                replaceFragment(new MobileTopUpFragment(), true);
                                break;
                            }
                            case 2: {
                                SessionStore.sessionData.put("country_code","62");
                                replaceFragment(new MobileTopUpFragment(), true);
                                break;
                            }
                            case 3: {
                                // "Others" lets the user pick from the loaded country list
                                countryPicker.showDialog();
                                break;
                            }
                            default:break;
                        }

                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                }));

        // Runs after countryPicker is created, because the response handler hands the parsed list
        // to it.
        loadCountryList();
    }

    /**
     * Shows the progress dialog and then requests api/prepaid/dial_code with an empty parameter
     * map, tagged getCountryList. Both callbacks dismiss the dialog before doing anything else.
     */
    public final void loadCountryList() {
        ((BaseActivity) getActivity()).showProgressDialog();

        final HashMap<String, String> param = new HashMap<String, String>();

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String apitag, int code, String message) {
                ((BaseActivity) getActivity()).dismissProgressDialog();
                Log.i("responseCode", "" + code);
                // A 404 gets a fixed "not found" message and a 500 shows the server's own message.
                // Any other status gets a generic failure message.
                if (code == 404) {
                    Toast.makeText(getActivity(), "No country list found.", Toast.LENGTH_LONG).show();
                } else if (code == 500) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(getActivity(), "Can't get country list.", Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onMessage(String response, String apitag) {
                ((BaseActivity) getActivity()).dismissProgressDialog();

                try {
                    // The tag must match the one passed to ApiRequests below, or the response is
                    // ignored.
                    if (apitag.equalsIgnoreCase("getCountryList")) {
                        String resx = response.toString();
                        // An empty body skips parsing, but setCountries still runs with whatever
                        // countries already held, which is null before any successful load.
                        if (response.length() > 0) {
                            JSONArray countryResponse = new JSONArray(resx);
                            countries = new ArrayList<>();
                            for (int i = 0; i < countryResponse.length(); i++) {
                                // optString does not throw when a field is missing, so rows with
                                // absent keys are still added.
                                countries.add(new CountryItem(
                                        countryResponse.getJSONObject(i).optString("country_id"),
                                        countryResponse.getJSONObject(i).optString("country_name"),
                                        countryResponse.getJSONObject(i).optString("dial_code")));

                            }
                        }
                        countryPicker.setCountries(countries);
                    }
                } catch (Exception e) {
                    ((BaseActivity) getActivity()).dismissProgressDialog();
                    // If a JSON error occurs partway through, countries keeps only the rows read
                    // so far and setCountries is not called.
                    e.printStackTrace();
                }
            }
        }, param, "api/prepaid/dial_code", "getCountryList", Request.Priority.NORMAL, 1);
    }

    /**
     * Called from the picker listener; position is ignored and only the code is stored.
     */
    private void onCountrySelected(String code, int position) {
        SessionStore.sessionData.put("country_code", code);
        MobileTopUpFragment mobileTopUpFragment = new MobileTopUpFragment();
        replaceFragment(mobileTopUpFragment, true);
    }

}
