/*
 * Opens one home-menu screen chosen by the "from" value in SessionStore.data, which the launching
 * screen sets; HomeActivityOld, for example, writes "homeMenu". Most cases pick a fragment that
 * the shared step at the end shows, while the profile update and language cases show theirs
 * directly. A fragment is added only when there is no saved state, so a recreated activity keeps
 * the one the fragment manager restores.
 */
package mpay.apps.mpaywallet.activities;

import android.os.Bundle;

import app.fundtransfer.BankAccountSelectionFragment;
import app.home.ChangeLanguageFragment;
import app.home.ContactFragment;
import app.home.CardDetailFragment;
import app.home.HomeFragment4;
import app.home.HomeServicesFragment;
import app.home.ProfileFragment;
import app.home.ProfileUpdateFragment;
import app.accountselection.AppFragment;
import app.session.SessionStore;

import mpay.apps.mpaywallet.R;

public class HomeMenuActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_WalletFunctionActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_wallet_function);

        AppFragment fragment = null;
        // Switching on a null String throws NullPointerException, so "from" must be set before
        // this activity starts; a value that matches no case shows nothing.
        switch (SessionStore.data.get("from")) {
            // "update_profile" shows the profile update screen.
            case "update_profile":
                if (savedInstanceState == null) {
                    showFragment(new ProfileUpdateFragment(), false);
                }
                break;
            case "manage_bank":
                // For "manage_bank" the KYC check runs first, and if it fails the method returns
                // with no fragment shown.
                if(!checkKycStatus(false)){
                    return;
                }
                // The shared value is replaced before the fragment is created, so anything that
                // reads "from" afterwards sees "banksettings" rather than "manage_bank".
                SessionStore.data.put("from", "banksettings");
                fragment = new BankAccountSelectionFragment();
                break;
            case "homeMenu":
                fragment = new HomeFragment4();
                break;
            case "profile":
                fragment = new ProfileFragment();
                break;
            case "homeServices":
                fragment = new HomeServicesFragment();
                break;
            case "homeAccounts":
                fragment = new CardDetailFragment();
                break;
            case "Change Language":
                ChangeLanguageFragment languageFragment = new ChangeLanguageFragment();
                ChangeLanguageFragment newLangFragment = new ChangeLanguageFragment();
                if (savedInstanceState == null) {
                    // Unlike the other cases, this fragment is added under a tag equal to
                    // ChangeLanguageFragment's class name; the second instance serves only to
                    // supply that name.
                    showFragmentWithTag(languageFragment, false, newLangFragment.getClass().getName());
                }
                break;
            case "contact_us":
                fragment = new ContactFragment();
                break;
        }
        if (fragment != null && savedInstanceState == null) {
            showFragment(fragment, false);
        }
    }

}
