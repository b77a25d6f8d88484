/*
 * Shows a QR code for receiving money into the account held in SessionData, with a card header in
 * the style of the payment screen. onCreateView inflates the layout and calls setupViews.
 * setupViews sets the toolbar title, fills the name, masked number and balance, picks a logo by
 * account group, and renders the data from buildQRData. The code has no countdown, receiver or
 * brightness change. Tapping the account row opens account selection.
 */
package app.qr;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.BaseFragment;
import app.session.SessionData;

import net.glxn.qrgen.android.QRCode;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

public class QrReceiveFragment extends BaseFragment {

    public TextView cardNo, cardBal, cardCurrency, cardName;
    public ImageView qrImage, cardLogo;
    public ConstraintLayout accountListLayout;

    /**
     * Example: accountNo "1234567890123456" with accountId "42" gives "0001;123456" + "42" +
     * "3456" = "0001;123456423456". accountNo must have at least 16 characters, or substring
     * throws StringIndexOutOfBoundsException.
     */
    public final String buildQRData()
    {
        // first six digits of the account number, the account id, then digits 13 to 16 of the account number
        return "0001;" + SessionData.values.get("accountNo").substring(0, 6)
                + SessionData.values.get("accountId") + SessionData.values.get("accountNo").substring(12,16);
    }

    public final void setupViews(View view) {
        ((BaseActivity)getHostActivity()).setToolbarTitle(getString(R.string.txt_receive_money));


        cardName = view.findViewById(R.id.card_name);
        cardNo = view.findViewById(R.id.card_no);
        cardBal = view.findViewById(R.id.card_balance);
        cardLogo = view.findViewById(R.id.card_brand_logo);
        qrImage = view.findViewById(R.id.qr_image);
        cardCurrency = view.findViewById(R.id.textView2);


        cardName.setText(SessionData.values.get("accountGroupName"));
        cardNo.setText(BaseFragment.formatMask(SessionData.values.get("accountNo"), "#### ##** **** ####"));
        cardNo.setTextColor(getResources().getColor(R.color.colorGold));

        cardBal.setText(SessionData.values.get("amount"));

        accountListLayout = view.findViewById(R.id.fragment_qrreceive);

        accountListLayout = view.findViewById(R.id.account_list_layout);
        accountListLayout.setOnClickListener(accountListClickListener);

        // Each group has its own logo here, unlike the payment screen. Group "3" uses acc_type_id
        // to choose between the Mastercard and Visa logos.
        String groupId = SessionData.values.get("accountGroupID");

        switch (groupId) {

            case "1":

                cardLogo.setImageDrawable(getResources().getDrawable(R.drawable.balance_original));

                break;
            case "2":
                cardLogo.setImageDrawable(getResources().getDrawable(R.drawable.mastercard_design_mc_rotate));
                break;
            case "3":
                String accountType = SessionData.values.get("acc_type_id");

                switch (accountType) {
                    case "7": // MASTERCARD
                        // For card types the amount text is replaced by the expiry date and the
                        // currency label is hidden.
                        cardCurrency.setVisibility(View.GONE);

                        cardBal.setText(SessionData.values.get("expDate"));
                        cardLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_mastercard_logo));

                        break;
                    case "8": // VISA
                        cardCurrency.setVisibility(View.GONE);
                        cardBal.setText(SessionData.values.get("expDate"));
                        cardLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_visa_logo));
                        break;
                }
                // The explicit break leaves the group switch even when acc_type_id matches neither
                // "7" nor "8".
                break;
        }


        // The data is rebuilt each time the view is created and drawn black on transparent at
        // 600x600, larger than the payment code.
        QRCode qr = QRCode.from(buildQRData());
        qr.withColor(Color.BLACK, Color.TRANSPARENT);
        qr.withSize(600, 600);
        qrImage.setImageBitmap(qr.bitmap());
    }

    public ConstraintLayout.OnClickListener accountListClickListener = new ConstraintLayout.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.account_list_layout)
            {
                // Unlike PaymentFragment's row listener, this calls replaceFragment with false.
                replaceFragment(new AccountSelectionFragment(), false);
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_qrreceive, container, false);

        setupViews(view);

        return view;
    }
}
