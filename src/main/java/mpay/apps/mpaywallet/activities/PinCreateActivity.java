/*
 * Hosts WalletPinFragment for login, wallet PIN change, card PIN change and card enrolment,
 * titling the screen from the "from" value in SessionStore.data. Each flow has an entry value and
 * a confirm value. Back from a confirm step with an empty back stack resets the stored "walletpin"
 * and relaunches this activity at the entry step. A progress dialog that is still showing is
 * dismissed on destroy.
 */
package mpay.apps.mpaywallet.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.accountselection.WalletPinFragment;
import app.session.SessionStore;

import mpay.apps.mpaywallet.R;

public class PinCreateActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_initial);
        int titleID;
        // A null "from" throws at this switch, and an unknown value falls back to the login title.
        switch (SessionStore.data.get("from")) {
            case "relogin_user":
                titleID = R.string.title_login;
                break;
            case "changePin":
                titleID = R.string.title_change_wallet_pin;
                break;
            case "changeCardPin":
                titleID = R.string.title_mastercard_change_pin;
                break;
            case "relogin_user_confirm":
                titleID = R.string.title_login;
                break;
            case "changePinConfirm":
                titleID = R.string.title_change_wallet_pin;
                break;
            case "EnrolMPayMasterCard":
            case "EnrolMPayMasterCard_Confirm":
                titleID = R.string.title_enroll_card;
                break;
            case "changeCardPinConfirm":
                titleID = R.string.title_mastercard_change_pin;
                break;
            default:
                titleID = R.string.title_login;
                break;
        }
        setToolbarTitle(getString(titleID));
        if (savedInstanceState == null) {
            showFragment(new WalletPinFragment(), false);
        }
    }

    @Override
    public void onBackPressed() {
        // super runs first, so the fragment inspected below is the one left after the default back
        // handling.
        super.onBackPressed();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Log.i("fragment name", fragment.getClass().getName());
        if (fragment instanceof WalletPinFragment) {
            // Example: from "changePinConfirm" with an empty back stack, walletpin becomes "" and
            // from becomes "changePin", then PinCreateActivity restarts with the change-PIN title
            // and a new WalletPinFragment. Entry values such as "changePin" match no branch, so
            // nothing more happens.
            if (fragment.getParentFragmentManager().getBackStackEntryCount() == 0) {
                Intent intent;
                // equalsIgnoreCase is called on the stored value, so "from" must be non-null here,
                // just as it must be for the switch in onCreate.
                if (SessionStore.data.get("from").equalsIgnoreCase("EnrolMPayMasterCard_Confirm")) {
                    SessionStore.data.put("walletpin", "");
                    SessionStore.data.put("from", "EnrolMPayMasterCard");
                    intent = new Intent(this, PinCreateActivity.class);
                    startActivityWithFlags(intent, false, true);
                } else if (SessionStore.data.get("from").equalsIgnoreCase("relogin_user_confirm")) {
                    SessionStore.data.put("walletpin", "");
                    SessionStore.data.put("from", "relogin_user");
                    intent = new Intent(this, PinCreateActivity.class);
                    startActivityWithFlags(intent, false, true);
                } else if (SessionStore.data.get("from").equalsIgnoreCase("changeCardPinConfirm")) {
                    SessionStore.data.put("walletpin", "");
                    SessionStore.data.put("from", "changeCardPin");
                    intent = new Intent(this, PinCreateActivity.class);
                    startActivityWithFlags(intent, false, true);
                } else if (SessionStore.data.get("from").equalsIgnoreCase("changePinConfirm")) {
                    SessionStore.data.put("walletpin", "");
                    SessionStore.data.put("from", "changePin");
                    intent = new Intent(this, PinCreateActivity.class);
                    startActivityWithFlags(intent, false, true);
                }
                return;
            }
            return;
        }
            return;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog here keeps it from outliving the destroyed activity's window.
        if(isProgressDialogShowing()) {
            dismissProgressDialog();
        }
    }
}
