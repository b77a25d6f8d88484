/*
 * Shows AccountResetFragment under the login title in the initial layout. The fragment is added
 * only on a fresh start, so recreation keeps the restored one.
 */
package mpay.apps.mpaywallet.activities;

import android.os.Bundle;

import app.accountselection.AccountResetFragment;

import mpay.apps.mpaywallet.R;

public class ReloginActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_initial);
        setToolbarTitle(getString(R.string.title_login));
        if (savedInstanceState == null) {
            showFragment(new AccountResetFragment(), false);
        }
    }
}
