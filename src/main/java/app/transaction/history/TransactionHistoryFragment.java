/*
 * Hosts a three-tab pager of transaction-history lists (all, cash in, cash out) under a filter
 * card that the filter button toggles. The static filterParams map carries filters from this
 * screen to the tab fragments: the date pickers and the filter button write from_date, to_date and
 * search into it, and the cash-out tab merges it into its request. setupViews clears the map,
 * wires one shared click listener to the filter controls and builds the pager. Closing the filter
 * card sends setUserVisibleHint(true) to the current tab, which for the cash-out tab starts a
 * reload once it has started.
 */
package app.transaction.history;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.accountselection.BaseFragment;
import app.ui.TabFragmentAdapter;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.ui.NoSwipePager;

public class TransactionHistoryFragment extends BaseFragment implements TabLayout.OnTabSelectedListener, TransactionHistoryCashInFragment.CashInHostListener {
    /**
     * The order matches the fragments added in setupViews, so each title labels the page at the
     * same index.
     */
    public static String[] tabTitles = {"All", "Cash In", "Cash Out"};
    public TabFragmentAdapter pagerAdapter;
    public TabLayout tabLayout;
    public EditText fromDateInput, toDateInput;
    public DatePickerDialog datePicker;
    public NoSwipePager pager;
    public ConstraintLayout filterPanel;
    public CardView filterCard;
    public ImageView filterButton;
    public RadioButton postedRadio, activityRadio;
    /**
     * Static, so it is shared by every instance and outlives this fragment; only setupViews clears
     * it.
     */
    public static java.util.HashMap<String, String> filterParams = new java.util.HashMap<>();
    /**
     * One listener serves every filter control and branches on the clicked view's id.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.filter_from:
                    ((BaseActivity) getActivity()).hideKeyboard();

                    // The picker opens on today's date. monthOfYear is zero-based, so picking day
                    // 5 with monthOfYear 2 formats as 05-03 followed by the four-digit year.
                    final SimpleDateFormat dateFormatter1 = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                    Calendar newCalendar1 = Calendar.getInstance();
                    datePicker = new DatePickerDialog(getActivity(), R.style.datepickerSpinner, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            Calendar newDate = Calendar.getInstance();
                            newDate.set(year, monthOfYear, dayOfMonth);
                            fromDateInput.setText(dateFormatter1.format(newDate.getTime()));
                            // The field and the filter map receive the same formatted string; the
                            // map entry is the value that the requests send.
                            filterParams.put("from_date", fromDateInput.getText().toString());
                        }
                    }, newCalendar1.get(Calendar.YEAR), newCalendar1.get(Calendar.MONTH), newCalendar1.get(Calendar.DAY_OF_MONTH));

                    // Selectable range: from 90 days ago up to one hour ahead
                    datePicker.getDatePicker().setMaxDate(System.currentTimeMillis() + 3_600_000);
                    datePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 7_776_000_000L);
                    // show returns at once, and the date is written only when onDateSet fires, so
                    // cancelling the dialog leaves both the field and the map unchanged.
                    datePicker.show();
                    break;
                case R.id.filter_to:
                    ((BaseActivity) getActivity()).hideKeyboard();

                    // Mirrors the from-date branch, but writes to the second field and the to_date
                    // key.
                    final SimpleDateFormat dateFormatter2 = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                    Calendar newCalendar2 = Calendar.getInstance();
                    datePicker = new DatePickerDialog(getActivity(), R.style.datepickerSpinner, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            Calendar newDate = Calendar.getInstance();
                            newDate.set(year, monthOfYear, dayOfMonth);
                            toDateInput.setText(dateFormatter2.format(newDate.getTime()));
                            filterParams.put("to_date", toDateInput.getText().toString());
                        }
                    }, newCalendar2.get(Calendar.YEAR), newCalendar2.get(Calendar.MONTH), newCalendar2.get(Calendar.DAY_OF_MONTH));

                    // Selectable range: from 90 days ago up to one hour ahead
                    datePicker.getDatePicker().setMaxDate(System.currentTimeMillis() + 3_600_000);
                    datePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 7_776_000_000L);
                    datePicker.show();
                    break;
                case R.id.rb_posted:
                    // The two radio buttons are kept mutually exclusive by hand: each click checks
                    // one button and unchecks the other.
                    postedRadio.setChecked(true);
                    activityRadio.setChecked(false);
                    break;
                case R.id.rb_activity:
                    postedRadio.setChecked(false);
                    activityRadio.setChecked(true);
                    break;
                case R.id.btn_filter:
                    // Opening shows the card over a gray circle background; closing hides it and
                    // applies the filter.
                    if (filterCard.getVisibility() == View.GONE) {
                        filterCard.setVisibility(View.VISIBLE);
                        filterPanel.setBackgroundResource(R.drawable.circle_gray);
                    } else {
                        filterCard.setVisibility(View.GONE);
                        filterPanel.setBackgroundResource(R.color.colorTransparent);
                        // The search text is read only when the card closes, while the dates are
                        // stored as soon as they are picked.
                        filterParams.put("search", ((EditText) getView().findViewById(R.id.filter_search)).getText().toString());
                        // Re-sending a visible hint to the current page's fragment is how a new
                        // filter takes effect; for the cash-out tab this calls loadHistory with
                        // the updated map once that fragment has started.
                        pagerAdapter.getItem(pager.getCurrentItem()).setUserVisibleHint(true);
                    }
                    break;
            }
        }
    };

    public TransactionHistoryFragment() {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_transaction_history, container, false);

        setupViews(v);

        return v;
    }

    public final void setupViews(View v) {
        // Clearing first keeps filters from an earlier visit out of the new tab fragments' first
        // requests.
        filterParams.clear();
        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_history_title));

        TextView titleTextView = v.findViewById(R.id.txt_title);
        TextView accountNoTextView = v.findViewById(R.id.txt_account_no);

        postedRadio = v.findViewById(R.id.rb_posted);
        activityRadio = v.findViewById(R.id.rb_activity);

        TextView historyTextView = v.findViewById(R.id.txt_no_history);
        filterPanel = v.findViewById(R.id.circle_filter);
        filterCard = v.findViewById(R.id.cardview_filter);
        filterButton = v.findViewById(R.id.btn_filter);
        EditText myFilter = v.findViewById(R.id.filter_search);
        fromDateInput = v.findViewById(R.id.filter_from);
        toDateInput = v.findViewById(R.id.filter_to);

        fromDateInput.setOnClickListener(clickListener);
        toDateInput.setOnClickListener(clickListener);

        postedRadio.setOnClickListener(clickListener);
        activityRadio.setOnClickListener(clickListener);

        filterButton.setOnClickListener(clickListener);

        tabLayout = v.findViewById(R.id.tabLayout);
        pager = v.findViewById(R.id.viewpager_history);

        // Posted is the default choice each time the view is built.
        postedRadio.setChecked(true);

        // With three pages, a limit of 3 keeps every tab fragment alive while switching, so each
        // one keeps the list it has loaded.
        this.pager.setOffscreenPageLimit(3);
        this.pager.setPagingEnabled(false);

        // Fragments are added in the same order as tabTitles; the child fragment manager ties
        // their lifecycle to this fragment.
        pagerAdapter = new TabFragmentAdapter(getChildFragmentManager(), tabTitles);
        pagerAdapter.addFragment(new TransactionHistoryAllFragment());
        pagerAdapter.addFragment(new TransactionHistoryCashInFragment());
        pagerAdapter.addFragment(new TransactionHistoryCashOutFragment());

        pager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(this.pager, false);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i);
        }

        // Keeps the tab indicator in step when the pager changes page; the listener below handles
        // the reverse direction.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Tapping a tab moves the pager to that tab's index.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
                tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }
}
