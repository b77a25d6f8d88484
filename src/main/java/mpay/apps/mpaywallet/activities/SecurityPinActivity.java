/*
 * Hosts the security PIN fragment and titles its toolbar after the flow named by SessionStore's
 * "from" value. On back press it inspects the fragment currently in content_frame. Once the
 * entertainment completion fragment is showing, back goes to HomeActivity through
 * startActivityClearTask instead of stepping back through earlier screens.
 */
package mpay.apps.mpaywallet.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.session.SessionStore;
import app.accountselection.SecurityPinFragment;
import app.entertainment.EntertainmentCompletedFragment;

import mpay.apps.mpaywallet.R;

public class SecurityPinActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        // This reads the fragment at the time back is pressed, so the check follows whatever
        // fragment has replaced SecurityPinFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Log.i("fragment name",fragment.getClass().getName());
        if (fragment instanceof EntertainmentCompletedFragment) {
            startActivityClearTask(new Intent(SecurityPinActivity.this, HomeActivity.class), true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleForSource();

        setContentView(R.layout.content_initial);

        // The PIN fragment is added only on first creation; after recreation the restored fragment
        // is kept.
        if (savedInstanceState == null) {
            showFragment(new SecurityPinFragment(),false);
        }
    }

    /**
     * Maps the exact, case-sensitive "from" string to a title. "ScanQRPay" gives the pay-merchant
     * title, and the four FundTransfer sources share the transfer title. Any other value falls
     * back to the enter-PIN title. For example, "FundTransferBank" yields title_transfer, while
     * "fundtransferbank" falls to the default.
     */
    public final void setTitleForSource() {
        int stringRes;
        switch (SessionStore.data.get("from")) {
            case "ScanQRPay":
                stringRes = R.string.title_pay_merchant;
                break;
            case "FundTransferOwn":
            case "FundTransferQuickash":
            case "FundTransferBank":
            case "FundTransferOther":
                stringRes = R.string.title_transfer;
                break;
            default:
                stringRes = R.string.title_enter_security_pin;
                break;
        }
        setToolbarTitle(getString(stringRes));
    }
}
