/*
 * Hosts the QR-scanning screen. onCreate picks the theme and layout from the SessionStore "from"
 * value. onBackPressed reads the one-shot SessionStore.finishOnBack flag to decide between
 * finishing outright and the normal back behaviour.
 */
package mpay.apps.mpaywallet.activities;

import android.os.Bundle;

import app.session.SessionStore;
import app.qr.ScanQrFragment;

import mpay.apps.mpaywallet.R;

public class ScanActivity extends BaseActivity {
    @Override
    public void onBackPressed() {
        if (SessionStore.finishOnBack) {
            // The flag is cleared before finishing, so it affects only a single back press.
            SessionStore.finishOnBack = false;
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        int contentView = R.layout.content_wallet_function;
        // setTheme has to run before super.onCreate to take effect. The "register_completed" path
        // instead keeps the default theme and swaps in the content_initial layout.
        if(!SessionStore.data.get("from").equalsIgnoreCase("register_completed")) {
            setTheme(R.style.AppTheme_WalletFunctionActionBar);
            super.onCreate(savedInstanceState);
        } else {
            super.onCreate(savedInstanceState);
            contentView = R.layout.content_initial;
        }

        setContentView(contentView);
        setToolbarTitle(getString(R.string.title_scan_qr));

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the existing one.
        if (savedInstanceState == null) {
            showFragment(new ScanQrFragment(), false);
        }
    }
}
