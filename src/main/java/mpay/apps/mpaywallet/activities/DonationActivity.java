/*
 * Opens the donation screen. It sets the action-bar theme before super.onCreate so that it applies
 * to the window, then shows the donate fragment only on a fresh start.
 */
package mpay.apps.mpaywallet.activities;

import android.os.Bundle;

import app.donate.DonateFragment;

import mpay.apps.mpaywallet.R;

public class DonationActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_WalletFunctionActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_wallet_function);
        if (savedInstanceState == null) {
            showFragment(new DonateFragment(), false);
        }
    }
}
