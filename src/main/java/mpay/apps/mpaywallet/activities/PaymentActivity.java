/*
 * Starts every payment at SecurityPinFragment, and back handling depends on the fragment currently
 * in content_frame.
 */
package mpay.apps.mpaywallet.activities;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.SecurityPinFragment;
import app.qr.PaymentFragment;

import mpay.apps.mpaywallet.R;

public class PaymentActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_WalletFunctionActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_wallet_function);
        if (savedInstanceState == null) {
            showFragment(new SecurityPinFragment(), false);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Log.i("fragment name", fragment.getClass().getName());
        // On the PIN page, back finishes only when the back stack is empty and otherwise does
        // nothing. PaymentFragment and AccountSelectionFragment finish this activity alone, while
        // any other fragment closes the whole task with finishAffinity.
        if (fragment instanceof SecurityPinFragment) {
            if (fragment.getParentFragmentManager().getBackStackEntryCount() != 0) {
                return;
            }
            finish();
            return;
        } else if (fragment instanceof PaymentFragment) {
            finish();
            return;
        } else if (fragment instanceof AccountSelectionFragment){
            fragment.getParentFragmentManager().getBackStackEntryCount();
            finish();
            return;
        }
        finishAffinity();
    }
}
