/*
 * Shows the receipt of a completed entertainment payment. When the view is created, it sets the
 * toolbar title and fills each result field from the shared SessionData.values map. It hides the
 * balance rows for account group "3". The finish button writes "from" into that same map and then
 * opens HomeActivity as a fresh task.
 */
package app.entertainment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.accountselection.AppFragment;

import app.session.SessionData;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;

public class EntertainmentCompletedFragment extends AppFragment {

    public TextView transactionTypeText;
    public TextView transactionNoText;
    public TextView accountNoText;
    public TextView balanceLabelText;
    public TextView balanceText;
    public TextView dateTimeText;
    public TextView productNameText;
    public TextView amountText;
    public TextView statusText;
    /**
     * The method reference is bound when the fragment is constructed, so one listener instance
     * serves the finish button.
     */
    public View.OnClickListener finishClickListener = this::onFinishClick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_entertainment_completed, container, false);
        bindViews(view);

        return view;
    }

    public final void bindViews(View view) {
        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_details));
        this.transactionTypeText = view.findViewById(R.id.txt_trx_type_result);
        this.transactionNoText = view.findViewById(R.id.txt_trx_no_result);
        this.accountNoText = view.findViewById(R.id.txt_acc_no_result);
        this.dateTimeText = view.findViewById(R.id.txt_trx_datetime_result);
        this.productNameText = view.findViewById(R.id.txt_product_name_result);
        this.amountText = view.findViewById(R.id.txt_amount_result);
        this.statusText = view.findViewById(R.id.txt_trx_status_result);
        this.balanceLabelText = view.findViewById(R.id.txt_balance_label);
        this.balanceText = view.findViewById(R.id.txt_balance_result);

        // Each lookup key must match the stored key exactly, including case, spaces and
        // punctuation.
        transactionTypeText.setText(SessionData.values.get("Transaction Type"));
        transactionNoText.setText(SessionData.values.get("trx_id"));
        accountNoText.setText(SessionData.values.get("Account No."));
        dateTimeText.setText(SessionData.values.get("Date Time"));
        productNameText.setText(SessionData.values.get("Ent Type"));
        amountText.setText(SessionData.values.get("Amount"));
        statusText.setText(SessionData.values.get("Transaction Status"));
        balanceText.setText(SessionData.values.get("Balance"));

        // Accounts of group 3 do not show a balance
        if(SessionData.values.get("accountGroupID").equalsIgnoreCase("3")){
            // GONE also frees the rows' layout space, unlike INVISIBLE.
            balanceLabelText.setVisibility(View.GONE);
            balanceText.setVisibility(View.GONE);
        }

        view.findViewById(R.id.btn_finish).setOnClickListener(finishClickListener);
    }

    private void onFinishClick(View view) {
        // The id check keeps the listener inert if it is attached to any other view.
        if (view.getId() == R.id.btn_finish) {
            // This is stored before the activity starts, so the value is already in the session
            // when HomeActivity runs.
            SessionData.values.put("from", "homeMenu");
            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
        }
    }
}
