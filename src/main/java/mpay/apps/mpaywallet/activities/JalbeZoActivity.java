/*
 * Hosts JalbeZoFragment in the wallet-function layout, adding it only when there is no saved state
 * so that a recreated activity keeps its restored fragment.
 */
package mpay.apps.mpaywallet.activities;

import android.os.Bundle;

import app.jalbezo.JalbeZoFragment;

import mpay.apps.mpaywallet.R;

public class JalbeZoActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_WalletFunctionActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_wallet_function);
        if (savedInstanceState == null) {
            showFragment(new JalbeZoFragment(), false);
        }
    }
}
