/*
 * Shows the marketplace page in the function frame, and makes the back key step back through that
 * page's web history before it leaves the screen.
 */
package mpay.apps.mpaywallet.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.wallet.core.fragments.marketplace.MarketplaceFragment;

import mpay.apps.mpaywallet.R;

/** Hosts the Buy Malaysia marketplace page; back steps back through the page's history first. */
public class BuyMalaysiaActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_WalletFunctionActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_wallet_function);
        // This runs on every creation, including after state is restored. The bill payment host,
        // by contrast, only shows its fragment when savedInstanceState is null.
        showFragment(new MarketplaceFragment(), false);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Back is consumed only when the frame holds the marketplace fragment and its webView is
        // set and has history. In every other case the default back handling runs.
        if (fragment instanceof MarketplaceFragment && ((MarketplaceFragment) fragment).webView != null
                && ((MarketplaceFragment) fragment).webView.canGoBack()) {
            ((MarketplaceFragment) fragment).webView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
