/*
 * Hosts two tabs in a NoSwipePager: HomeMpayCardFragment at position 0 and CardListFragment at
 * position 1, titled from R.array.tab_titles. Choosing a tab changes the toolbar title, shows or
 * hides the total-amount view, and invalidates the options menu. onCreateOptionsMenu then picks
 * the action icon for the current tab. onOptionsItemSelected uses that same position to open
 * either top-up or card enrolment, in both cases only after checkKycStatus(true) passes.
 */
package app.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accountselection.AppFragment;
import app.session.SessionStore;
import app.ui.TabFragmentAdapter;

import com.google.android.material.tabs.TabLayout;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.EnrolCardActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.TopUpActivity;
import mpay.apps.mpaywallet.ui.NoSwipePager;

public class HomeFragment extends AppFragment {

    public TabLayout tabLayout;
    public NoSwipePager tabPager;
    /**
     * Static and replaced with the resource array every time setupViews runs, before the adapter
     * is built from it.
     */
    public static String[] tabTitles = new String[]{};
    public TabFragmentAdapter pagerAdapter;

    public TextView totalAmountView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_home_card, container, false);

        setupViews(fragmentView);

        return fragmentView;
    }

    public final void setupViews(View view) {
        ((HomeActivity) getActivity()).setToolbarTitle2(getResources().getString(R.string.title_mastercard_balance));

        tabTitles = getResources().getStringArray(R.array.tab_titles);

        tabLayout = view.findViewById(R.id.tabLayout);
        tabPager = view.findViewById(R.id.viewTabPager);
        totalAmountView = view.findViewById(R.id.total_amount_mpay_mc);

        // Shows the session total only when one is stored; otherwise the view keeps its layout
        // text.
        if (SessionStore.data.get("ttl_mpay_mastercard") != null){
            totalAmountView.setText(SessionStore.data.get("ttl_mpay_mastercard"));
        }

        tabPager.setOffscreenPageLimit(3);
        tabPager.setPagingEnabled(false);

        // The positions used below, 0 and 1, follow the order of these two addFragment calls.
        pagerAdapter = new TabFragmentAdapter(getChildFragmentManager(), tabTitles);
        pagerAdapter.addFragment(new HomeMpayCardFragment());
        pagerAdapter.addFragment(new CardListFragment());

        tabPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(tabPager, false);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i);
        }
        // Moves the tab indicator along whenever the pager's page changes.
        tabPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabPager.setCurrentItem(tab.getPosition());
                // Causes onCreateOptionsMenu to run again, so the action icon matches the newly
                // selected tab.
                getActivity().invalidateOptionsMenu();
                switch (tab.getPosition()){
                    case 1:
                        ((HomeActivity) getActivity()).setToolbarTitle2(getResources().getString(R.string.title_bank_cards));
                        // INVISIBLE rather than GONE, so switching tabs does not shift the layout.
                        totalAmountView.setVisibility(View.INVISIBLE);
                        break;
                    case 0:
                        ((HomeActivity) getActivity()).setToolbarTitle2(getResources().getString(R.string.title_mastercard_balance));
                        totalAmountView.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Needed for this fragment's onCreateOptionsMenu and onOptionsItemSelected to be called.
        // The following invalidate builds the menu right away.
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home, menu);

        // Position 0 shows the reload icon and position 1 the add-card icon. Any other position
        // returns without changing the icon.
        switch (tabPager.getCurrentItem()){
            case 0:
                menu.findItem(R.id.action_topup).setIcon(getResources().getDrawable(R.drawable.ic_reload));
                break;
            case 1:
                menu.findItem(R.id.action_topup).setIcon(getResources().getDrawable(R.drawable.ic_add_card));
                break;
            default:
                return;
        }

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Returns true for every item, so items this fragment does not handle are still reported
        // as consumed.
        switch (item.getItemId()) {
            case R.id.action_topup:
                switch (tabPager.getCurrentItem()){
                    case 0:
                        if (((BaseActivity) getActivity()).checkKycStatus(true))
                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), TopUpActivity.class), false);
                        break;
                    case 1:
                        if (((BaseActivity) getActivity()).checkKycStatus(true)){
                            SessionStore.data.put("from", "EnrolOtherCard");
                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), EnrolCardActivity.class), false);
                        }
                        break;
                }
                break;
        }

        return true;
    }
}
