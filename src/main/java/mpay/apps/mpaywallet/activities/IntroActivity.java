/*
 * Shows IntroFragment in the initial layout, adding it on every create, including after
 * recreation.
 */
package mpay.apps.mpaywallet.activities;

import android.os.Bundle;

import app.home.IntroFragment;

import mpay.apps.mpaywallet.R;

public class IntroActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_wallet_function);
        showFragment(new IntroFragment(), false);
    }
}
