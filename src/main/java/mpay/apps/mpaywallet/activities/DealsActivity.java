/*
 * Hosts the voucher deals screens in one content frame, with a custom toolbar whose back button
 * routes to onBackPressed. On a fresh start it shows the deals list, and replaceFragment swaps in
 * later screens and records each one on the back stack. Back handling first takes one step back.
 * It then checks which voucher screen is showing and reads session flags to decide whether to step
 * back again, pop to a named entry, or stop.
 */
package mpay.apps.mpaywallet.activities;

import androidx.fragment.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import app.session.SessionStore;

import app.voucher.ui.DealsFragment;
import app.voucher.ui.VoucherDetailFragment;
import app.voucher.ui.VoucherResultFragment;

import mpay.apps.mpaywallet.R;

public class DealsActivity extends BaseActivity {

    public TextView toolbarTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deals);
        initToolbar();

        // A restored instance already has its fragments recreated by the fragment manager, so
        // adding the list again would stack a duplicate.
        if (savedInstanceState == null) {
            showFragment(new DealsFragment(), false);
        }
    }

    public final void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is drawn by the toolbar_title view through setToolbarTitle, not by the action
        // bar's own title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle = findViewById(R.id.toolbar_title);
        findViewById(R.id.btn_back).setOnClickListener(backClickListener2);
    }

    private void onBackClicked(View view) {
        if (view.getId() == R.id.btn_back) {
            onBackPressed();
        }
    }

    public View.OnClickListener backClickListener2 = (view) -> onBackClicked(view);

    public void replaceFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The fragment's class name is used as its tag, so a screen can be found again by its
        // class.
        fragmentTransaction.replace(R.id.content_frame, fragment, fragment.getClass().getName());
        // Recording the replace on the back stack lets one back press undo it.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.setPrimaryNavigationFragment(fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed has already taken one step back, so the checks below look at the
        // screen now showing.
        Log.i("fragment name", getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().getName());
        // On a result screen, a combineQrFlag of "true" pops back through VoucherAccSelection, any
        // other non-null value takes a second step back, and no flag stops here.
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof VoucherResultFragment) {
            if (SessionStore.SessionData.get("combineQrFlag") == null)
                return;
            if (!SessionStore.SessionData.get("combineQrFlag").equals("true"))
                super.onBackPressed();
            else
                // pop up to and including the named back stack entry
                getSupportFragmentManager().popBackStack("VoucherAccSelection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof VoucherDetailFragment) {
            // From a detail screen only a thirdparty_voucher takes a second step back; other
            // values or no value stop after the first.
            if (SessionStore.SessionData.get("isUniqueVoucher") == null) {
                return;
            } else {
                if (SessionStore.SessionData.get("isUniqueVoucher").equals("thirdparty_voucher"))
                    super.onBackPressed();
            }
        } else if ("voucher_combineqr".equals(SessionStore.SessionData.get("from"))) {
            super.onBackPressed();
        }
    }

    @Override
    public void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
    }


    public void showMessageDialog(String title, String message) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        // An empty title leaves the dialog untitled.
        if (!title.isEmpty())
            builder.setTitle(title);
        // Not cancelable, so the dialog closes only through OK, which finishes the activity.
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton("OK", (dialog, which) -> closeOnOk(dialog, which));
        builder.create().show();
    }

    private void closeOnOk(DialogInterface dialogInterface, int which) {
        finish();
    }
}
