/*
 * Starts registration at RegisterStep1Fragment under the register title. The fragment is added
 * only on a fresh start, so recreation keeps the step the user had reached.
 */
package mpay.apps.mpaywallet.activities;

import android.os.Bundle;

import app.register.personal.RegisterStep1Fragment;

import mpay.apps.mpaywallet.R;

public class RegisterActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_initial);
        setToolbarTitle(getString(R.string.title_register));
        if (savedInstanceState == null) {
            showFragment(new RegisterStep1Fragment(), false);
        }
    }
}
