/*
 * Shows the e-receipt after a transaction and offers two ways to leave. onCreateView calls
 * populateReceipt, which hides the back button and fills the amount, receiver, reference id and
 * time from SessionData. Done restarts the home activity. Next transfer sets the direct-transfer
 * flag, copies Balance into sender_balance and restarts the fund transfer activity.
 */
package app.fundtransfer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.accountselection.AppFragment;

import app.session.SessionStore;

import static app.session.SessionStore.SessionData;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.FundTransferActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;

public class TransactionResultFragment extends AppFragment {

    public Button doneButton, nextTransferButton;
    public TextView amountText, receiverNameText, referenceIdText, dateTimeText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_result, container, false);
        populateReceipt(v);

        return v;
    }

    /**
     * Both exits start their activity through startActivityClearTask with true. The view argument
     * is not read.
     */
    private void goHome(View view) {
        Intent intent = new Intent(getActivity(), HomeActivity.class);

        ((BaseActivity) getActivity()).startActivityClearTask(intent, true);
    }

    private void goToFundTransfer(View view) {
        // The flag and the balance copy are written before the activity starts, so they are
        // already in SessionStore when FundTransferActivity opens.
        SessionStore.directTransfer=true;
        SessionStore.data.put("sender_balance", SessionStore.data.get("Balance")); // the card shows the balance after this transfer
        Intent intent = new Intent(getActivity(), FundTransferActivity.class);
        ((BaseActivity) getActivity()).startActivityClearTask(intent, true);
    }

    public final void populateReceipt(View view) {

        ((BaseActivity) getActivity()).hideBackButton();
        ((BaseActivity) getActivity()).setToolbarTitle("E-Receipt");

        ImageView resultImage = view.findViewById(R.id.iv_result);
        TextView transactionTitleText = view.findViewById(R.id.tv_transaction_title);
        amountText = view.findViewById(R.id.tv_transaction_amt);
        receiverNameText = view.findViewById(R.id.tv_receiver_name);
        referenceIdText = view.findViewById(R.id.tv_reference_id);
        dateTimeText = view.findViewById(R.id.tv_transaction_datetime);
        doneButton = view.findViewById(R.id.btn_done);
        doneButton.setOnClickListener(v -> goHome(v));
        nextTransferButton = view.findViewById(R.id.btn_nexttransfer);
        nextTransferButton.setOnClickListener(v -> goToFundTransfer(v));


        // Shows the currency string, a space, then the stored Amount, e.g. the currency followed
        // by "150".
        amountText.setText(getResources().getString(R.string.txt_default_currency) + " " + SessionData.get("Amount"));
        // A make_payment origin shows payer_name. Any other origin shows recipient_name.
        receiverNameText.setText(SessionData.get("from").equals("make_payment") ? SessionData.get("payer_name") : SessionData.get("recipient_name"));
        referenceIdText.setText("Reference ID : " + SessionData.get("trx_id"));
        dateTimeText.setText(SessionData.get("Date Time"));
    }
}
