/*
 * Picks the enrolment screen from the session's "from" value, either MPay Mastercard enrolment or
 * other-card enrolment, and shows it under the action-bar theme.
 */
package mpay.apps.mpaywallet.activities;

import android.os.Bundle;

import app.accountselection.AppFragment;
import app.card.ui.EnrolCardFragment;
import app.card.ui.EnrolOtherCardFragment;

import app.session.SessionStore;

import mpay.apps.mpaywallet.R;

public class EnrolCardActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_WalletFunctionActionBar);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_wallet_function);

        AppFragment fragment = null;
        switch (SessionStore.SessionData.get("from")) {
            case "EnrolMPayMasterCard":
                fragment = new EnrolCardFragment();
                break;

            case "EnrolOtherCard":
                fragment = new EnrolOtherCardFragment();
                break;

            // Any other value returns before showFragment, leaving the content frame empty.
            default:
                return;
        }
        // Skipped on restore, because the fragment manager brings the shown screen back itself.
        if (savedInstanceState == null) {
            showFragment(fragment, false);
        }
    }
}
