/*
 * Routes the MyTV flows. A launch carrying a data URI is passed straight to HomeActivity before
 * any layout is set. Otherwise the "from" value in SessionStore.data selects the confirm,
 * selection or redirect fragment, with three redirect values sharing MyTvRedirectFragment.
 */
package mpay.apps.mpaywallet.activities;

import android.content.Intent;
import android.os.Bundle;

import app.mytv.MyTvConfirmFragment;
import app.mytv.MyTvSelectionFragment;
import app.mytv.MyTvRedirectFragment;
import app.accountselection.AppFragment;
import app.session.SessionStore;

import mpay.apps.mpaywallet.R;

public class MyTVActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_WalletFunctionActionBar);
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.title_mytv));
        handleIntentData();
        if (getIntent().getData() != null) { startActivityWithFlags(new Intent(this, HomeActivity.class), true, true); return; } // a TV page's link: the wallet home carries out its redirect (pendingPid, page_name)
        setContentView(R.layout.content_wallet_function);
        AppFragment fragment = null;
        String from = SessionStore.data.get("from");
        // A null "from" throws at the switch, and a value that matches no case leaves fragment
        // null, so the content frame stays empty.
        switch (from) {
            case "mytv":
                fragment = new MyTvConfirmFragment();
                break;
            case "mytv_selection_redirect":
                fragment = new MyTvSelectionFragment();
                break;

            case "mytv_chosen_redirect":
            case "mytv_ladning_redirect":
            case "mytv_payment_redirect":
                fragment = new MyTvRedirectFragment();
                break;
        }
        if (fragment != null && savedInstanceState == null) {
            showFragment(fragment, false);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
