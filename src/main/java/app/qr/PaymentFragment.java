/*
 * Shows a payment QR code for the account held in SessionData, with a 60-second countdown and a
 * payment-success dialog. When the view is created, setupViews fills the card header and turns
 * SessionData's QRTOKEN into a QR bitmap. onResume registers paymentReceiver and starts a new
 * CountdownTimer. onPause undoes both. The countdown and the receiver share one handler and the
 * countdownRunnable field, so either side can cancel pending ticks. When the countdown runs out,
 * the user is asked whether to regenerate the code. A matching broadcast stops the countdown and
 * sends the user to LandingActivity.
 */
package app.qr;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.BaseFragment;
import app.session.SessionData;

import net.glxn.qrgen.android.QRCode;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.LandingActivity;
import mpay.apps.mpaywallet.activities.PaymentActivity;

public class PaymentFragment extends BaseFragment {
    public ConstraintLayout accountListLayout;
    public TextView cardNo, cardBal, cardCurr, cardExp;
    public ImageView cardLogo, qrimage;
    /**
     * Every countdown tick is posted to this handler. onPause and the receiver call
     * removeCallbacks on it, which only works because they use the same handler instance.
     */
    public Handler handler = new Handler();

    /**
     * CountdownTimer.start sets this field and each start replaces it, so removeCallbacks can only
     * cancel the latest runnable.
     */
    public Runnable countdownRunnable;
    public TextView timerText;
    public ConstraintLayout.OnClickListener amountClick = new ConstraintLayout.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The id check means the listener does nothing if it is attached to any other view.
            if(v.getId() == R.id.account_list_layout)
            {
                replaceFragment(new AccountSelectionFragment(), true);
            }

        }
    };


    /**
     * An inner, non-static class, so it can set the fragment's countdownRunnable and use
     * timerText, handler and showConfirmDialog.
     */
    public class CountdownTimer {
        public long millisInFuture;
        public long countDownInterval;

        public CountdownTimer(long millisInFuture, long countDownInterval) {
            this.millisInFuture = millisInFuture;
            this.countDownInterval = countDownInterval;
        }

        /**
         * Worked example with (60000, 1000): the first run shows 60 at once, then each run lowers
         * the count by 1000 and posts itself one second later. After 60 steps the value reaches 0,
         * so the expiry dialog opens about 60 seconds after start.
         */
        public void start() {

            countdownRunnable = new Runnable() {
                public void run() {
                    // The text is set before the expiry check, so the last tick shows "0 seconds"
                    // when the dialog opens. Integer division rounds down, so 59500 ms would show
                    // 59.
                    String htmlString = "This QR code will expire in <b>" + millisInFuture / 1000 + " seconds</b>";
                    timerText.setText(Html.fromHtml(htmlString));
                    // This branch does not post the runnable again, so ticking stops here until
                    // startCountdown is called again.
                    if (millisInFuture <= 0) {
                        showConfirmDialog("", "MOTP expired. Do you want to regenerate it?", true, "Yes", true, "No", false, false, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ((BaseActivity) getHostActivity()).startActivityClearTask(new Intent(getHostActivity(), PaymentActivity.class), false);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        ((BaseActivity) getHostActivity()).startActivityClearTask(new Intent(getHostActivity(), HomeActivity.class), false);
                                        break;
                                }
                            }
                        });

                    } else {
                        millisInFuture -= countDownInterval;
                        // The runnable posts itself again, which keeps one tick queued at a time.
                        handler.postDelayed(this, countDownInterval);
                    }
                }
            };
            // do first run
            handler.postDelayed(countdownRunnable, 0);
        }
    }

    public BroadcastReceiver paymentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String session = intent.getStringExtra("message");
            // The check is case-insensitive and matches the phrase anywhere in the message.
            if (session.toLowerCase().contains("qr payment")) {

                String uuid = intent.getStringExtra("msgId");
                // A null or empty msgId is ignored, so the countdown keeps running.
                if (uuid != null && !uuid.equals("")) {
                    // Cancels the pending tick so the expiry dialog cannot appear over the success
                    // dialog.
                    handler.removeCallbacks(countdownRunnable);

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getHostActivity());
                    dialogBuilder.setMessage("Payment Successful!")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((BaseActivity) getHostActivity()).startActivityClearTask(new Intent(getHostActivity(), LandingActivity.class), true);
                                }
                            });
                    AlertDialog alert = dialogBuilder.create();
                    alert.show();


                }


            }

        }
    };

    public PaymentFragment.CountdownTimer countdownTimer;


    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Removing the callbacks here stops ticks from
        // touching the UI while the fragment is paused.
        getHostActivity().unregisterReceiver(paymentReceiver);
        handler.removeCallbacks(countdownRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only broadcasts with this action reach the receiver. RECEIVER_NOT_EXPORTED blocks
        // broadcasts from other apps.
        ContextCompat.registerReceiver(getHostActivity(), paymentReceiver, new IntentFilter("MyGcmListenerService"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Each resume builds a new timer, so the countdown starts again at 60 seconds after any
        // pause.
        startCountdown();
    }

    public final void startCountdown() {
        countdownTimer = new CountdownTimer(60000, 1000);
        countdownTimer.start();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((BaseActivity)getHostActivity()).setToolbarTitle("Pay");

        final View view = inflater.inflate(R.layout.fragment_payment, container, false);

        setupViews(view);

        return view;
    }

    public final void setupViews(View view) {
        Window window = getHostActivity().getWindow();
        WindowManager.LayoutParams layout = window.getAttributes();
        // Sets the window brightness to full (1F).
        layout.screenBrightness = 1F;
        window.setAttributes(layout);

        accountListLayout = view.findViewById(R.id.fragment_payment);

        accountListLayout = view.findViewById(R.id.account_list_layout);
        accountListLayout.setOnClickListener(amountClick);

        cardNo = view.findViewById(R.id.card_no);
        cardBal = view.findViewById(R.id.card_bal);
        timerText = view.findViewById(R.id.txt_countTimer);
        cardLogo = view.findViewById(R.id.card_brand_logo);
        qrimage = view.findViewById(R.id.qr_image);
        cardCurr = view.findViewById(R.id.card_currency);
        cardExp = view.findViewById(R.id.bal_exp);
        TextView txt = view.findViewById(R.id.txt_countRefresh);

        cardNo.setText(BaseFragment.formatMask(SessionData.values.get("accountNo"), "#### ##** **** ####"));
        cardNo.setTextColor(getResources().getColor(R.color.colorGold));
        cardBal.setText(SessionData.values.get("amount"));
        String groupId = SessionData.values.get("accountGroupID");

        // Groups "1" and "2" show the same logo. For group "3" the card type decides the display.
        // Any other group keeps the layout's defaults.
        switch (groupId) {

            case "1":

                cardLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_mpay_logo));

                break;
            case "2":

                cardLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_mpay_logo));
                break;
            case "3":
                String accountType = SessionData.values.get("acc_type_id");

                switch (accountType) {
                    case "7": // MASTERCARD
                        // Card types "7" and "8" hide the currency, relabel the balance row and
                        // show the expiry date in place of the amount.
                        cardCurr.setVisibility(View.GONE);
                        cardExp.setText("Expired Date");
                        cardBal.setText(SessionData.values.get("expDate"));
                        cardLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_mastercard_logo));

                        break;
                    case "8": // VISA
                        cardCurr.setVisibility(View.GONE);
                        cardExp.setText("Expired Date");
                        cardBal.setText(SessionData.values.get("expDate"));
                        cardLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_visa_logo));
                        break;
                }
        }

        // Without a QRTOKEN no code is drawn and the account selection screen takes over.
        if (SessionData.values.get("QRTOKEN") != null) {
            QRCode qrCode = QRCode.from(SessionData.values.get("QRTOKEN"));
            qrCode.withColor(Color.BLACK, Color.TRANSPARENT);
            // The code is drawn black on transparent at 450x450.
            qrCode.withSize(450, 450);
            qrimage.setImageBitmap(qrCode.bitmap());
        }
        else
        {
            replaceFragment(new AccountSelectionFragment(), false);
        }



    }
}
