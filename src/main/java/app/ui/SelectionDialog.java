package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mpay.apps.mpaywallet.R;

/**
 * A single-choice list. Tapping a row keeps its text and position and closes the dialog, so
 * callers read the choice in their OnDismissListener; "" and -1 when the dialog was closed without
 * a choice.
 */
public class SelectionDialog extends Dialog {

    private final List<String> items = new ArrayList<>();
    private LinearLayout rows;
    private String selectedValue = "";
    private int selectedPosition = -1;

    public SelectionDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(getContext());
        rows = new LinearLayout(getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setId(R.id.selection_list);
        scroll.addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        fillRows();
    }

    /** The choices, in order. */
    public void setReasons(List<String> reasons) {
        items.clear();
        if (reasons != null) {
            items.addAll(reasons);
        }
        if (rows != null) {
            fillRows();
        }
    }

    private void fillRows() {
        rows.removeAllViews();
        int pad = dp(16);
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            TextView row = new TextView(getContext());
            row.setText(items.get(i));
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(dp(48));
            row.setPadding(pad, dp(8), pad, dp(8));
            row.setClickable(true);
            row.setOnClickListener(v -> select(position));
            rows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** Picks row {@code position} (as a tap does) and closes the dialog. */
    public void select(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        selectedPosition = position;
        selectedValue = items.get(position);
        dismiss();
    }

    @Override
    public void show() {
        // Each showing starts without a choice.
        selectedValue = "";
        selectedPosition = -1;
        super.show();
    }

    /** The text of the chosen row, "" when none was chosen. */
    public String getSelectedValue() {
        return selectedValue;
    }

    /** The position of the chosen row, -1 when none was chosen. */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics()));
    }
}
