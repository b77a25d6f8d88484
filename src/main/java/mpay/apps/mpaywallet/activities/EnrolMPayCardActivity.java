/*
 * Chooses between the virtual card screen and the Mastercard enrolment screen from the session's
 * "from" value and shows it on a fresh start; unlike EnrolCardActivity, it keeps the default
 * theme.
 */
package mpay.apps.mpaywallet.activities;

import android.os.Bundle;

import app.accountselection.AppFragment;
import app.card.ui.EnrolMastercardFragment;
import app.card.ui.VirtualCardFragment;

import app.session.SessionStore;

import mpay.apps.mpaywallet.R;

public class EnrolMPayCardActivity extends BaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_wallet_function);

        AppFragment fragment = null;
        switch (SessionStore.SessionData.get("from")) {
            case "EnrolMpayVirtualCard":
                fragment = new VirtualCardFragment();
                break;

            case "EnrolMPayMasterCard":
                fragment = new EnrolMastercardFragment();
                break;

            // Any other value returns early, so no fragment is added.
            default:
                return;
        }
        if (savedInstanceState == null) {
            showFragment(fragment, false);
        }
    }
}
