/*
 * Builds the whole layout in code inside onCreate from values read from SessionStore.data at that
 * moment, so the session keys must be set before the dialog is first shown. The action list fixes
 * the positions handed to the listener, so one position means different actions per card: position
 * 1 is top up for a MasterCard but history for an open wallet, and a closed-loop card has only
 * position 0.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.accountselection.AppFragment;
import app.session.SessionStore;

import mpay.apps.mpaywallet.R;

/**
 * The details of the card the user tapped on the home screen (session keys accountType,
 * accountNo, name, expDate, cvv_2, amount) and the actions for it. The actions depend on the card:
 * a MasterCard (accountGroupID "2") offers change PIN, top up, history; a wallet account offers
 * top up and history, or only history when it is closed-loop (close_loop "1"). A tap reports the
 * action's position to the listener and closes the dialog.
 */
public class AccountCardDialog extends Dialog {

    private final ItemClickListener listener;

    public AccountCardDialog(Context context, ItemClickListener listener) {
        super(context);
        this.listener = listener;
        // requestWindowFeature only takes effect before content is set, so it runs here, ahead of
        // setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context c = getContext();
        // the action labels, in the positions reported to the listener
        List<String> actions = new ArrayList<>();
        // The group check comes first, so an accountGroupID of "2" gets all three actions even
        // when close_loop is "1".
        if ("2".equals(SessionStore.data.get("accountGroupID"))) {
            actions.add(c.getString(R.string.btn_card_change_pin));
            actions.add(c.getString(R.string.btn_card_topup));
            actions.add(c.getString(R.string.btn_card_history));
        } else if ("1".equals(SessionStore.data.get("close_loop"))) {
            actions.add(c.getString(R.string.btn_card_history));
        } else {
            actions.add(c.getString(R.string.btn_card_topup));
            actions.add(c.getString(R.string.btn_card_history));
        }
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        root.setPadding(pad, pad, pad, pad);

        addLine(root, value("accountType"), 18, true);
        addLine(root, AppFragment.formatMask(value("accountNo"), "#### #### #### ####"), 16, false);
        addLine(root, value("name"), 14, false);
        String expiry = value("expDate");
        // value() turns a missing key into "", so a card without an expiry or CVV simply omits
        // that line.
        if (!expiry.isEmpty()) {
            addLine(root, c.getString(R.string.txt_card_expiry, expiry), 14, false);
        }
        String cvv = value("cvv_2");
        if (!cvv.isEmpty()) {
            addLine(root, c.getString(R.string.txt_card_cvv, cvv), 14, false);
        }
        addLine(root, value("amount"), 16, true);

        for (int i = 0; i < actions.size(); i++) {
            final int position = i;
            TextView row = addLine(root, actions.get(i), 16, false);
            row.setMinHeight(dp(48));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setClickable(true);
            row.setOnClickListener(v -> onAction(v, position));
        }
        setContentView(root);
        // getWindow() may be null; the layout is set after setContentView so the dialog spans the
        // screen width and wraps its content height.
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void onAction(View view, int position) {
        // The dialog closes before the listener runs, so the listener can open another screen or
        // dialog without this one still showing; with a null listener a tap only closes it.
        dismiss();
        if (listener != null) {
            listener.onItemClick(view, position);
        }
    }

    private static String value(String key) {
        String v = SessionStore.data.get(key);
        return v == null ? "" : v;
    }

    private TextView addLine(LinearLayout root, String text, int sp, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) {
            view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
        }
        view.setPadding(0, dp(4), 0, dp(4));
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * Converts dp to whole pixels: 16 dp is 32 px at density 2.0 and 24 px at 1.5.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics()));
    }
}
