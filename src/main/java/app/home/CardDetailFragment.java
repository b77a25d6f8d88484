/*
 * Shows one account or card on a detail screen, with every value read from the shared string map
 * SessionStore.values when the view is built. onCreateView inflates the layout, and bindViews
 * looks up each widget, attaches one shared click listener and then calls bindCardDetails.
 * bindCardDetails picks the artwork, text colours and visible action buttons from "accountGroupID"
 * and "acc_type_id". Each click goes through onViewClicked to a method that either swaps in
 * another fragment or writes a "from" marker (sometimes with other keys) into SessionStore and
 * starts an activity; most of these first require checkKycStatus(true) on the host BaseActivity to
 * pass. When the fragment resumes with "from" equal to "edit_thirdpartycard", it redraws the card
 * images from the session.
 */
package app.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.accountselection.BaseFragment;
import app.ui.payment.RepaymentScheduleFragment;
import app.ui.payment.TopUpOptionFragment;
import app.session.SessionStore;
import app.ui.RotateTransformation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.EditOtherCardSelectionActivity;
import mpay.apps.mpaywallet.activities.FundTransferActivity;
import mpay.apps.mpaywallet.activities.RequestPaymentActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import mpay.apps.mpaywallet.activities.TopUpActivity;
import mpay.apps.mpaywallet.activities.TransactionHistoryActivity;

/**
 * The widget fields are public and stay null until bindViews runs from onCreateView, so every
 * binding and navigation method below assumes the view already exists.
 */
public class CardDetailFragment extends BaseFragment {

    public ConstraintLayout cardContainer, cardBackLayout, cardDataLayout, quickReditDataLayout;

    public ImageView cardFrontImage, cardBackImage, bankLogoImage, visaMcLogoImage;
    public TextView nameText, cardNumberText, expiryDateText, balanceText, cvvText,
            outstandingBalanceText, accountNoText, interestRateText, monthlyRepaymentText, remarkText;
    public Button topUpButton, transferButton, changePinButton, cardPayButton,
            receiveButton, editButton, removeButton, quickReditPayButton, repaymentScheduleButton, requestStatementButton;
    public ImageButton historyButton;

    /**
     * True while the back layout is visible. Only toggleCardBack changes it, and it starts false,
     * so the first tap on the card tries to show the back.
     */
    public boolean cardBackShown;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them. Nothing
     * is set up here.
     */
    public CardDetailFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home_account, container, false);
        // Binding happens before the view is returned, so the session keys such as "amount" and
        // "accountGroupID" are read right away and must already be present.
        bindViews(view);
        return view;
    }

    /**
     * A single listener instance serves every clickable widget, and onViewClicked tells them apart
     * by view id.
     */
    public View.OnClickListener clickListener = view -> onViewClicked(view);

    /**
     * Maps the clicked view's id to its action; an id with no case does nothing. For example, a
     * tap on the card container cl_card calls toggleCardBack.
     */
    private void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.cl_card:
                toggleCardBack();
                break;
            case R.id.btn_top_up:
                openTopUp();
                break;
            case R.id.btn_transfer:
                openFundTransfer();
                break;
            case R.id.btn_change_pin:
                openChangePin();
                break;
            case R.id.btn_card_pay:
                openScanQrPay();
                break;
            case R.id.btn_edit:
                openEditCard();
                break;
            case R.id.btn_receive:
                openRequestPayment();
                break;
            case R.id.btn_remove:
                confirmRemoveCard();
                break;
            case R.id.btn_quickredit_pay:
                openQuickRedit();
                break;
            case R.id.btn_request_statement:
                requestStatement();
                break;

            case R.id.imgbtn_history:
                openTransactionHistory();
                break;

            case R.id.btn_repayment_schedule:
                openRepaymentSchedule();
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs each time the fragment comes back to the foreground, including on return
        // from the edit-card activity. Only the "edit_thirdpartycard" marker written by
        // openEditCard triggers a redraw; any other value leaves the view unchanged.
        switch (SessionStore.values.get("from")) {
            case "edit_thirdpartycard":
                bindCardImages();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the logo and remark views and sets the front image from "card_type_id". Values "1" to
     * "7" map to background_frontcard_1 to _7, so "3" gives background_frontcard_3; any other
     * value keeps the current front image. Two logos are then fetched with Glide.
     */
    public void bindCardImages(){
        bankLogoImage.setVisibility(View.VISIBLE);
        visaMcLogoImage.setVisibility(View.VISIBLE);
        remarkText.setVisibility(View.VISIBLE);

        switch (SessionStore.values.get("card_type_id")){
            case "1":
                cardFrontImage.setImageResource(R.drawable.background_frontcard_1);
                break;
            case "2":
                cardFrontImage.setImageResource(R.drawable.background_frontcard_2);
                break;
            case "3":
                cardFrontImage.setImageResource(R.drawable.background_frontcard_3);
                break;
            case "4":
                cardFrontImage.setImageResource(R.drawable.background_frontcard_4);
                break;
            case "5":
                cardFrontImage.setImageResource(R.drawable.background_frontcard_5);
                break;
            case "6":
                cardFrontImage.setImageResource(R.drawable.background_frontcard_6);
                break;
            case "7":
                cardFrontImage.setImageResource(R.drawable.background_frontcard_7);
                break;
        }

        // The URL is api_domain followed by url_path_bank_logo and then the session's
        // "bank_logo_url". The + joins the path and file name before concat attaches them to the
        // domain, which gives the same string. Glide.with(getActivity()) ties the request to the
        // host activity's lifecycle.
        Glide.with(getActivity())
                .load(getResources().getString(R.string.api_domain)
                        .concat(getResources().getString(R.string.url_path_bank_logo)
                                + SessionStore.values.get("bank_logo_url")))
                .apply(RequestOptions.bitmapTransform(new RotateTransformation(requireContext(), 90.0f)))
                .into(bankLogoImage);

        // Same URL pattern as the bank logo, using url_path_visamc_logo and "visamc_logo_url",
        // with the same 90.0f RotateTransformation.
        Glide.with(getActivity())
                .load(getResources().getString(R.string.api_domain)
                        .concat(getResources().getString(R.string.url_path_visamc_logo)
                                + SessionStore.values.get("visamc_logo_url")))
                .apply(RequestOptions.bitmapTransform(new RotateTransformation(requireContext(), 90.0f)))
                .into(visaMcLogoImage);

        remarkText.setText(SessionStore.values.get("remark"));

    }

    public final void bindViews(View view) {
        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_card_details));

        cardFrontImage = view.findViewById(R.id.img_card_background);
        cardBackImage = view.findViewById(R.id.img_card_background_back);
        cardNumberText = view.findViewById(R.id.txt_card_no);
        expiryDateText = view.findViewById(R.id.txt_expiry_date);
        nameText = view.findViewById(R.id.txt_name);
        balanceText = view.findViewById(R.id.txt_balance);
        // The balance is hidden when "amount" is the empty string: "" gives GONE and "12.00" gives
        // VISIBLE. bindCardDetails still sets its text later.
        balanceText.setVisibility(SessionStore.values.get("amount").length() > 0 ? View.VISIBLE : View.GONE);
        cvvText = view.findViewById(R.id.txt_cvv);
        outstandingBalanceText = view.findViewById(R.id.txt_outstanding_balance);
        accountNoText = view.findViewById(R.id.txt_quickredit_acc_no);
        interestRateText = view.findViewById(R.id.txt_quickredit_interest_rate);
        monthlyRepaymentText = view.findViewById(R.id.txt_quickredit_monthly_repayment);

        cardContainer = view.findViewById(R.id.cl_card);
        // The card container gets the listener so that a tap on the card reaches toggleCardBack.
        cardContainer.setOnClickListener(clickListener);
        cardBackLayout = view.findViewById(R.id.cl_card_back);
        cardDataLayout = view.findViewById(R.id.cl_card_data);
        quickReditDataLayout = view.findViewById(R.id.cl_quickredit_data);

        topUpButton = view.findViewById(R.id.btn_top_up);
        transferButton = view.findViewById(R.id.btn_transfer);
        changePinButton = view.findViewById(R.id.btn_change_pin);
        cardPayButton = view.findViewById(R.id.btn_card_pay);
        receiveButton = view.findViewById(R.id.btn_receive);
        editButton = view.findViewById(R.id.btn_edit);
        removeButton = view.findViewById(R.id.btn_remove);
        quickReditPayButton = view.findViewById(R.id.btn_quickredit_pay);
        repaymentScheduleButton = view.findViewById(R.id.btn_repayment_schedule);
        requestStatementButton = view.findViewById(R.id.btn_request_statement);
        historyButton = view.findViewById(R.id.imgbtn_history);
        bankLogoImage = view.findViewById(R.id.bank_name_logo);
        visaMcLogoImage = view.findViewById(R.id.mbank_cardtype);
        remarkText = view.findViewById(R.id.edt_remark);

        // These eleven buttons share the one listener with the card container, and onViewClicked
        // dispatches on their ids.
        historyButton.setOnClickListener(clickListener);
        topUpButton.setOnClickListener(clickListener);
        transferButton.setOnClickListener(clickListener);
        changePinButton.setOnClickListener(clickListener);
        cardPayButton.setOnClickListener(clickListener);
        receiveButton.setOnClickListener(clickListener);
        editButton.setOnClickListener(clickListener);
        removeButton.setOnClickListener(clickListener);
        quickReditPayButton.setOnClickListener(clickListener);
        repaymentScheduleButton.setOnClickListener(clickListener);
        requestStatementButton.setOnClickListener(clickListener);

        // Must come after every findViewById above, because bindCardDetails writes to many of
        // these fields, including text colours and visibilities.
        bindCardDetails();
    }

    /**
     * Fills the common text fields, then branches on "accountGroupID" ("1", "2", "3" or
     * "quickredit"). Any other value leaves the artwork and buttons as the layout defines them.
     */
    public final void bindCardDetails() {
        cardNumberText.setText(SessionStore.values.get("accountNo"));
        expiryDateText.setText(SessionStore.values.get("expDate"));
        nameText.setText(SessionStore.values.get("name"));
        // The currency string and amount are joined with no space, unlike the outstanding balance
        // in showLoanDetails. For example, "12.00" is shown as the currency text immediately
        // followed by "12.00".
        balanceText.setText(getString(R.string.txt_default_currency).concat(SessionStore.values.get("amount")));
        cvvText.setText(SessionStore.values.get("cvv_2"));

        // Group "1": acc_type_id "13" and "19" get their own front art, and all others get
        // balance_card_2_rotate. No back image is set for this group.
        switch (SessionStore.values.get("accountGroupID")) {
            case "1":
                switch (SessionStore.values.get("acc_type_id")) {
                    case "13":
                        cardFrontImage.setImageResource(R.drawable.kash_balance_rotate);
                        break;

                    case "19":
                        cardFrontImage.setImageResource(R.drawable.drawer_balance_rotate);

                        // Type "19" alone switches these four texts to black.
                        cardNumberText.setTextColor(getResources().getColor(R.color.colorBlack));
                        expiryDateText.setTextColor(getResources().getColor(R.color.colorBlack));
                        nameText.setTextColor(getResources().getColor(R.color.colorBlack));
                        balanceText.setTextColor(getResources().getColor(R.color.colorBlack));

                        break;
                    default:
                        cardFrontImage.setImageResource(R.drawable.balance_card_2_rotate);
                        break;
                }

                // The change-PIN button is hidden for every group "1" type.
                changePinButton.setVisibility(View.GONE);

                break;

            // Group "2" sets a front and back image pair for each acc_type_id. Unknown types get
            // the same pair as "7". Both change PIN and card pay are then made visible.
            case "2":
                switch (SessionStore.values.get("acc_type_id")) {
                    case "11":
                        cardFrontImage.setImageResource(R.drawable.kash_gold_front_rotate);
                        cardBackImage.setImageResource(R.drawable.kashcard_back);
                        break;
                    case "7":
                        cardFrontImage.setImageResource(R.drawable.mastercard_design_mc_rotate);
                        cardBackImage.setImageResource(R.drawable.masterback_2_rotate);
                        break;
                    case "6":
                        cardFrontImage.setImageResource(R.drawable.mpay_virtual_card_rotate);
                        cardBackImage.setImageResource(R.drawable.masterback_2_rotate);
                        break;
                    case "12":
                        cardFrontImage.setImageResource(R.drawable.kash_gold_johor_rotate);
                        cardBackImage.setImageResource(R.drawable.kashcard_back);
                        break;

                    case "16":
                        cardFrontImage.setImageResource(R.drawable.negaraku_vcn_front);
                        cardBackImage.setImageResource(R.drawable.negaraku_vcn_back);
                        break;
                    default:
                        cardFrontImage.setImageResource(R.drawable.mastercard_design_mc_rotate);
                        cardBackImage.setImageResource(R.drawable.masterback_2_rotate);
                }

                changePinButton.setVisibility(View.VISIBLE);
                cardPayButton.setVisibility(View.VISIBLE);

                break;

            // Group "3" uses session artwork when "background_frontcard_url" is non-empty;
            // otherwise it uses local art chosen by acc_type_id.
            case "3":

                if (!SessionStore.values.get("background_frontcard_url").equals(""))
                {
                    // bindCardImages picks the front from "card_type_id". The text colour below
                    // follows it: "1" gives black text, and every other id gives white.
                    bindCardImages();

                    if(SessionStore.values.get("card_type_id").equals("1")){

                        cardNumberText.setTextColor(getResources().getColor(R.color.colorBlack));
                        expiryDateText.setTextColor(getResources().getColor(R.color.colorBlack));
                        remarkText.setTextColor(getResources().getColor(R.color.colorBlack));

                    } else {

                        cardNumberText.setTextColor(getResources().getColor(R.color.colorWhite));
                        expiryDateText.setTextColor(getResources().getColor(R.color.colorWhite));
                        remarkText.setTextColor(getResources().getColor(R.color.colorWhite));

                    }

                } else {

                    // Only "8" (visa art) and "7" (mastercard art) have a case. Other types keep
                    // the layout's image but still get black text.
                    switch (SessionStore.values.get("acc_type_id")) {
                        case "8":
                            cardFrontImage.setImageResource(R.drawable.visa_300x192_rotate);
                            break;
                        case "7":
                            cardFrontImage.setImageResource(R.drawable.mastercard_300x192_rotate);
                            break;
                    }

                    cardNumberText.setTextColor(getResources().getColor(R.color.colorBlack));
                    expiryDateText.setTextColor(getResources().getColor(R.color.colorBlack));
                    remarkText.setTextColor(getResources().getColor(R.color.colorBlack));

                }

                // The three buttons shown here do not overlap the five that hideActionButtons
                // hides. Group "3" therefore ends with only edit, remove and card pay among these
                // actions.
                editButton.setVisibility(View.VISIBLE);
                removeButton.setVisibility(View.VISIBLE);
                cardPayButton.setVisibility(View.VISIBLE);

                hideActionButtons();

                break;

            // The loan group replaces the card's data and buttons with the loan layout, then fills
            // its figures.
            case "quickredit":
                cardFrontImage.setImageResource(R.drawable.quickredit_card_front);
                showQuickReditLayout();
                showLoanDetails();
                break;
        }
    }

    /**
     * Hiding always works. Showing is limited to group "2", so for other groups the flag stays
     * false and a tap changes nothing.
     */
    public final void toggleCardBack() {
        if (cardBackShown) {
            cardBackShown = false;
            // INVISIBLE rather than GONE keeps the back layout's space in the parent.
            cardBackLayout.setVisibility(View.INVISIBLE);
        } else {
            // Only accounts of group "2" have a card back to show
            if (SessionStore.values.get("accountGroupID").equals("2")) {
                cardBackShown = true;
                cardBackLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Leaves card pay, edit and remove untouched so that the caller decides those.
     */
    public final void hideActionButtons() {
        topUpButton.setVisibility(View.GONE);
        transferButton.setVisibility(View.GONE);
        changePinButton.setVisibility(View.GONE);
        receiveButton.setVisibility(View.GONE);
        historyButton.setVisibility(View.GONE);
    }

    /**
     * Hides the same five buttons as hideActionButtons plus card pay, then shows the three loan
     * buttons.
     */
    public final void showQuickReditLayout() {
        topUpButton.setVisibility(View.GONE);
        transferButton.setVisibility(View.GONE);
        changePinButton.setVisibility(View.GONE);
        receiveButton.setVisibility(View.GONE);
        historyButton.setVisibility(View.GONE);
        cardPayButton.setVisibility(View.GONE);

        quickReditPayButton.setVisibility(View.VISIBLE);
        repaymentScheduleButton.setVisibility(View.VISIBLE);
        requestStatementButton.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the card data layout for the loan layout and fills it from the session. For example,
     * an outstanding balance of "1500.00" shows as currency + " " + "1500.00", and an interest
     * rate of "3.5" shows as "3.5%".
     */
    public final void showLoanDetails() {
        cardDataLayout.setVisibility(View.GONE);
        quickReditDataLayout.setVisibility(View.VISIBLE);
        outstandingBalanceText.setText(getString(R.string.txt_default_currency).concat(" ")
                .concat(SessionStore.values.get("loan_outstanding_balance")));
        accountNoText.setText(SessionStore.values.get("accountNo"));
        interestRateText.setText(SessionStore.values.get("installment_interest_rate").concat("%"));
        monthlyRepaymentText.setText(getString(R.string.txt_default_currency)
                .concat(SessionStore.values.get("monthly_payment")));
    }

    public final void openTopUp() {
        // Proceeds only when checkKycStatus(true) returns true; otherwise nothing is launched from
        // here.
        if (((BaseActivity) getActivity()).checkKycStatus(true)) {
            Intent i = new Intent(getActivity(), TopUpActivity.class);
            ((BaseActivity) getActivity()).startActivityClearTask(i, false);
        }
    }

    public final void openFundTransfer() {
        if (((BaseActivity) getActivity()).checkKycStatus(true)) {
            // The flag and the "from" marker are written before the activity starts, so
            // FundTransferActivity can read them when it opens.
            SessionStore.fromInternal = true;
            SessionStore.values.put("from", "FundTransferHome");
            SessionStore.values.put("accountNo", SessionStore.values.get("accountNo"));
            SessionStore.values.put("amount", SessionStore.values.get("amount"));

            Intent i = new Intent(getActivity(), FundTransferActivity.class);
            ((BaseActivity) getActivity()).startActivityClearTask(i, false);
        }
    }

    public final void openQuickRedit() {
        // Swaps this fragment for TopUpOptionFragment, passing the same true flag that
        // openRepaymentSchedule uses.
        replaceFragment(new TopUpOptionFragment(), true);
    }

    /**
     * Unlike most actions here, this one has no checkKycStatus gate. SecurityPinActivity also
     * serves scan-QR pay and card removal, and the "from" value written first is what tells these
     * flows apart.
     */
    public final void openChangePin() {
        SessionStore.values.put("from", "changeCardPin");
        Intent i = new Intent(getActivity(), SecurityPinActivity.class);
        ((BaseActivity) getActivity()).startActivityClearTask(i, false);
    }

    public final void openRequestPayment() {
        if (((BaseActivity) getActivity()).checkKycStatus(true)) {
            // Sets the internal flag and the "request_payment" marker before the launch, in the
            // same way as the transfer and edit flows.
            SessionStore.fromInternal = true;

            SessionStore.values.put("from", "request_payment");
            SessionStore.values.put("accountNo", SessionStore.values.get("accountNo"));

            Intent i = new Intent(getActivity(), RequestPaymentActivity.class);
            ((BaseActivity) getActivity()).startActivityClearTask(i, false);
        }
    }

    public final void openScanQrPay() {
        if (((BaseActivity) getActivity()).checkKycStatus(true)) {
            // Payment by QR first goes through SecurityPinActivity, marked by "ScanQRPay".
            SessionStore.values.put("from", "ScanQRPay");
            Intent i = new Intent(getActivity(), SecurityPinActivity.class);
            ((BaseActivity) getActivity()).startActivityClearTask(i, false);
        }
    }

    public final void openTransactionHistory() {
        if (((BaseActivity) getActivity()).checkKycStatus(true)) {
            // The history screen is opened only after the KYC check, with "from" set to
            // "transaction_history".
            SessionStore.values.put("from", "transaction_history");

            Intent i = new Intent(getActivity(), TransactionHistoryActivity.class);
            ((BaseActivity) getActivity()).startActivityClearTask(i, false);
        }
    }

    public final void openEditCard(){
        if (((BaseActivity) getActivity()).checkKycStatus(true)) {
            SessionStore.fromInternal = true;

            // This marker is the value onResume checks, so returning from the edit activity
            // redraws the card artwork from the updated session values.
            SessionStore.values.put("from", "edit_thirdpartycard");
            SessionStore.values.put("accountNo", SessionStore.values.get("accountNo"));

            Intent i = new Intent(getActivity(), EditOtherCardSelectionActivity.class);
            ((BaseActivity) getActivity()).startActivityClearTask(i, false);
        }
    }

    /**
     * Shows a yes/no dialog and acts only on the positive button. The negative button and any
     * other dismissal fall through the switch with no effect.
     */
    public final void confirmRemoveCard() {
        showConfirmDialog(getString(R.string.title__remove_bank_card), getString(R.string.message_remove_bank_card),
                true, getString(R.string.btn_yes),
                true, getString(R.string.defaultDialogButton_NO),
                true, false, null,
                (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Removal goes through SecurityPinActivity, and the "delete_bank_card"
                            // marker selects that flow there.
                            SessionStore.values.put("from", "delete_bank_card");

                            Intent i = new Intent(getActivity(), SecurityPinActivity.class);
                            ((BaseActivity) getActivity()).startActivityClearTask(i, false);
                            break;
                    }
                });
    }

    public final void requestStatement() {
        // Shows an information dialog with an empty title and no navigation.
        showInfoDialog("", "Coming Soon");
    }

    public final void openRepaymentSchedule() {
        // Replaces this fragment with the repayment schedule, using the same replaceFragment call
        // as openQuickRedit.
        replaceFragment(new RepaymentScheduleFragment(), true);
    }

}
