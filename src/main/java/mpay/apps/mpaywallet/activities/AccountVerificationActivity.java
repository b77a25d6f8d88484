package mpay.apps.mpaywallet.activities;

import android.os.Bundle;

import account.verification.IdVerificationFragment;

import mpay.apps.mpaywallet.R;

/**
 * Hosts the account verification chain (ID type and image, selfie, address and utility bill,
 * then the human check or the parent steps). Started with "from" = "register_completed" after
 * registration or "ResubmitDoc" from home; the first screen is IdVerificationFragment.
 */
public class AccountVerificationActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place before any views are built.
        setTheme(R.style.AppTheme_WalletFunctionActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_wallet_function);
        setToolbarTitle(getString(R.string.title_account_verification));
        if (savedInstanceState == null) {
            showFragment(new IdVerificationFragment(), false);
        }
    }
}
