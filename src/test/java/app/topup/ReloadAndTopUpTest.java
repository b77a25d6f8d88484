package app.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.SecurityPinFragment;
import app.biometric.AesCipher;
import app.session.SessionStore;
import app.topup2.TopUpFragment;
import mpay.apps.mpaywallet.AppDriver;
import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.MobileTopUpActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import mpay.apps.mpaywallet.activities.TopUpActivity;
import stub.server.State;
import stub.server.WalletServer;

/** Jobs M9 and M10: reload the wallet by online banking, mobile prepaid top-up. */
@RunWith(RobolectricTestRunner.class)
public class ReloadAndTopUpTest {

    @After
    public void closeTheApp() {
        AppDriver.closeApp();
    }

    @Before
    public void freshDevice() {
        AppDriver.resetDevice();
    }

    /** From the home screen's "Top up" menu item: the wallet account chosen and the amount typed. */
    private static TopUpActivity fillReload(State.User u, String amount) {
        HomeActivity home = AppDriver.login(u);
        shadowOf(home).clickMenuItem(R.id.action_topup);
        TopUpActivity topUp = AppDriver.follow(home, TopUpActivity.class);
        AppDriver.until(topUp, TopUpFragment.class);
        AppDriver.click(topUp, "reload_balance");
        AppDriver.click(topUp, "reload_account_list_layout");
        AppDriver.choose(AppDriver.walletAccount(u).accountNo.substring(0, 4));
        AppDriver.type(topUp, "edt_reload_amount", amount);
        AppDriver.click(topUp, "btn_reload_fpx");
        return topUp;
    }

    /** The terms ticked and accepted: the online-banking page opens in a browser tab. */
    private static ShadowActivity.IntentForResult openBankPage(TopUpActivity topUp) {
        ((CheckBox) AppDriver.view(topUp, "checkbox")).setChecked(true);
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult tab = shadowOf(topUp).getNextStartedActivityForResult();
        assertNotNull("the online-banking page was not opened", tab);
        return tab;
    }

    /** M10 from the home's "International Top-up": Malaysia, the 10.00 product, the number typed, Top up. */
    private static MobileTopUpActivity prepaidTopUp(State.User u, String number) {
        HomeActivity home = AppDriver.login(u);
        AppDriver.tapRow(home, "rv_wallet_services", "International Top-up");
        MobileTopUpActivity topUp = AppDriver.follow(home, MobileTopUpActivity.class);
        AppDriver.until(topUp, MobileTopUpFragment2.class);
        AppDriver.tapRow(topUp, "recyclerview_country", "Malaysia");
        AppDriver.until(topUp, MobileTopUpFragment.class);
        AppDriver.tapRow(topUp, "subProdRecyclerView", "10.00");
        AppDriver.type(topUp, "edt_mobility_mobile_no", number);
        AppDriver.click(topUp, "btn_mobility_topup");
        return topUp;
    }

    /**
     * M9: A reloads 100.00 by online banking: the bank's page (the server's stand-in) is opened,
     * pays, returns to the app's deep link, and the home screen shows the new balance.
     */
    @Test
    public void reloadTheWalletByOnlineBanking() {
        State.User a = AppDriver.newUser("Aziz Reloads");
        TopUpActivity topUp = fillReload(a, "100.00");

        ShadowActivity.IntentForResult tab = openBankPage(topUp);
        String page = tab.intent.getDataString();
        assertTrue(page, page.startsWith(WalletServer.BASE));

        // the user, in the browser tab, picks a bank and pays
        String[] form = AppDriver.http("GET", page, null);
        assertEquals(form[2], "200", form[0]);
        StringBuilder post = new StringBuilder("bank_id=2");
        Matcher m = Pattern.compile("name=\"(acc_id|reload_amt|checksum)\" value=\"([^\"]*)\"").matcher(form[2]);
        while (m.find()) {
            post.append('&').append(m.group(1)).append('=').append(Uri.encode(m.group(2)));
        }
        String[] paid = AppDriver.http("POST", WalletServer.BASE + "fpx/pay", post.toString());
        assertEquals(paid[2], "302", paid[0]);
        assertEquals(new BigDecimal("200.00"), AppDriver.walletBalance(a));

        // the tab closes; the app goes home and shows the new balance
        shadowOf(topUp).receiveResult(tab.intent, Activity.RESULT_CANCELED, null);
        HomeActivity home = AppDriver.follow(topUp, HomeActivity.class);
        AppDriver.settle();
        assertTrue(AppDriver.showsText(home, "200.00"));

        // the page returns to the app's deep link: an activity of the app takes it
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(paid[1])).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> takers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0);
        assertFalse("no activity of the app takes the deep link " + paid[1], takers.isEmpty());
        link.setClassName(RuntimeEnvironment.getApplication(), takers.get(0).activityInfo.name);
        Robolectric.buildActivity(activityClass(takers.get(0).activityInfo.name), link).setup();
        assertEquals("00", SessionStore.data.get("fpx_status"));
    }

    /** M9: an amount whose page checksum holds a "+" still opens a valid online-banking page. */
    @Test
    public void theOnlineBankingPageTakesAChecksumWithAPlus() throws Exception {
        State.User a = AppDriver.newUser("Zara Plus");
        String accountId = AppDriver.walletAccount(a).accountId;
        String amount = null;
        for (int i = 100; amount == null; i++) {
            String tried = i + ".00";
            if (AesCipher.encrypt(accountId + tried + "YOUR_SALT", "YOUR_16_BYTE_KEY").contains("+")) {
                amount = tried;
            }
        }
        TopUpActivity topUp = fillReload(a, amount);

        ShadowActivity.IntentForResult tab = openBankPage(topUp);
        String[] form = AppDriver.http("GET", tab.intent.getDataString(), null);
        assertEquals(form[2], "200", form[0]);
    }

    /** M10: a number of ten characters with a dash is refused with the field's error shown. */
    @Test
    public void aMobileNumberWithADashShowsItsError() {
        State.User a = AppDriver.newUser("Dani Dash");
        MobileTopUpActivity topUp = prepaidTopUp(a, "016-1234567");

        assertTrue(AppDriver.screen(topUp) instanceof MobileTopUpFragment);
        assertEquals(topUp.getString(R.string.error_invalid_mobile_no),
                String.valueOf(((EditText) AppDriver.view(topUp, "edt_mobility_mobile_no")).getError()));
    }

    private static Class<? extends Activity> activityClass(String name) {
        try {
            return Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A reload below RM 100.00 is refused by the form: no online-banking page opens. */
    @Test
    public void aReloadBelowTheMinimumIsRefused() {
        State.User a = AppDriver.newUser("Alia Small");
        TopUpActivity topUp = fillReload(a, "50.00");

        assertEquals("Amount Less Than RM 100.00",
                String.valueOf(((EditText) AppDriver.view(topUp, "edt_reload_amount")).getError()));
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(topUp).getNextStartedActivityForResult()) != null) {
            assertEquals("a page was opened", null, started.intent.getData());
        }
        assertEquals(new BigDecimal("100.00"), AppDriver.walletBalance(a));
    }

    /** M10: A tops up a Malaysian prepaid number with 10.00 from the wallet; the balance falls. */
    @Test
    public void mobilePrepaidTopUp() {
        State.User a = AppDriver.newUser("Amin Tops");
        MobileTopUpActivity topUp = prepaidTopUp(a, "0161234567");
        AppDriver.until(topUp, AccountSelectionFragment.class);
        AppDriver.tapRow(topUp, "account_sel_recycleview", "100.00");
        SecurityPinActivity pin = AppDriver.follow(topUp, SecurityPinActivity.class);
        AppDriver.until(pin, SecurityPinFragment.class);
        AppDriver.typePin(pin, AppDriver.USER_PIN);

        AppDriver.idleUntil("the top-up is confirmed",
                () -> AppDriver.dialogText(AppDriver.anyDialog()).contains("Mobile Top Up Successful"));
        assertTrue(AppDriver.dialogText(AppDriver.anyDialog()).contains("0161234567"));
        assertEquals(new BigDecimal("90.00"), AppDriver.walletBalance(a));
    }
}
