/*
 * Opens the top-up screen. It applies the action-bar theme before super.onCreate so the theme
 * takes effect, then adds TopUpFragment only on first creation.
 */
package mpay.apps.mpaywallet.activities;

import android.os.Bundle;

import app.topup2.TopUpFragment;

import mpay.apps.mpaywallet.R;

public class TopUpActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_WalletFunctionActionBar);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_home_function);

        if (savedInstanceState == null) {
            showFragment(new TopUpFragment(), false);
        }
    }
}
