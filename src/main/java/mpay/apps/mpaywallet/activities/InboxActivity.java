/*
 * Opens a single message when SessionStore.data holds a "msgId", which the home and landing
 * screens copy from notification extras, and opens the inbox list otherwise.
 */
package mpay.apps.mpaywallet.activities;

import android.os.Bundle;

import app.inbox.InboxDetailFragment;
import app.inbox.InboxFragment;
import app.accountselection.AppFragment;
import app.session.SessionStore;

import mpay.apps.mpaywallet.R;

public class InboxActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_WalletFunctionActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_wallet_function);
        AppFragment fragment = null;
        if (SessionStore.data.get("msgId") != null) {
            // The id moves to "message_id" and "msgId" is cleared, so one notification opens the
            // detail only once and the next visit shows the list.
            SessionStore.data.put("message_id", SessionStore.data.get("msgId"));
            SessionStore.data.put("msgId", null);
            fragment = new InboxDetailFragment();
        } else {
            fragment = new InboxFragment();
        }
        if (savedInstanceState == null) {
            showFragment(fragment, false);
        }
    }
}
