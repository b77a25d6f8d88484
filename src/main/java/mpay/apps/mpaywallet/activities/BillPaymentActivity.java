package mpay.apps.mpaywallet.activities;

import android.os.Bundle;

import app.accountselection.billpayment.BillPaymentFragment;

import mpay.apps.mpaywallet.R;

/**
 * Host of the bill payment screen (started by the home and services screens): the function
 * action-bar theme and the content_wallet_function frame, like the other function hosts.
 */
public class BillPaymentActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme goes before super.onCreate so the action-bar style applies.
        setTheme(R.style.AppTheme_WalletFunctionActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_wallet_function);
        if (savedInstanceState == null) {
            showFragment(new BillPaymentFragment(), false);
        }
    }
}
