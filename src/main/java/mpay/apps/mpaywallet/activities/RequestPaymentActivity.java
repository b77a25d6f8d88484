/*
 * Opens RequestConfirmFragment for "make_payment" with the request-payment title, or
 * RequestPaymentListFragment for "request_payment". Both values are read from SessionStore.data.
 */
package mpay.apps.mpaywallet.activities;

import android.os.Bundle;

import app.accountselection.AppFragment;
import app.payment.request.RequestConfirmFragment;
import app.payment.request.RequestPaymentListFragment;
import app.session.SessionStore;

import mpay.apps.mpaywallet.R;

public class RequestPaymentActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_WalletFunctionActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_wallet_function);
        AppFragment fragment = null;
        // A null "from" throws at this switch, and any other value leaves fragment null, so
        // nothing is shown.
        switch (SessionStore.data.get("from")) {
            case "make_payment":
                setTitle(R.string.txt_request_payment);
                fragment = new RequestConfirmFragment();
                break;
            case "request_payment":
                fragment = new RequestPaymentListFragment();
                break;
        }
        if (fragment != null && savedInstanceState == null) {
            showFragment(fragment, false);
        }
    }
}
