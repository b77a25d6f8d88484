package mpay.apps.mpaywallet.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.accountselection.AppFragment;
import app.accountselection.BaseFragment;
import app.api.ApiRequests;
import app.session.SessionStore;

import mpay.apps.mpaywallet.R;

/** The activity base: logout route, toolbar title, dialogs, permissions, progress. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A plain host screen like the function activities. */
    public static class HostActivity extends BaseActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme_WalletFunctionActionBar);
            super.onCreate(savedInstanceState);
            // as MPassActivity and MyTVActivity do: the title comes before the layout
            setToolbarTitle("Early title");
            setContentView(R.layout.content_wallet_function);
        }
    }

    private HostActivity start() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        return controller.get();
    }

    @After
    public void clear() {
        SessionStore.clearLogin();
        SessionStore.data.clear();
        SessionStore.pendingPid = null;
        SessionStore.launchSource = null;
        SessionStore.mytvPending = false;
    }

    @Test
    public void deepLinkParametersReachTheSession() {
        Intent link = new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("mpay.apps.mpaywallet.scheme://mpay?PID=MYTV01&page_name=payment"));
        HostActivity activity = Robolectric.buildActivity(HostActivity.class, link).setup().get();
        activity.handleIntentData();
        assertEquals("payment", SessionStore.data.get("page_name"));
        assertEquals("MYTV01", SessionStore.pendingPid);
        assertTrue(SessionStore.mytvPending);
        assertNotNull(SessionStore.launchSource);
    }

    @Test
    public void navigateToLandingClearsTheLoginMarker() {
        HostActivity activity = start();
        // as a successful login leaves it
        SessionStore.sessionId = "S-1";
        SessionStore.markLoggedIn();
        SessionStore.data.put("accountNo", "1234567812345678");
        assertNotNull(SessionStore.session);

        activity.navigateToLanding();

        assertNull(SessionStore.session);
        assertNull(SessionStore.sessionId);
        assertFalse(SessionStore.loggedIn);
        assertNull(SessionStore.data.get("accountNo"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void titleSetBeforeTheLayoutIsShownAndResumeRegistersTheActivity() {
        HostActivity activity = start();
        TextView title = activity.findViewById(R.id.toolbar_title);
        assertEquals("Early title", title.getText().toString());
        activity.setToolbarTitle("Later");
        assertEquals("Later", title.getText().toString());
        assertSame(activity, ApiRequests.currentActivity);
        assertNotNull(activity.getSupportActionBar());
    }

    @Test
    public void confirmDialogReportsTheButtonPressed() {
        HostActivity activity = start();
        AppFragment fragment = new BaseFragment();
        activity.showFragment(fragment, false);
        shadowOf(getMainLooper()).idle();
        assertSame(fragment, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));

        List<Integer> pressed = new ArrayList<>();
        fragment.showConfirmDialog("Having trouble?", "Try again?", true, "Try Again", true, "Register",
                false, true, "Reset", (d, which) -> pressed.add(which));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(DialogInterface.BUTTON_NEUTRAL), pressed);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void progressShownByTheFragmentIsDismissedByIt() {
        HostActivity activity = start();
        AppFragment fragment = new AppFragment();
        activity.showFragment(fragment, false);
        shadowOf(getMainLooper()).idle();
        fragment.popAndResetStack();
        assertTrue(activity.isProgressDialogShowing());
        fragment.popIfNeeded();
        assertFalse(activity.isProgressDialogShowing());
    }

    @Test
    public void ensurePermissionAsksThenReportsTheGrant() {
        HostActivity activity = start();
        assertFalse(activity.ensurePermission(BaseActivity.PERMISSION_CAMERA));
        assertEquals(BaseActivity.PERMISSION_CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf((Application) ApplicationProvider.getApplicationContext())
                .grantPermissions(Manifest.permission.CAMERA);
        assertTrue(activity.ensurePermission(BaseActivity.PERMISSION_CAMERA));
    }

    @Test
    public void kycGateFollowsTheAccountStatus() {
        HostActivity activity = start();
        SessionStore.data.put("KYCStatusLookup_id", "0");
        assertFalse(activity.checkKycStatus(true));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        SessionStore.data.put("KYCStatusLookup_id", "1");
        assertTrue(activity.checkKycStatus(false));

        SessionStore.data.put("fundtransfer_en", "1");
        SessionStore.data.put("P2Pfundtransfer_en", "0");
        assertTrue(activity.checkFundTransferEnabled(false));
        assertFalse(activity.checkFundTransferEnabled(true));
    }
}
