/*
 * Shows RedirectFragment when "from" is "mpass_redirect" and MpassFragment for any other value.
 * Back handling checks the fragment in content_frame, and when RedirectFragment is there with a
 * non-empty back stack, back does nothing.
 */
package mpay.apps.mpaywallet.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.accountselection.AppFragment;
import app.ui.mpass.MpassFragment;
import app.ui.mpass.RedirectFragment;
import app.session.SessionStore;

import mpay.apps.mpaywallet.R;

public class MPassActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_WalletFunctionActionBar);
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.title_mpay_mpass));
        setContentView(R.layout.content_wallet_function);
        AppFragment fragment;
        String from = SessionStore.data.get("from");
        // A null "from" throws NullPointerException at this switch, since Java cannot switch on a
        // null String.
        switch (from) {
            case "mpass_redirect":
                fragment = new RedirectFragment();
                break;
            default:
                fragment = new MpassFragment();
                break;
        }
        if (savedInstanceState == null) {
            showFragment(fragment, false);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Log.i("fragment name", fragment.getClass().getName());
        // From the redirect page with an empty back stack, back clears the task and opens
        // HomeActivity. From any other fragment, finishAffinity closes this activity together with
        // those below it in the task.
        if(fragment instanceof RedirectFragment) {
            if (fragment.getParentFragmentManager().getBackStackEntryCount() == 0) {
                startActivityClearTask(new Intent(this, HomeActivity.class), true);
            }
        } else {
            finishAffinity();
        }
    }
}
