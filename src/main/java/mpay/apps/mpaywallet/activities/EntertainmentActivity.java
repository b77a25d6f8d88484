/*
 * Shows the entertainment screen inside the shared wallet-function layout. It sets the action-bar
 * theme before super.onCreate and adds the fragment only when there is no saved state.
 */
package mpay.apps.mpaywallet.activities;

import android.os.Bundle;

import app.entertainment.EntertainmentFragment;

import mpay.apps.mpaywallet.R;

public class EntertainmentActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_WalletFunctionActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_wallet_function);
        if (savedInstanceState == null) {
            showFragment(new EntertainmentFragment(), false);
        }
    }
}
