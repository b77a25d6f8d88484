/*
 * Shows a read-only summary of a pending transfer just before PIN entry. onCreateView inflates the
 * layout, then bindViews fills its rows from the shared SessionStore.data map. The "from" value
 * set by earlier screens picks which keys feed each row and which rows are hidden or relabelled.
 * The confirm button then sends the user to PIN entry: the bank flow goes to a new
 * SecurityPinActivity through the activity's clear-task helper, and every other flow replaces this
 * fragment with SecurityPinFragment.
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

import androidx.constraintlayout.widget.ConstraintLayout;

import app.accountselection.AppFragment;
import app.accountselection.SecurityPinFragment;
import app.session.SessionStore;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;

public class FundTransferConfirmFragment extends AppFragment {

    /**
     * These view fields are public and are assigned only in bindViews, so they stay null until
     * onCreateView has run.
     */
    public ConstraintLayout remarkLayout;
    public TextView remarkLabel, referenceLabel, recipientNoLabel, recipientNoValue, recipientNameLabel, recipientNameValue,
            amountValue, referenceValue, payerNameValue, accountNoValue, remarkValue;
    public ImageView cardTypeImage;

    public Button confirmButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; attaching here as well would add it twice.
        View view = inflater.inflate(R.layout.fragment_fund_transfer_confirm, container, false);
        bindViews(view);
        return view;
    }

    public final void bindViews(View view) {
        recipientNoLabel = view.findViewById(R.id.tv_recipient_no_to);
        recipientNoValue = view.findViewById(R.id.tv_recipient_no_to_result);
        accountNoValue = view.findViewById(R.id.edt_recipient_account);
        recipientNameValue = view.findViewById(R.id.tv_recipeient_acc_no_name_result);

        amountValue = view.findViewById(R.id.tv_amount_result);
        recipientNameLabel = view.findViewById(R.id.tv_recipeient_acc_no_name);
        referenceLabel = view.findViewById(R.id.tv_reference_reason);
        referenceValue = view.findViewById(R.id.tv_reference_reason_result);
        remarkValue = view.findViewById(R.id.tv_remark_result);
        remarkLabel = view.findViewById(R.id.tv_remark);
        payerNameValue = view.findViewById(R.id.tv_payer_name);

        confirmButton = view.findViewById(R.id.btn_confirm);
        // clickListener is a field initializer, so it already exists by the time onCreateView
        // reaches this line and is never null here.
        confirmButton.setOnClickListener(clickListener);

        cardTypeImage = view.findViewById(R.id.img_card_type);

        remarkLayout = view.findViewById(R.id.cl_remark);

        // Any exception in the branches below is printed and dropped, including a
        // NullPointerException when "from" is absent. Rows set before the failure keep their
        // values, and the rest keep whatever the layout defines.
        try {
            setCardImage(cardTypeImage,null,null);
            // For a bank transfer the account row shows "accountNo", the recipient row
            // "destBankAcc" and the name row "bank_name". The remark value, its label and its
            // container are all hidden, since this flow stores no remark.
            if(SessionStore.data.get("from").equals("FundTransferBank")){
                accountNoValue.setText(SessionStore.data.get("accountNo"));
                recipientNoValue.setText(SessionStore.data.get("destBankAcc"));
                amountValue.setText(SessionStore.data.get("amount"));
                referenceValue.setText(SessionStore.data.get("reference"));
                recipientNameValue.setText(SessionStore.data.get("bank_name"));
                remarkValue.setVisibility(View.GONE);
                remarkLabel.setVisibility(View.GONE);
                remarkLayout.setVisibility(View.GONE);
            } else if (SessionStore.data.get("from").equals("FundTransferQuickash")) {
                accountNoValue.setText(SessionStore.data.get("accountNo"));
                recipientNoValue.setText(SessionStore.data.get("destBankAcc"));
                amountValue.setText(SessionStore.data.get("amount"));
                referenceValue.setText(SessionStore.data.get("reference"));
                // Same as the bank flow, except the name comes from "thirdparty_name" (a partner
                // link's, else the picked account's "bank_name") and the remark container stays visible.
                recipientNameValue.setText(SessionStore.data.get("thirdparty_name") == null ? SessionStore.data.get("bank_name") : SessionStore.data.get("thirdparty_name"));
                remarkValue.setVisibility(View.GONE);
                remarkLabel.setVisibility(View.GONE);
            } else if (SessionStore.data.get("from").equals("float")) {
                // The float flow has no payer account or reference, so those rows are hidden. The
                // recipient comes from "destAcc" and the remark is shown.
                payerNameValue.setVisibility(View.GONE);
                accountNoValue.setVisibility(View.GONE);
                referenceLabel.setVisibility(View.GONE);
                referenceValue.setVisibility(View.GONE);
                recipientNoValue.setText(SessionStore.data.get("destAcc"));
                recipientNameValue.setText(SessionStore.data.get("recipient_name"));
                amountValue.setText(SessionStore.data.get("amount"));
                remarkValue.setText(SessionStore.data.get("remark"));
            } else if (SessionStore.data.get("from").equals("repayment")) {
                // The source row shows the wallet's "accountNo", the target row the loan's
                // "qkrd_acc_id", with labels rewritten for a repayment.
                payerNameValue.setText("From own Acme WALET account no:");
                accountNoValue.setText(SessionStore.data.get("accountNo"));
                recipientNoLabel.setText("To own LoanCo account no:");
                recipientNoValue.setText(SessionStore.data.get("qkrd_acc_id"));
                recipientNameLabel.setText("LoanCo account name:");
                recipientNameValue.setText(SessionStore.data.get("name"));
                amountValue.setText(SessionStore.data.get("amount"));
                referenceLabel.setVisibility(View.GONE);
                referenceValue.setVisibility(View.GONE);
                remarkValue.setText(SessionStore.data.get("remark"));
            } else if (SessionStore.data.get("from").equals("ScanQuickRemit")) {
                accountNoValue.setText(SessionStore.data.get("accountNo"));
                recipientNoValue.setText(SessionStore.data.get("destAcc"));
                amountValue.setText(SessionStore.data.get("amount"));
                referenceValue.setText(SessionStore.data.get("reference"));
                recipientNameValue.setText(SessionStore.data.get("recipient_name"));
                // The name is filled and then hidden, so the number, amount, reference and remark
                // are the rows left to read.
                recipientNameValue.setVisibility(View.GONE);
                remarkValue.setText(SessionStore.data.get("remark"));
            } else {
                // This is the fallback for every other "from" value. A "recipientType" of "1"
                // marks a mobile-number recipient, so the label is swapped and
                // "recipient_mobile_no" is shown; any other value shows "destAcc". A missing
                // "recipientType" throws, and the exception lands in the catch below.
                if (SessionStore.data.get("recipientType").equals("1")) {
                    recipientNoLabel.setText(getResources().getString(R.string.txt_recipient_mobile_no));
                    recipientNoValue.setText(SessionStore.data.get("recipient_mobile_no"));
                } else {
                    recipientNoValue.setText(SessionStore.data.get("destAcc"));
                }
                // Only this branch formats the payer account number, using the mask pattern shown;
                // the other flows display "accountNo" exactly as stored.
                accountNoValue.setText(formatMask(SessionStore.data.get("accountNo"),
                        "#### ##** **** ####"));
                recipientNameValue.setText(SessionStore.data.get("recipient_name"));
                amountValue.setText(SessionStore.data.get("amount"));
                referenceValue.setText(SessionStore.data.get("reference"));
                remarkValue.setText(SessionStore.data.get("remark"));

            }

        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * A lambda field rather than a method reference at the call site, so bindViews can attach the
     * same instance to the button.
     */
    public View.OnClickListener clickListener = v -> onConfirmClick(v);

    private void onConfirmClick(View v) {
        if (v.getId() == R.id.btn_confirm) {
            // Unlike bindViews, this check has no catch, so a null "from" throws on the click.
            // Only "FundTransferBank" leaves for an activity; every other value stays in this
            // activity and passes true to replaceFragment.
            if (SessionStore.data.get("from").equals("FundTransferBank")) {
                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
                        SecurityPinActivity.class), false);
            } else {
                replaceFragment(new SecurityPinFragment(), true);
            }
        }
    }
}
