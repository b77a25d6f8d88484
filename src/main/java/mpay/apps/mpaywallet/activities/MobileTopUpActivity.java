/*
 * Picks the top-up screen from "country_code" in SessionStore.data. Any non-null code, whether
 * "60" or another value, opens MobileTopUpFragment, while a missing code opens
 * MobileTopUpFragment2.
 */
package mpay.apps.mpaywallet.activities;

import android.os.Bundle;

import app.topup.MobileTopUpFragment;
import app.topup.MobileTopUpFragment2;
import app.accountselection.AppFragment;
import app.session.SessionStore;

import mpay.apps.mpaywallet.R;

public class MobileTopUpActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_WalletFunctionActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_wallet_function);
        AppFragment fragment = null;
        if(SessionStore.data.get("country_code") != null) {
            if(SessionStore.data.get("country_code").equalsIgnoreCase("60")) {
                fragment = new MobileTopUpFragment();
            } else {
                fragment = new MobileTopUpFragment();
            }
        } else {
            fragment = new MobileTopUpFragment2();
        }
        // The fragment is added only on a fresh start, so a recreated activity keeps the fragment
        // it restored.
        if (savedInstanceState == null) {
            showFragment(fragment, false);
        }
    }
}
