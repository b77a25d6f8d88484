/*
 * Shows transaction history. The header is filled with the account number and type from
 * SessionStore, and TransactionHistoryFragment is added to the screen. That fragment reports back
 * through the OnFragmentCommunicationListener callbacks. setTotalIn and setTotalOut write totals
 * into header text views. setPieData rebuilds the spending pie chart and switches the MotionLayout
 * scene between the expanded and collapsing toolbar, depending on whether there are entries. These
 * callbacks use views looked up in onCreate, so they only work after onCreate has run.
 */
package mpay.apps.mpaywallet.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;

import app.session.SessionStore;
import app.transaction.history.TransactionHistoryAllFragment;
import app.transaction.history.TransactionHistoryFragment;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import mpay.apps.mpaywallet.R;

public class TransactionHistoryActivity extends BaseActivity implements TransactionHistoryAllFragment.OnFragmentCommunicationListener {

    /**
     * These views are assigned once in onCreate and used later by the listener callbacks.
     */
    public MotionLayout        motionLayout;
    public PieChart            mChart;
    public TextView            acc_no_txt, acc_title,tv_spendIn, tv_spendOut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_WalletFunctionActionBar);
        setContentView(R.layout.activity_transaction_history);
        super.onCreate(savedInstanceState);

        motionLayout = findViewById(R.id.motionLayout);
        mChart = findViewById(R.id.chart1);
        acc_no_txt = findViewById(R.id.txt_account_no);
        acc_title = findViewById(R.id.txt_title);
        tv_spendIn = findViewById(R.id.tv_ttl_spendin);
        tv_spendOut = findViewById(R.id.tv_ttl_spendout);

        // show the account details in toolbar area
        acc_no_txt.setText(SessionStore.data.get("accountNo"));
        // The account type is written only when present; otherwise the layout's own text stays.
        // The account number is written unconditionally.
        if(SessionStore.data.get("accountType") != null)
            acc_title.setText(SessionStore.data.get("accountType"));

        showFragment(new TransactionHistoryFragment(),false);
    }

    @Override
    public void setTotalOut(String totalOut) {
        tv_spendOut.setText(totalOut);
    }

    @Override
    public void setTotalIn(String totalIn) {
        tv_spendIn.setText(totalIn);
    }

    @Override
    public void setPieData(ArrayList<PieEntry> entries) {
        // The toolbar starts from the expanded scene. Only a non-empty entry list switches it to
        // the collapsing one, and the chart is rebuilt in both cases.
        int toolbarState = R.xml.expand_toolbar;
        setupChart(entries);
        if(entries.size() > 0) {
            // collapse the toolbar when data is exist
            toolbarState = R.xml.collapsing_toolbar;
        }
        // set the toolbar state
        applyToolbarState(toolbarState);
    }

    /**
     * Builds a two-line centre title: the localized caption, then the current month and year in
     * parentheses. "MMM yyyy" gives an abbreviated month name and a four-digit year in the default
     * locale.
     */
    public String buildChartTitle(){
        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("MMM yyyy");
        String title = getResources().getString(R.string.txt_trxhistory_chart_title) + "\n( " + df.format(date) + " )";
        return title;
    }
    /**
     * Configures the chart as a donut, then loads the data. Values are shown as percentages, and
     * the description and legend are hidden. The hole radius is 58% and the translucent ring is
     * 61%, which leaves a thin white band around the hole. The Y values animate for 1400 ms.
     */
    public final void setupChart(ArrayList<PieEntry> entries){
        mChart.setUsePercentValues(true);
        mChart.getDescription().setEnabled(false);
        mChart.setExtraOffsets(5.f, 10.f, 5.f, 5.f);
        mChart.setDragDecelerationFrictionCoef(0.95f);
        mChart.setCenterText(buildChartTitle());
        mChart.setCenterTextColor(Color.BLACK);
        mChart.setDrawHoleEnabled(true);
        mChart.setHoleColor(getResources().getColor(R.color.colorGray120));
        mChart.setTransparentCircleColor(Color.WHITE);
        mChart.setTransparentCircleAlpha(110);
        mChart.setHoleRadius(58f);
        mChart.setTransparentCircleRadius(61f);
        mChart.setDrawCenterText(true);
        mChart.setRotationAngle(0);
        mChart.setRotationEnabled(true);
        mChart.setHighlightPerTapEnabled(true);
        mChart.animateY(1400, com.github.mikephil.charting.animation.Easing.EaseInOutQuad);

        mChart.setEntryLabelColor(Color.BLACK);
        mChart.setEntryLabelTextSize(11f);
        mChart.getLegend().setEnabled(false);
        // load the data into chart
        loadChartData(entries);
    }

    public final void loadChartData(ArrayList<PieEntry> entries){
        PieDataSet dataSet = new PieDataSet(entries, "Total Spending");

        // There are five fixed slice colours, one per spending category colour resource.
        Integer[] colorPool = new Integer[] {
                getResources().getColor(R.color.colorFundTransfer),
                getResources().getColor(R.color.colorGrocery),
                getResources().getColor(R.color.colorFoodBeverage),
                getResources().getColor(R.color.colorUtilities),
                getResources().getColor(R.color.colorOther)
        };
        dataSet.setDrawIcons (false);
        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0f, 40f));
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<Integer>();

        // Colours are assigned by index modulo the pool size. With seven entries, slices 5 and 6
        // reuse colorPool[0] and colorPool[1].
        for (int i = 0; i < entries.size(); i++)
            colors.add(colorPool[i % colorPool.length]);

        dataSet.setColors(colors);

        ChartData<IPieDataSet> pieData = new PieData(dataSet);

        // Combined with setUsePercentValues(true), the formatter labels each slice with its share
        // of the total plus a percent sign.
        pieData.setValueFormatter(new PercentFormatter(mChart));
        pieData.setValueTextSize(11f);
        pieData.setValueTextColor(Color.BLACK);
        mChart.setData(pieData);

        // undo all highlights
        mChart.highlightValues(null);
        mChart.invalidate();
    }

    /**
     * Swaps the MotionLayout scene to the given XML resource, either expand_toolbar or
     * collapsing_toolbar.
     */
    public final void applyToolbarState(int state) {
        motionLayout.loadLayoutDescription(state);
    }
}
