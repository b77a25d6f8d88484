/*
 * Shows an investment summary screen: a rotating banner pager, a pie chart and detail list built
 * from one balance JSON response, and a list of investment notes. initViews wires each
 * RecyclerView to an adapter that holds a reference to one of the fragment's own lists, so filling
 * that list and calling notifyDataSetChanged is how each section updates. Data flows from
 * requestInvestmentDetails into applyBalanceData, which feeds configurePieChart and the detail
 * list; only after that response is handled does requestNotes replace the sample notes from
 * loadInvestments. Banner rotation is driven by a java.util.Timer whose ticks are posted through
 * handler to advanceBanner; onResume starts it and onPause cancels it and drops pending posts.
 */
package app.home;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.accountselection.AppFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.ui.ItemClickListener;
import app.ui.RecyclerItemClickListener;

import com.android.volley.Request;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;

import org.json.JSONObject;

public class InvestmentOverviewFragment extends AppFragment {

    /**
     * Same list object the note adapter reads; loadInvestments and requestNotes clear and refill
     * it in place, so reassigning the field would leave the adapter showing the old list.
     */
    public List<InvestmentItem> investments;
    public InvestmentNoteAdapter noteAdapter;
    public RecyclerView noteList;
    public PieChart pieChart;
    public RecyclerView investmentList;
    /**
     * Rows of the detail list, in the order applyBalanceData adds them; shared with detailAdapter
     * the same way investments is shared with noteAdapter.
     */
    public List<DetailItem> detailItems;
    public InvestmentDetailAdapter detailAdapter;
    public ViewPager2 bannerPager;
    public TabLayout bannerTabs;
    public List<BannerItem> banners;
    public BannerAdapter bannerAdapter;
    /**
     * Recreated on each startBannerTimer call, because a cancelled Timer cannot be scheduled
     * again.
     */
    public Timer bannerTimer;
    /**
     * Next page advanceBanner will show; onPageSelected overwrites it, so after a swipe the
     * rotation continues from the page the user chose.
     */
    public int bannerIndex = 0;
    /**
     * Created along with the fragment, so the no-argument constructor binds it to the looper of
     * the thread that built the fragment; advanceBanner runs there rather than on the Timer's own
     * thread.
     */
    public Handler handler = new Handler();
    /**
     * Kept in a field so onPause can remove the exact instance that the timer posts.
     */
    public Runnable bannerRunnable;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_quickash, container, false);
        // Views, adapters and the first requests are all set up here, before the view is returned.
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Waits one second, then flips a page every three seconds; this replaces the timer that
        // loadBanners started during onCreateView.
        startBannerTimer(1000, 3000);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops future ticks, so the Timer thread no longer posts while the fragment is paused.
        bannerTimer.cancel();

        // A tick may already be queued on handler; removing it keeps advanceBanner from running
        // after the pause.
        handler.removeCallbacks(bannerRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs on handler's thread. Shows the page at bannerIndex, then moves the index on, back to 0
     * after the last page.
     */
    private void advanceBanner() {
        bannerPager.setCurrentItem(bannerIndex);

        // With three banners the index goes 0, 1, 2, 0; with an empty list size() - 1 is -1, so
        // the index stays at 0.
        bannerIndex = bannerIndex >= banners.size() - 1 ? 0 : bannerIndex + 1;
    }

    /**
     * An empty JSON object changes nothing. Five values become pie slices and four become detail
     * rows. A missing key gives optString's empty string, and Float.parseFloat then throws; the
     * catch leaves chart and rows as they were, because nothing is drawn until all five values
     * parse.
     */
    public final void applyBalanceData(String balanceData) {
        try {
            JSONObject balanceJSON = new JSONObject(balanceData);
            ArrayList<PieEntry> entries = new ArrayList<>();

            if (balanceJSON.length() > 0) {
                entries.add(new PieEntry(Float.parseFloat(balanceJSON.optString("accountBalance")), "accountBalance"));
                entries.add(new PieEntry(Float.parseFloat(balanceJSON.optString("availableBalance")), "availableBalance"));
                entries.add(new PieEntry(Float.parseFloat(balanceJSON.optString("frozenBalance")), "frozenBalance"));
                entries.add(new PieEntry(Float.parseFloat(balanceJSON.optString("pendingPrincipal")), "pendingPrincipal"));
                entries.add(new PieEntry(Float.parseFloat(balanceJSON.optString("pendingInterest")), "pendingInterest"));

                configurePieChart(entries);

                // Cleared and refilled in place so detailAdapter, which holds this same list, sees
                // the new rows after notifyDataSetChanged.
                detailItems.clear();
                // Row values keep the raw text from the JSON;
                // InvestmentDetailAdapter.onBindViewHolder adds the currency prefix.
                detailItems.add(new DetailItem("Available amount :", R.drawable.ic_account_verification, balanceJSON.optString("accountBalance")));
                detailItems.add(new DetailItem("Frozen Amount :", R.drawable.ic_inbox, balanceJSON.optString("frozenBalance")));
                detailItems.add(new DetailItem("Pending receive principal :", R.drawable.ic_contact_us, balanceJSON.optString("pendingPrincipal")));
                detailItems.add(new DetailItem("Pending interest principal :", R.drawable.ic_about, balanceJSON.optString("pendingInterest")));
                detailAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the chart's look and touch behaviour, then hands the entries to setDataChart. No legend
     * and no entry labels are drawn, so the slice colours chosen there are the only key to which
     * slice is which.
     */
    public final void configurePieChart(ArrayList<PieEntry> pieEntries) {
        pieChart.setUsePercentValues(false);
        pieChart.setDrawEntryLabels(false); // hide labels in the chart
        pieChart.getDescription().setEnabled(false);
        pieChart.setExtraOffsets(5, 10, 5, 5);

        pieChart.setDragDecelerationFrictionCoef(0.95f);

        pieChart.setCenterText(buildChartTitle());

        pieChart.setCenterTextColor(Color.BLACK);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(getResources().getColor(R.color.colorGray120));

        pieChart.setTransparentCircleColor(Color.WHITE);
        pieChart.setTransparentCircleAlpha(110);

        // The transparent ring spans from 58 to 61 percent of the chart radius, a thin band around
        // the hole.
        pieChart.setHoleRadius(58f);
        pieChart.setTransparentCircleRadius(61f);

        pieChart.setDrawCenterText(true);

        pieChart.setRotationAngle(0);
        // enable rotation of the chart by touch
        pieChart.setRotationEnabled(true);
        pieChart.setHighlightPerTapEnabled(true);

        // Slices grow in over 1400 ms with an ease-in-out curve.
        pieChart.animateY(1400, Easing.EaseInOutQuad);

        pieChart.getLegend().setEnabled(false);

        setDataChart(pieEntries);
    }

    /**
     * Builds a PieDataSet from the entries, colours each slice by its label and installs the data
     * on pieChart, which initViews must already have bound.
     */
    public final void setDataChart(ArrayList<PieEntry> pieEntries) {

        PieDataSet dataSet = new PieDataSet(pieEntries, "Total Spending");

        dataSet.setDrawIcons(false);
        dataSet.setSliceSpace(3f);

        dataSet.setDrawValues(true);
        dataSet.setIconsOffset(new com.github.mikephil.charting.utils.MPPointF(0, 40));

        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<>();

        for (int i = 0; i < pieEntries.size(); i++) {

            int c;

            // An entry with no label, or with a label outside the five balance keys, falls back to
            // Holo blue; "frozenBalance", for example, gets colorRedHome. The colors list stays
            // index-aligned with pieEntries, one colour per entry.
            if (pieEntries.get(i).getLabel() == null) {
                c = com.github.mikephil.charting.utils.ColorTemplate.getHoloBlue();
            } else {

                if (pieEntries.get(i).getLabel().equals("availableBalance"))
                    c = getResources().getColor(R.color.colorBlue);
                else if (pieEntries.get(i).getLabel().equals("accountBalance"))
                    c = getResources().getColor(R.color.colorGreen);
                else if (pieEntries.get(i).getLabel().equals("frozenBalance"))
                    c = getResources().getColor(R.color.colorRedHome);
                else if (pieEntries.get(i).getLabel().equals("pendingPrincipal"))
                    c = getResources().getColor(R.color.colorBlack);
                else if (pieEntries.get(i).getLabel().equals("pendingInterest"))
                    c = getResources().getColor(R.color.colorGold);
                else
                    c = com.github.mikephil.charting.utils.ColorTemplate.getHoloBlue();
            }

            colors.add(c);   // Getting new color to chart
        }
        dataSet.setColors(colors);

        PieData pieData = new PieData(dataSet);

        // PieData.setDrawValues applies to every data set it holds, so this turns off the value
        // text that dataSet.setDrawValues(true) enabled; the text size and colour below matter
        // only if values are shown again.
        pieData.setDrawValues(false);

        // Delegates to the default formatter, so slice text is unchanged.
        pieData.setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {
            @Override
            public String getPieLabel(float value, PieEntry pieEntry) {
                return super.getPieLabel(value, pieEntry);
            }
        });

        pieData.setValueTextSize(11f);
        pieData.setValueTextColor(Color.BLACK);

        pieChart.setData(pieData);
        // Passing null clears any highlight left from earlier data; invalidate then forces a
        // redraw with the new data.
        pieChart.highlightValues(null);
        pieChart.invalidate();
    }

    /**
     * Fills the note list with two fixed sample items so it is not empty before requestNotes
     * replaces them. Arguments follow the InvestmentItem constructor order: amount, id, rate,
     * tenure, status, trxType, remaining balance, date-only start, then end date with time.
     */
    public final void loadInvestments() {
        investments.clear();
        investments.add(new InvestmentItem("100000", "WC2000000140", "13.00%", "12 Month(s)", "Investment", "A", "60100", "2020-03-09", "2020-04-08 16:54:31"));
        investments.add(new InvestmentItem("100000", "WC2000000150", "13.00%", "12 Month(s)", "Investment", "A", "20000", "2020-03-09", "2020-04-08 16:54:31"));
        noteAdapter.notifyDataSetChanged();
    }

    /**
     * delay is the wait before the first tick and milis the gap between ticks, both in
     * milliseconds. The TimerTask only posts bannerRunnable to handler, so the page change happens
     * on handler's thread. Cancelling the previous timer first keeps a single schedule active no
     * matter how often this is called.
     */
    public final void startBannerTimer(int delay, int milis) {
        bannerRunnable = () -> {
            advanceBanner();
        };

        if (bannerTimer != null)
            bannerTimer.cancel();
        bannerTimer = new Timer();
        bannerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(bannerRunnable);
            }
        }, delay, milis);
    }

    /**
     * Returns the share of netAmount already repaid as a percentage with decimalPlace digits.
     * Example: "100000" and "60100" give 39900 / 100000 = 0.399, times 100 = 39.9, which is 39.90
     * at two places or 40 at zero. Non-numeric text throws NumberFormatException from the
     * BigDecimal constructor. A balance above the amount gives a negative result.
     */
    public final BigDecimal computePercentRepaid(String netAmount, String balanceLeft, int decimalPlace) {
        BigDecimal _netAmount = new BigDecimal(netAmount);
        BigDecimal _balanceLeft = new BigDecimal(balanceLeft);

        BigDecimal remainingAmount = _netAmount.subtract(_balanceLeft);
        // The MathContext rounds a non-terminating quotient, such as dividing by 3. A zero
        // netAmount still throws ArithmeticException, which is not caught here.
        BigDecimal baseRate = remainingAmount.divide(_netAmount, MathContext.DECIMAL128).multiply(new BigDecimal(100));

        // HALF_UP rounds 39.5 to 40 and 39.49 to 39 at zero places.
        baseRate = baseRate.setScale(decimalPlace, RoundingMode.HALF_UP);

        return baseRate;
    }

    /**
     * Counts whole days from midnight of startDateStr, a date-only yyyy-MM-dd string, to
     * endDateStr, which must include HH:mm:ss. An end 30 days and 16 hours after that midnight
     * gives "30", since TimeUnit truncates. Unparseable text gives "-", an end before the start
     * gives a negative count, and a null start throws from concat uncaught. Both dates are parsed
     * in the device's default time zone.
     */
    public final String computeDaysRemaining(String startDateStr, String endDateStr) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date endDate = null;
        try {
            endDate = format.parse(endDateStr);

            // Pads the date-only start so the single format used for both strings can parse it.
            startDateStr = startDateStr.concat(" 00:00:00");
            Date startDate = format.parse(startDateStr);
            long differenceInMiliseconds = endDate.getTime() - startDate.getTime();

            long days = TimeUnit.DAYS.convert(differenceInMiliseconds, TimeUnit.MILLISECONDS);

            return String.valueOf(days);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "-";
    }

    /**
     * Centre text of the pie chart: the title string, a line break, then the current month as a
     * three-letter name and four-digit year in parentheses, formatted in the default locale.
     */
    public String buildChartTitle() {
        Date today = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("MMM yyyy");

        return getResources().getString(R.string.txt_trxhistory_chart_title) + "\n" + "( " +
                formatter.format(today) + " )";
    }

    /**
     * Sends the details request with an empty body at high priority. onMessage acts only on the
     * matching tag: it applies the balance JSON, then calls requestNotes, so notes are requested
     * only after a details response reaches this callback.
     */
    public final void requestInvestmentDetails() {
        HashMap<String, String> body = new HashMap<>();
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String response, int errorCode, String errorDescription) {
                Log.i("responseCode", "" + errorCode);

                // A 401 shows a toast and sends the user to the landing screen through
                // BaseActivity; every other error code shows the generic failure toast.
                if (errorCode == 401) {
                    // Unauthorized
                    Toast.makeText(getActivity(), "Unauthorized", Toast.LENGTH_LONG).show();
                    ((BaseActivity) getActivity()).navigateToLanding();
                } else
                    Toast.makeText(getActivity(), "Get trx history list failed.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onMessage(String response, String tag) {
                try {
                    if (tag.equalsIgnoreCase("Get_Investment_Details")) {
                        applyBalanceData(response);

                        // applyBalanceData catches its own errors, so notes are still requested
                        // when the balance data did not parse.
                        requestNotes();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, body, getResources().getString(R.string.api_investment_details), "Get_Investment_Details", Request.Priority.HIGH);
    }

    /**
     * Fetches the note list. The response must be a JSON array of objects; each object becomes one
     * InvestmentItem, and optString reads any missing key as an empty string.
     */
    public final void requestNotes() {
        HashMap<String, String> body = new HashMap<>();
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String response, int errorCode, String errorDescription) {
                Log.i("responseCode", "" + errorCode);

                if (errorCode == 401) {
                    // Unauthorized
                    Toast.makeText(getActivity(), "Unauthorized", Toast.LENGTH_LONG).show();
                    ((BaseActivity) getActivity()).navigateToLanding();
                } else
                    Toast.makeText(getActivity(), "Get trx history list failed.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onMessage(String response, String tag) {
                try {
                    // the notes the server returns replace the list
                    if (tag.equalsIgnoreCase("Get_Investment_Notes")) {
                        // Parsed before the clear, so text that is not a JSON array leaves the
                        // current list as it is.
                        org.json.JSONArray notes = new org.json.JSONArray(response);
                        investments.clear();
                        for (int i = 0; i < notes.length(); i++) {
                            JSONObject n = notes.getJSONObject(i);
                            // Keys map to constructor parameters in order; end_date needs a time
                            // part for computeDaysRemaining to return a number rather than "-".
                            investments.add(new InvestmentItem(n.optString("amount"), n.optString("investment_id"), n.optString("interest_rate"), n.optString("tenure"),
                                    n.optString("status"), n.optString("trx_type"), n.optString("remaining_balance"), n.optString("start_date"), n.optString("end_date")));
                        }
                        noteAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, body, getResources().getString(R.string.api_investment_note), "Get_Investment_Notes", Request.Priority.HIGH);
    }

    /**
     * Three placeholder banners, then the auto-advance timer. Each call replaces any earlier
     * Timer.
     */
    public final void loadBanners() {
        banners.clear();
        banners.add(new BannerItem());
        banners.add(new BannerItem());
        banners.add(new BannerItem());
        bannerAdapter.notifyDataSetChanged();
        // This runs during onCreateView, so onResume's later call replaces this timer.
        startBannerTimer(1000, 3000);
    }

    /**
     * Binds views and builds adapters before any data is loaded, because loadInvestments,
     * loadBanners and the request callbacks all call notifyDataSetChanged on these adapters. The
     * host activity must be a HomeActivity, or the toolbar-title cast throws.
     */
    public final void initViews(@NonNull View view) {
        ((HomeActivity) getActivity()).setToolbarTitle2("Investment Overview");
        bannerPager = view.findViewById(R.id.viewPager_banner);
        bannerTabs = view.findViewById(R.id.tab_layout_banner);
        pieChart = view.findViewById(R.id.chart_quickash);
        investmentList = view.findViewById(R.id.rv_investment_details);
        investmentList.setItemAnimator(new DefaultItemAnimator());
        investmentList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), investmentList, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        noteList = view.findViewById(R.id.rv_investment_note);
        noteList.setItemAnimator(new DefaultItemAnimator());
        noteList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), noteList, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        investments = new ArrayList<>();
        noteAdapter = new InvestmentNoteAdapter(investments);
        noteList.setAdapter(noteAdapter);

        detailItems = new ArrayList<>();
        detailAdapter = new InvestmentDetailAdapter(detailItems);
        investmentList.setAdapter(detailAdapter);

        // Keeps up to three pages on each side of the current one built, so with three banners
        // every page stays in memory.
        bannerPager.setOffscreenPageLimit(3);

        banners = new ArrayList<>();
        bannerAdapter = new BannerAdapter(banners);
        bannerPager.setAdapter(bannerAdapter);


        // autoRefresh is true, so the tabs are rebuilt when the adapter's data changes; the empty
        // lambda leaves each tab without text or icon.
        new TabLayoutMediator(bannerTabs, bannerPager, true,
                (tab, position) -> {

                }).attach();

        bannerPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Keeps the timer's index in step with the shown page, whether the change came
                // from a swipe or from advanceBanner.
                bannerIndex = position;
            }
        });

        // The request starts first; loadInvestments then shows sample notes at once, and
        // requestNotes replaces them once a details response arrives.
        requestInvestmentDetails();

        loadInvestments();

        loadBanners();
    }

    /**
     * One note row. Money, rates and dates stay as strings; computePercentRepaid and
     * computeDaysRemaining parse them at bind time.
     */
    public class InvestmentItem {
        public String amount;
        public String investmentId;
        public String interestRate;
        public String tenure;
        public String status;
        public String remainingBalance;
        public String startDate;
        public String endDate;

        /**
         * startDate is expected date-only and endDate with a time part, matching what
         * computeDaysRemaining parses.
         */
        public InvestmentItem(String amount,
                              String investmentId,
                              String interestRate,
                              String tenure,
                              String status,
                              String trxType,
                              String remainingBalance,
                              String startDate,
                              String endDate) {
            this.amount = amount;
            this.investmentId = investmentId;
            this.interestRate = interestRate;
            this.tenure = tenure;
            this.remainingBalance = remainingBalance;
            this.startDate = startDate;
            this.endDate = endDate;
            this.status = status;
        }

        public String getAmount() {
            return amount;
        }

        public String getRemainingBalance() {
            return remainingBalance;
        }

        public String getEndDate() {
            return endDate;
        }

        public String getInterestRate() {
            return interestRate;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getTenure() {
            return tenure;
        }

        public String getInvestmentId() {
            return investmentId;
        }
    }

    /**
     * Adapter over the fragment's investments list; as an inner class it calls the fragment's
     * computePercentRepaid and computeDaysRemaining while binding.
     */
    public class InvestmentNoteAdapter extends RecyclerView.Adapter<InvestmentNoteAdapter.NoteViewHolder> {
        public List<InvestmentItem> items;

        public InvestmentNoteAdapter(List<InvestmentItem> pItems) {
            items = pItems;
        }

        /**
         * Returns -1 for an empty list, so no position matches it.
         */
        public int lastPosition() {
            return items.size() - 1;
        }

        public class NoteViewHolder extends RecyclerView.ViewHolder {
            public TextView titleText;
            public TextView rateText;
            public TextView amountText;
            public TextView tenureText;
            public TextView rateDisplay;
            public TextView remainingPercentText;
            public TextView balanceLeftText;
            public TextView remainingDaysText;
            public ProgressBar progressBar;
            public View bottomView;

            public NoteViewHolder(@NonNull View itemView) {
                super(itemView);
                bottomView = itemView.findViewById(R.id.btm_view);
                titleText = itemView.findViewById(R.id.tv_financingTitle);
                rateText = itemView.findViewById(R.id.tv_financingRateResult);
                tenureText = itemView.findViewById(R.id.tv_financingTenureResult);
                amountText = itemView.findViewById(R.id.tv_amount);
                rateDisplay = itemView.findViewById(R.id.tv_RemainingPercentageRate);
                remainingPercentText = itemView.findViewById(R.id.tv_RemainingPercentageRate);
                balanceLeftText = itemView.findViewById(R.id.tv_financingBalanceLeft);
                remainingDaysText = itemView.findViewById(R.id.tv_remainingDays);
                progressBar = itemView.findViewById(R.id.progressBar);
            }
        }

        @NonNull
        @Override
        public NoteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_investment_note, parent, false);
            NoteViewHolder vh = new NoteViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull NoteViewHolder holder, int position) {
            InvestmentItem item = items.get(position);
            holder.titleText.setText(item.getInvestmentId());
            holder.rateText.setText(item.getInterestRate());
            holder.amountText.setText(item.getAmount());
            holder.tenureText.setText(item.getTenure());
            holder.rateDisplay.setText(item.getInterestRate());
            try {
                // Shows the percent repaid with two decimals, such as "39.90%"; a zero amount
                // (ArithmeticException) or non-numeric text (NumberFormatException) shows "-"
                // instead.
                holder.remainingPercentText.setText(computePercentRepaid(item.getAmount(), item.getRemainingBalance(), 2) + "%");
            } catch (ArithmeticException | NumberFormatException e) {
                holder.remainingPercentText.setText("-");
            }
            holder.balanceLeftText.setText(item.getRemainingBalance());
            holder.remainingDaysText.setText(computeDaysRemaining(item.getStartDate(), item.getEndDate()));
            try {
                // Rounded to a whole percent; scale 0 makes the BigDecimal print without a decimal
                // point, such as "40", so Integer.parseInt accepts it. A failure sets the bar to
                // 0.
                holder.progressBar.setProgress(Integer.parseInt(String.valueOf(computePercentRepaid(item.getAmount(), item.getRemainingBalance(), 0))));
            } catch (ArithmeticException | NumberFormatException e) {
                holder.progressBar.setProgress(0);
            }

            // A recycled holder may come from the last row, so every other row sets its divider
            // back to visible.
            if (position == lastPosition())
                holder.bottomView.setVisibility(View.GONE);
            else
                holder.bottomView.setVisibility(View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * One detail row: label, icon resource and raw amount text.
     */
    public class DetailItem {
        public String title;
        public int iconResId;
        public String amount;

        public DetailItem(String pTitle, int pIconResId, String amount) {
            title = pTitle;
            iconResId = pIconResId;
            this.amount = amount;
        }

        public String getAmount() {
            return amount;
        }

        public int getIconResId() {
            return iconResId;
        }

        public String getTitle() {
            return title;
        }
    }

    public class InvestmentDetailAdapter extends RecyclerView.Adapter<InvestmentDetailAdapter.DetailViewHolder> {
        public List<DetailItem> items;

        public InvestmentDetailAdapter(List<DetailItem> pItems) {
            items = pItems;
        }

        public class DetailViewHolder extends RecyclerView.ViewHolder {
            public TextView titleText;
            public ImageView iconView;
            public View bottomView;
            public TextView amountText;

            public DetailViewHolder(@NonNull View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.txt_menu);
                iconView = itemView.findViewById(R.id.img_menu);
                bottomView = itemView.findViewById(R.id.btm_view);
                amountText = itemView.findViewById(R.id.tv_amount);
            }
        }

        public int lastPosition() {
            return items.size() - 1;
        }

        @NonNull
        @Override
        public DetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_investment_details, parent, false);
            DetailViewHolder vh = new DetailViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull DetailViewHolder holder, int position) {
            DetailItem item = items.get(position);
            holder.titleText.setText(item.getTitle());
            holder.iconView.setImageResource(item.getIconResId());
            // Prepends the default currency string to the raw amount.
            holder.amountText.setText(getResources().getString(R.string.txt_default_currency) + item.getAmount());

            // Hides the divider under the final row.
            if (position == lastPosition())
                holder.bottomView.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Holds no fields; only the number of instances matters, since each one is one banner page.
     */
    public class BannerItem {

    }

    public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {
        public List<BannerItem> items;

        public BannerAdapter(List<BannerItem> pItems) {
            items = pItems;
        }

        public class BannerViewHolder extends RecyclerView.ViewHolder {
            public ImageView bannerImage;

            public BannerViewHolder(@NonNull View itemView) {
                super(itemView);
                bannerImage = itemView.findViewById(R.id.img_banner);
            }
        }

        @NonNull
        @Override
        public BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_quickash_banner, parent, false);
            BannerViewHolder vh = new BannerViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull BannerViewHolder holder, final int position) {
            BannerItem item = items.get(position);
            // Every page shows the same drawable, whatever the item.
            holder.bannerImage.setImageResource(R.drawable.banner_sample);
        }

        /**
         * Gives each position its own view type, so RecyclerView never reuses a banner holder at a
         * different position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            // Reads the fragment's banners field, the same list that was passed in as items.
            return banners.size();
        }
    }
}
