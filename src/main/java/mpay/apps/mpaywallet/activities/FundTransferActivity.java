/*
 * Routes into the fund transfer flow. onCreate reads the session's "from" value and
 * SessionStore.directTransfer to pick the first screen. onBackPressed uses the current screen plus
 * SessionStore flags to unwind the back stack to named entries. Session state set by other screens
 * drives both paths, and onCreate can rewrite "from" so that later screens see the quick cash
 * flow.
 */
package mpay.apps.mpaywallet.activities;

import androidx.fragment.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.AppFragment;
import app.accountselection.SecurityPinFragment;
import app.fundtransfer.BankAccountFragment;
import app.fundtransfer.FundTransferFragment2;
import app.fundtransfer.FundTransferFragment3;
import app.fundtransfer.FundTransferOptionFragment;

import app.session.SessionStore;

import mpay.apps.mpaywallet.R;

public class FundTransferActivity extends BaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_WalletFunctionActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_wallet_function);
        AppFragment fragment = null;
        switch (SessionStore.SessionData.get("from")) {
            case "FundTransferQuickash":
                fragment = new AccountSelectionFragment();
                break;

            case "quickashsave":
                // Rewriting "from" makes the rest of the flow treat this as a normal quick cash
                // transfer, while it starts at the bank account screen.
                SessionStore.SessionData.put("from", "FundTransferQuickash");
                fragment = new BankAccountFragment();
                break;

            case "float":
                setToolbarTitle("Transfer");
                fragment = new FundTransferFragment2();
                break;

            default:
                // With directTransfer set, the option screen is skipped and the transfer form
                // opens first.
                fragment = SessionStore.directTransfer ? new FundTransferFragment2() : new FundTransferOptionFragment();
                break;
        }
        if (savedInstanceState == null) {
            showFragment(fragment, false);
        }
    }

    @Override
    public void onBackPressed() {
        // The flag is cleared before finish so that the next instance does not close on its first
        // back press; the checks below still run.
        if (SessionStore.closeOnBack) {
            SessionStore.closeOnBack = false;
            finish();
        }

        // back stack pops below include the named entry
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SecurityPinFragment) {
            // From the PIN screen, popping through the FundTransfer entry leaves the flow; if that
            // pop happened, handling ends here.
            if (getSupportFragmentManager().popBackStackImmediate("FundTransfer", FragmentManager.POP_BACK_STACK_INCLUSIVE))
                return;
        } else if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FundTransferFragment3) {
            getSupportFragmentManager().popBackStack("FundTransferStep2", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FundTransferFragment2) {
            if (SessionStore.directTransfer) {
                SessionStore.directTransfer = false;
                // A direct transfer with no back stack entries has nothing to return to, so home
                // is started with the task cleared.
                if (getSupportFragmentManager().findFragmentById(R.id.content_frame).getParentFragmentManager().getBackStackEntryCount() == 0) {
                    startActivityClearTask(new Intent(this, HomeActivity.class), false);
                }
            } else {
                getSupportFragmentManager().popBackStack("FundTransfer", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

        // Without a launch source the default back step runs; otherwise every activity in this
        // task affinity is finished.
        if (SessionStore.launchSource == null)
            super.onBackPressed();
        else
            finishAffinity();
    }
}
