/*
 * Shows the card skin selection screen under the action-bar theme; unlike its sibling activities,
 * it adds the fragment on every onCreate, including after a restore.
 */
package mpay.apps.mpaywallet.activities;

import android.os.Bundle;

import app.card.ui.CardSkinSelectionFragment;

import mpay.apps.mpaywallet.R;

public class EditOtherCardSelectionActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_WalletFunctionActionBar);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_wallet_function);
        showFragment(new CardSkinSelectionFragment(), false);
    }
}
