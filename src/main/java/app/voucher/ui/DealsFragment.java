/*
 * Builds the three-tab pager in onCreateView, and on every resume sets the toolbar title and asks
 * for the menu to be rebuilt. The wish-list and cart menu items swap in another fragment through
 * the host DealsActivity. The cart count in the menu title is counted again from the stored JSON
 * cart each time the menu is built, and onCartChanged starts that rebuild. getActivity is cast to
 * DealsActivity, so hosting this fragment in any other activity throws ClassCastException.
 */
package app.voucher.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONException;

import app.accountselection.AppFragment;
import app.util.Prefs;
import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.DealsActivity;

/**
 * First screen of DealsActivity: the deals, campaigns and my-vouchers tabs in a pager, with the
 * wish list and the cart (its item count in the title) in the toolbar menu. The tab fragments are
 * children of this one, so VoucherDealsFragment finds this screen as its parent listener, and the
 * pager drives their setUserVisibleHint, which is what starts their first load.
 */
public class DealsFragment extends AppFragment implements VoucherDealsFragment.ChildFragmentListener {

    public ViewPager viewPager;
    public TabLayout tabLayout;

    public DealsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deals, container, false);
        viewPager = view.findViewById(R.id.viewpager_deals);
        tabLayout = view.findViewById(R.id.tablayout_deals);
        viewPager.setAdapter(new DealsPagerAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((DealsActivity) getActivity()).setToolbarTitle(getString(R.string.title_deals));
        // Rebuilding the menu recounts the cart, so the title is current after returning from
        // CartFragment.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing first drops items already in the menu, so a rebuild does not add the deals
        // items twice.
        menu.clear();
        inflater.inflate(R.menu.menu_deals, menu);
        // With three vouchers in the cart the title reads, for example, "Cart (3)".
        menu.findItem(R.id.action_cart).setTitle(getString(R.string.action_cart) + " (" + cartCount() + ")");
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_wish_list) {
            ((DealsActivity) getActivity()).replaceFragment(new FavoriteVoucherFragment());
            return true;
        } else if (item.getItemId() == R.id.action_cart) {
            ((DealsActivity) getActivity()).replaceFragment(new CartFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Number of vouchers in the stored cart ("cartlist"); an entry without quantity counts as one. */
    public int cartCount() {
        int count = 0;
        try {
            // The "[]" default makes a missing cart count as 0.
            JSONArray cart = new JSONArray(Prefs.getString(getActivity(), "cartlist", "[]"));
            for (int i = 0; i < cart.length(); i++) {
                String quantity = cart.getJSONObject(i).optString("quantity");
                // optString gives "" for a missing quantity, so entries {"quantity":"2"} and {}
                // count 3. A quantity that is not a number throws and ends the loop: "2", "x", "1"
                // returns 2.
                count += quantity.isEmpty() ? 1 : Integer.parseInt(quantity);
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        return count;
    }

    @Override
    public void onCartChanged() {
        // The activity is null once the fragment is detached, and then there is no menu to
        // rebuild.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    public class DealsPagerAdapter extends FragmentPagerAdapter {

        public DealsPagerAdapter(FragmentManager fm) {
            // With this behaviour flag the adapter keeps calling setUserVisibleHint on its pages
            // instead of limiting their lifecycle.
            super(fm, FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // The adapter calls getItem only when the child manager has no fragment saved for that
            // position; default covers position 0.
            switch (position) {
                case 1:
                    return new CampaignListFragment();
                case 2:
                    return new VoucherHistoryFragment();
                default:
                    return new VoucherDealsFragment();
            }
        }

        @Override
        public int getCount() {
            // Must match the positions handled in getItem and getPageTitle.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 1:
                    return getString(R.string.tab_campaigns);
                case 2:
                    return getString(R.string.tab_my_vouchers);
                default:
                    return getString(R.string.tab_deals);
            }
        }
    }
}
