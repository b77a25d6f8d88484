/*
 * Runs a wallet home screen. On each resume it fetches home info from a server and caches the
 * reply in Prefs. It copies profile and flag values into the shared SessionStore.data map, then
 * fills four views: a swipeable account-card pager, a service grid, a product list and an
 * auto-sliding banner pager. Control flows from onCreateView (handlePushAction, then initViews,
 * which renders any cached replies) to onResume, fetchHomeInfo and its reply handler, which calls
 * parseHomeInfo, checkAccountStatus, parseBanners and fetchBuyMalaysiaInfo in turn. Buttons and
 * service tiles write the chosen account and a "from" key into SessionStore before starting the
 * next screen. The host must implement TransferCallback and be a BaseActivity.
 */
package app.home;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;

import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.browser.customtabs.CustomTabsIntent;
import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.tabs.TabLayoutMediator;
import me.leolin.shortcutbadger.ShortcutBadger;

import app.accountselection.AppFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.auth.TransferCallback;
import app.util.Prefs;
import app.session.SessionStore;
import app.ui.AccountCardDialog;
import app.ui.ItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.AccountVerificationActivity;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.BillPaymentActivity;
import mpay.apps.mpaywallet.activities.BuyMalaysiaActivity;
import mpay.apps.mpaywallet.activities.DealsActivity;
import mpay.apps.mpaywallet.activities.DonationActivity;
import mpay.apps.mpaywallet.activities.EntertainmentActivity;
import mpay.apps.mpaywallet.activities.EventActivity;
import mpay.apps.mpaywallet.activities.FundTransferActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.HomeMenuActivity;
import mpay.apps.mpaywallet.activities.InboxActivity;
import mpay.apps.mpaywallet.activities.InsuranceActivity;
import mpay.apps.mpaywallet.activities.MobileTopUpActivity;
import mpay.apps.mpaywallet.activities.MyTVActivity;
import mpay.apps.mpaywallet.activities.JalbeZoActivity;
import mpay.apps.mpaywallet.activities.PaymentActivity;
import mpay.apps.mpaywallet.activities.RequestPaymentActivity;
import mpay.apps.mpaywallet.activities.ScanActivity;
import mpay.apps.mpaywallet.activities.TopUpActivity;
import mpay.apps.mpaywallet.activities.TransactionHistoryActivity;
import mpay.apps.mpaywallet.ui.ScrollingPagerIndicator;
import mpay.apps.mpaywallet.ui.TopSheetBehavior;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits showConfirmDialog, popAndResetStack and popIfNeeded, which are used here but defined
 * above this class. All navigation goes through BaseActivity.startActivityClearTask, so
 * getActivity() must return a BaseActivity (HomeActivity on the promotions and donation paths) or
 * the casts throw ClassCastException.
 */
public class HomeFragment2 extends AppFragment {

    /**
     * Each adapter keeps a reference to the list field built beside it in initViews. Lists are
     * therefore cleared and refilled in place and then notified; assigning a new list object to a
     * field would leave its adapter showing the old one.
     */
    private AccountAdapter accountAdapter;
    private BuyMalaysiaAdapter buyMalaysiaAdapter;
    private ServiceAdapter serviceAdapter;
    private BannerAdapter bannerAdapter;

    /**
     * Rebuilt from "mpay_balance_list" in parseHomeInfo. Indexed by selectedAccountIndex for the
     * quick actions and by pager position in onPageSelected.
     */
    private List<AccountItem> accountList;
    private List<ServiceItem> serviceItems;
    private List<BuyMalaysiaItem> buyMalaysiaItems;
    private List<BannerItem> bannerItems;
    /**
     * Built in parseHomeInfo as the currency string followed by the server total. Also copied to
     * SessionStore under "ttl_mpay_balance" and "ttl_mpay_mastercard".
     */
    private String totalMasterBalance, totalBalance;

    private CardView balanceCard;
    private TextView payText;
    private TextView receiveText;
    private TextView scanText;
    private TextView transferText;
    private ImageButton pullButton;
    private ViewPager2 bannerPager;
    private TabLayout bannerTabs;
    private RecyclerView buyMalaysiaList;
    /**
     * Controls balanceCard. This code uses state 3 for expanded and 4 for collapsed; the callback
     * in initViews and toggleTopSheet both rely on those two values.
     */
    private TopSheetBehavior topSheetBehavior;
    /**
     * Set in onAttach and cleared in onDetach. parseHomeInfo pushes the balance, name, avatar and
     * unread count through it.
     */
    private TransferCallback listener;
    private ConstraintLayout bannerLayout;

    private ScrollingPagerIndicator accountIndicator, bannerIndicator;
    /**
     * Written by the account pager's onPageSelected and read by every quick action and by
     * storeSelectedAccount. It starts at 0, so those actions expect accountList to hold an entry
     * at the current index.
     */
    private int selectedAccountIndex = 0;

    /**
     * A Handler built with no Looper argument binds to the looper of the thread that creates the
     * fragment. Runnables posted by the banner timer therefore run on that thread, where the pager
     * may be touched.
     */
    private Handler handler = new Handler();
    private Runnable slideRunnable;
    /**
     * The page the next slide will show. slideBanner advances it after each slide.
     */
    private int bannerIndex = 0;
    /**
     * A background Timer thread created in startBannerTimer and cancelled in onDestroyView.
     */
    private Timer bannerTimer;
    private boolean pushWaiting; // a push came before the KYC status was known

    /**
     * Invoked only through slideRunnable on the handler's thread. It shows the current bannerIndex
     * and then advances it, wrapping to 0 after the last index of bannerItems.
     */
    private void slideBanner() {
        bannerPager.setCurrentItem(bannerIndex);
        // Worked example: with three banners the shown pages run 0, 1, 2, 0, 1 and so on. With an
        // empty list size() - 1 is -1, so the index is reset to 0 on every tick.
        bannerIndex = (bannerIndex >= bannerItems.size() - 1) ? 0 : bannerIndex + 1;
    }

    /**
     * One listener is shared by the pull arrow and the four quick-action buttons;
     * onHomeButtonClick tells them apart by view id.
     */
    View.OnClickListener pullClickListener = v -> onHomeButtonClick(v);

    /**
     * Rejects any host that does not implement TransferCallback, so the failure surfaces at attach
     * time rather than on the first server reply.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TransferCallback) {
            listener = (TransferCallback) context;
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement OnHomeFragmentCommunicationListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Only shown because initViews calls setHasOptionsMenu(true) and then invalidates the
        // activity's menu.
        inflater.inflate(R.menu.menu_home, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_fragment, container, false);
        // Runs before initViews, so it may only use SessionStore and the activity, not this
        // fragment's views. If the KYC status key is still absent it sets pushWaiting and leaves
        // the push for the home info reply.
        handlePushAction();
        initViews(view);

        // When the session flag is set, the screen jumps straight to DealsActivity once the view
        // is built; the flag is not reset here.
        if (SessionStore.dealsPending) {
            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), DealsActivity.class), false);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume refreshes balances and flags after the user returns from any
        // screen started here.
        fetchHomeInfo();

        // Clears keys left in the shared map by flows that were started from this screen.
        // accountNo and accountType are removed only when a "doubleauth" key was present, and that
        // key is cleared as well.
        if (SessionStore.data.get("acc_no_flag") != null) SessionStore.data.remove("acc_no_flag");
        if (SessionStore.data.get("parcelpayaddress_deliveryinfo") != null) SessionStore.data.remove("parcelpayaddress_deliveryinfo");
        if (SessionStore.data.get("parcelpayaddress_pickupinfo") != null) SessionStore.data.remove("parcelpayaddress_pickupinfo");
        if (SessionStore.data.get("dropoff_info") != null) SessionStore.data.remove("dropoff_info");
        if (SessionStore.data.get("doubleauth") != null) {
            SessionStore.data.remove("doubleauth");
            if (SessionStore.data.get("accountNo") != null) SessionStore.data.remove("accountNo");
            if (SessionStore.data.get("accountType") != null) SessionStore.data.remove("accountType");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the top-up item has an action, and it is gated by the KYC check. Returning true for
        // every item marks any selection as handled.
        int id = item.getItemId();
        if (id == R.id.action_topup
                && ((BaseActivity) getActivity()).checkKycStatus(true))
            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), TopUpActivity.class), false);
        return true;
    }

    private void onHomeButtonClick(View v) {
        // The pay, receive and scan branches share one order: KYC check, then closed-loop check,
        // then store the selected account, set "from" and navigate. Transfer differs and is
        // described below.
        switch (v.getId()) {
            case R.id.imgbtn_pull:
                toggleTopSheet();
                break;
            case R.id.cl_btn_pay:
                if (((BaseActivity) getActivity()).checkKycStatus(true)) {
                    // A closeLoop value of "1" (any case) blocks the action. It shows an OK-only
                    // dialog whose listener does nothing, so the user stays on this screen.
                    if (accountList.get(selectedAccountIndex).getCloseLoop()
                            .equalsIgnoreCase("1")) {// if 1 = closed loop
                        showConfirmDialog("", "You are not allow to pay using this account. Please using another account", true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                            }
                        });
                    } else {
                        // Copies the current card into SessionStore before launching, so
                        // PaymentActivity reads the card now in view even if other code overwrote
                        // those keys since the swipe.
                        storeSelectedAccount();
                        SessionStore.data.put("from", "ScanQRPay");
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), PaymentActivity.class), false);
                    }
                }
                break;
            case R.id.cl_btn_receive:
                if (((BaseActivity) getActivity()).checkKycStatus(true)) {
                    if (accountList.get(selectedAccountIndex).getCloseLoop()
                            .equalsIgnoreCase("1")) {// if 1 = closed loop
                        showConfirmDialog("", "You are not allow to receive fund using this account. Please using another account", true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                            }
                        });
                    } else {
                        // Here "from" is set before the account is stored; both writes finish
                        // before RequestPaymentActivity starts, so the order between them does not
                        // matter.
                        SessionStore.data.put("from", "request_payment");
                        storeSelectedAccount();
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), RequestPaymentActivity.class), false);
                    }
                }
                break;
            case R.id.cl_btn_scan:
                if (((BaseActivity) getActivity()).checkKycStatus(true)) {
                    if (accountList.get(selectedAccountIndex).getCloseLoop()
                            .equalsIgnoreCase("1")) {// if 1 = closed loop
                        showConfirmDialog("", "You are not allow to scan using this account. Please using another account", true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                            }
                        });
                    } else {
                        storeSelectedAccount();
                        SessionStore.data.put("from", "ScanQRTransfer");
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), ScanActivity.class), false);
                    }
                }
                break;
            case R.id.cl_btn_transfer:
                // Transfer runs its gates in another order: first the fund-transfer flag check
                // (passing false), then the closed-loop check, and only then the KYC check. Any
                // one of them failing stops the action.
                if (((BaseActivity) getActivity()).checkFundTransferEnabled(false)) {
                    if (accountList.get(selectedAccountIndex).getCloseLoop()
                            .equalsIgnoreCase("1")) {// if 1 = closed loop
                        showConfirmDialog("", "You are not allow to perform fund transfer using this account. Please using another account", true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                            }
                        });
                    } else {
                        if (((BaseActivity) getActivity()).checkKycStatus(true)) {
                            storeSelectedAccount();
                            SessionStore.data.put("from", "FundTransferOwn");
                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), FundTransferActivity.class), false);
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    private void startBannerTimer(int delay, int period) {
        // A new runnable is made on each call. slideBanner reads bannerItems when it runs, so
        // banners loaded after the timer starts are picked up.
        slideRunnable = () -> slideBanner();

        // Called once per view, from startBannerSlideshow in initViews. onDestroyView cancels it,
        // so each view has one Timer thread at a time.
        bannerTimer = new Timer();
        bannerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(slideRunnable); // Trigger the slideshow on the main thread
            }
        }, delay, period); // Delay is the initial delay before the first slide, period is the interval between slides
    }

    /** The slideshow's timer thread stops with the view it slides. */
    @Override
    public void onDestroyView() {
        // The timer exists only once initViews has run, hence the null check.
        if (bannerTimer != null) {
            bannerTimer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Decides which account-status dialog to show, in a fixed order. A blocked status comes first;
     * failing that the opt-in prompt, then the profile-update prompt, and otherwise promotions
     * once per session. Separately, an empty account and card list leads to document resubmission
     * or an inactive-account dialog. Token registration and pending redirects follow. Any
     * exception is caught once at the end. For example, a reply without "mpay_balance_list" makes
     * optString return "", and new JSONArray("") throws, so no step of this method runs.
     */
    private void checkAccountStatus(String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            JSONArray accountArr = new JSONArray(jObj.optString("mpay_balance_list"));
            JSONArray masterCardArr = new JSONArray(jObj.optString("mpay_master_card_list"));

            String KYCStatusLookup_id = jObj.optString("KYCStatusLookup_id");
            String DocStatusLookup_id = jObj.optString("DocStatusLookup_id");
            String overall_status = jObj.optString("overall_status"); // Opt-In
            String occupation_flag = jObj.optString("occupation_flag");
            String address_flag = jObj.optString("address_flag");

            // EKYC POPUP
            if (KYCStatusLookup_id.equals("2") || DocStatusLookup_id.equals("5")) {
                // Checked before every other status: KYC "2" or document "5" shows the blocked
                // message. All statuses are compared as exact strings.
                showConfirmDialog("", getResources()
                        .getString(R.string.feature_account_blocked_message), true, getResources()
                        .getString(R.string.defaultDialogButton_OK), false, "", false, false,
                        "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Only the positive button sends the user to the landing screen;
                                // dismissing the dialog any other way leaves the home screen in
                                // place.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ((BaseActivity) getActivity()).navigateToLanding();
                                }
                            }
                        });
            } else {
                // An overall_status of exactly "0" asks for opt-in. Pressing OK posts the update
                // through updateOptInStatus.
                if (overall_status.equals("0")) {
                    showConfirmDialog("", getResources().getString(R.string.txt_opt_in), true, getResources()
                            .getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                updateOptInStatus();
                            }
                        }
                    });
                } else if (occupation_flag.equals("1") || address_flag.equals("1")) {

                    // Picks the message from the two flags. Both "1" gives the combined occupation
                    // and address message; a single "1" gives that field's message.
                    String infoFlag = "";
                    if (occupation_flag.equals("1") && address_flag.equals("1"))
                        infoFlag = getResources().getString(R.string.msg_update_occupation_address);
                    else if (occupation_flag.equals("1"))
                        infoFlag = getResources().getString(R.string.msg_update_occupation);
                    else if (address_flag.equals("1"))
                        infoFlag = getResources().getString(R.string.msg_update_address);

                    // The update prompt appears only when KYC is "1" or the document status is
                    // "4". With any other status the flags are set but no dialog is shown.
                    if (KYCStatusLookup_id.equals("1") || DocStatusLookup_id.equals("4")) {
                        showConfirmDialog("", infoFlag, true, getResources().getString(R.string.defaultDialogButton_OK), false, "",
                                false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                                        final int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            // "from" set to "profile" tells HomeMenuActivity which
                                            // entry led there.
                                            SessionStore.data.put("from", "profile");
                                            ((BaseActivity) getActivity()).startActivityClearTask(
                                                    new Intent(getActivity(), HomeMenuActivity.class), false);
                                        }
                                    }
                                });
                    }
                } else {
                    // OTHERS
                    if (!SessionStore.popupShown) {
                        // The session-wide flag is set before loading, so promotions load once per
                        // session however often the reply arrives. The cast needs a HomeActivity
                        // host.
                        SessionStore.popupShown = true;
                        ((HomeActivity) getActivity()).loadPromotions();
                    }
                }
            }

            // Runs whatever dialog was chosen above; it fires only when the reply lists no balance
            // accounts and no master cards.
            if (accountArr.length() == 0 && masterCardArr.length() == 0) {
                // Reads the statuses from SessionStore, not from jObj. fetchHomeInfo calls
                // parseHomeInfo before this method, so the map holds this same reply's values. KYC
                // "0" with document "0" or "2" starts document resubmission.
                if (SessionStore.data.get("KYCStatusLookup_id").equals("0")
                        && (SessionStore.data.get("DocStatusLookup_id").equals("0") || SessionStore.data.get("DocStatusLookup_id")
                        .equals("2"))) {
                    // Copies the stored country id into "doc_nationality" before setting "from" to
                    // "ResubmitDoc", so the verification screen opens with it filled in.
                    SessionStore.data.put("doc_nationality", SessionStore.data.get("countrylookup_id"));
                    SessionStore.data.put("from", "ResubmitDoc");
                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), AccountVerificationActivity.class), false);
                } else {
                    // KYC "0" with document "1" shows the inactive-account dialog; every other
                    // combination reaches the else branch, which shows the same dialog.
                    if (SessionStore.data.get("KYCStatusLookup_id").equals("0") && SessionStore.data.get("DocStatusLookup_id")
                            .equals("1")) {
                        showConfirmDialog("", "Dear " + jObj.optString("name") + " , " + getResources().getString(
                                R.string.account_inactive_description), true, "Call Our Call Center", true, "Close App", false, false, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // 7: call phone permission
                                    if (((BaseActivity) getActivity()).ensurePermission(7)) {
                                        // The call is placed only when ensurePermission returns
                                        // true; otherwise this click does nothing further.
                                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                                        callIntent.setData(Uri
                                                .parse("tel:" + "+15555550100"));
                                        startActivity(callIntent);
                                    }
                                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    // The negative button finishes the host activity, which closes
                                    // the home screen.
                                    getActivity().finish();
                                }
                            }
                        });
                    } else {
                        showConfirmDialog("", "Dear " + jObj.optString("name") + " , " + getResources().getString(
                                R.string.account_inactive_description), true, "Call Our Call Center", true, "Close App", false, false, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // 7: call phone permission
                                    if (((BaseActivity) getActivity()).ensurePermission(7)) {
                                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                                        callIntent.setData(Uri
                                                .parse("tel:" + "+15555550100"));
                                        startActivity(callIntent);
                                    }
                                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    getActivity().finish();
                                }
                            }
                        });
                    }
                }
            }

            // The push token is sent only when Play services report success.
            // isPlayServicesAvailable may show a resolution dialog as a side effect.
            if (isPlayServicesAvailable()) {
                registerGcmToken();
            }

            // Runs last, after any dialog above has been queued, so a pending scan or deep link
            // can still take the user to its screen.
            handlePendingRedirect();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The inbox screen reads "msgId" from SessionStore; handlePushAction puts it back just before
     * calling this.
     */
    private void openInbox() {
        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), InboxActivity.class), false);
    }

    /**
     * Result 0 means services are available. A user-resolvable error also shows Google's
     * resolution dialog, but the method still returns false, so this reply does not register the
     * token.
     */
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
        if (result != 0) { // 0: services available
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(getActivity(), result, 9000).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Builds the lists and adapters before any view uses them, then wires the top sheet, the four
     * buttons, the account pager, both recycler lists and the banner pager. It ends by rendering
     * the cached home and product replies, so the screen shows the last known data until the
     * network reply arrives.
     */
    private void initViews(View view) {

        // Declarations
        accountList = new ArrayList<>();
        // Created again for each new view; the adapters below are bound to these exact list
        // objects.
        serviceItems = new ArrayList<>();
        buyMalaysiaItems = new ArrayList<>();
        accountAdapter = new AccountAdapter(accountList);
        buyMalaysiaAdapter = new BuyMalaysiaAdapter(buyMalaysiaItems);
        serviceAdapter = new ServiceAdapter(serviceItems);

        balanceCard = view.findViewById(R.id.ll_cardsv2);
        payText = view.findViewById(R.id.tv_pay);
        scanText = view.findViewById(R.id.tv_scan);
        receiveText = view.findViewById(R.id.tv_receive);
        transferText = view.findViewById(R.id.tv_transfer);
        pullButton = view.findViewById(R.id.imgbtn_pull);
        bannerPager = view.findViewById(R.id.viewPager_homeBanner);
        bannerTabs = view.findViewById(R.id.tab_layout_homeBanner);
        bannerIndicator = view.findViewById(R.id.scrolling_banner_indicator);

        pullButton.setOnClickListener(pullClickListener);

        // The card behaves as a top sheet. Collapsing it (state 4) hides the four action labels
        // and shows a down arrow; expanding it (state 3) shows them with an up arrow; other states
        // leave them as they are.
        topSheetBehavior = TopSheetBehavior.from(balanceCard);
        topSheetBehavior.setCallback(new TopSheetBehavior.TopSheetCallback() {
            @Override
            public void onSlide(View v, float slideOffset, Boolean isBanner) {
            }

            @Override
            public void onStateChanged(View v, int newState) {
                switch (newState) {
                    case 4: // collapsed
                        payText.setAlpha(0);
                        receiveText.setAlpha(0);
                        scanText.setAlpha(0);
                        transferText.setAlpha(0);
                        pullButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down));
                        break;
                    case 3: // expanded
                        payText.setAlpha(1);
                        receiveText.setAlpha(1);
                        scanText.setAlpha(1);
                        transferText.setAlpha(1);
                        pullButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up));
                        break;
                    default:
                        break;
                }
            }
        });

        bannerLayout = view.findViewById(R.id.cv_topbanner);

        // All four buttons share pullClickListener and are told apart in onHomeButtonClick by view
        // id.
        view.findViewById(R.id.cl_btn_scan).setOnClickListener(pullClickListener);

        view.findViewById(R.id.cl_btn_pay).setOnClickListener(pullClickListener);

        view.findViewById(R.id.cl_btn_receive).setOnClickListener(pullClickListener);

        view.findViewById(R.id.cl_btn_transfer).setOnClickListener(pullClickListener);

        ViewPager2 walletRecycler = view.findViewById(R.id.rv_wallet_items);
        // Keeping three pages on each side bound, with 24dp side padding and a 4dp margin
        // transformer, lets the neighbouring cards show at the edges.
        walletRecycler.setOffscreenPageLimit(3);
        walletRecycler.setPadding(((BaseActivity) getActivity()).dpToPx(24, getActivity()), 0, ((BaseActivity) getActivity()).dpToPx(24, getActivity()), 0);
        walletRecycler.setPageTransformer(new MarginPageTransformer(((BaseActivity) getActivity()).dpToPx(4, getActivity())));
        walletRecycler.setAdapter(accountAdapter);
        accountIndicator = view.findViewById(R.id.scrolling_pager_indicator);
        accountIndicator.attachToPager(walletRecycler);
        // accountList is still empty here, so the dot count starts at 0.
        accountIndicator.setDotCount(accountList.size());
        walletRecycler.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            // On each swipe the selected index is saved and the card's fields are copied into
            // SessionStore. Screens launched from here then read the card in view. A position with
            // no item, such as after the list is cleared, raises IndexOutOfBoundsException, which
            // is caught and only logged.
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                try {
                    selectedAccountIndex = position;

                    SessionStore.data.put("accountNo", accountList.get(position).getAccountNo());
                    SessionStore.data.put("accountNo", accountList.get(position).getAccountNo());
                    SessionStore.data.put("expDate", accountList.get(position).getExpDate());
                    SessionStore.data.put("name", accountList.get(position).getName());
                    SessionStore.data.put("amount", accountList.get(position).getAmount());
                    SessionStore.data.put("sender_balance", accountList.get(position).getAmount());
                    SessionStore.data.put("cvv_2", accountList.get(position).getCvv2());
                    SessionStore.data.put("accountGroupID", accountList.get(position).getAccountGroupId());
                    SessionStore.data.put("accountId", accountList.get(position).getAccountId());
                    SessionStore.data.put("accountType", accountList.get(position).getAccountType());
                    SessionStore.data.put("acc_type_id", accountList.get(position).getAccTypeId());
                    SessionStore.data.put("accountGroupName", accountList.get(position).getAccountGroupName());
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        });

        buyMalaysiaList = view.findViewById(R.id.rv_buymalaysia);
        // Both recycler lists get fixed size and always-visible scrollbars; their layout managers
        // are not set in this code.
        buyMalaysiaList.setScrollbarFadingEnabled(false);
        buyMalaysiaList.setHasFixedSize(true);
        buyMalaysiaList.setAdapter(buyMalaysiaAdapter);

        RecyclerView walletServices = view.findViewById(R.id.rv_wallet_services);
        walletServices.setScrollbarFadingEnabled(false);
        walletServices.setHasFixedSize(true);
        walletServices.setAdapter(serviceAdapter);

        // Enables this fragment's menu, then asks the activity to rebuild it so
        // onCreateOptionsMenu runs for the new view.
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();

        // Banner
        bannerItems = new ArrayList<>();
        // The banner list starts empty. parseBanners fills it in place when the home reply
        // arrives.
        bannerAdapter = new BannerAdapter(bannerItems);
        bannerPager.setAdapter(bannerAdapter);
        bannerIndicator.attachToPager(bannerPager);
        bannerIndicator.setDotCount(bannerItems.size());
        // The configure lambda is empty, so each page gets a tab with no text. Passing true for
        // autoRefresh makes the tabs follow adapter changes when parseBanners notifies.
        TabLayoutMediator linker = new TabLayoutMediator(bannerTabs, bannerPager, true,
                (tab, position) -> {
                });
        linker.attach();

        bannerPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }
        });

        // Must come after bannerItems and bannerAdapter exist, since it clears the list and
        // notifies the adapter.
        startBannerSlideshow();

        // Runs once after registration: the stored flag is turned back to "false" before the
        // donation screen is shown, so later views skip it.
        if (SessionStore.registerPending) {
            if (Prefs.getString(getActivity(), "register_completed").equals("true")) {
                Prefs.putString(getActivity(), "register_completed", "false");
                ((HomeActivity) getActivity()).showDonation();
            }
        }

        // A cached reply is parsed with refresh false. Only parseHomeInfo runs here; the status
        // dialogs and banners wait for the live reply.
        if (Prefs.getString(getActivity(), "pref_home_info").length() > 0) {
            parseHomeInfo(Prefs.getString(getActivity(), "pref_home_info"), false);
        }

        if (Prefs.getString(getActivity(), "pref_buymalaysia_info").length() > 0) {
            parseBuyMalaysia(Prefs.getString(getActivity(), "pref_buymalaysia_info"));
        }

        // The stored value is flipped to "true" before the dialog opens, so the first-reload
        // prompt shows once. Any stored value other than "false" (any case) skips it.
        if (Prefs.getString(getActivity(), "intro_popup").equalsIgnoreCase("false")) {
            Prefs.putString(getActivity(), "intro_popup", "true");
            showFirstTimeReloadDialog();
        }
    }

    private void startBannerSlideshow() {
        // Reset the data in the pager adapter
        bannerItems.clear(); // Clear the existing items
        // The timer starts with an empty list; its first tick comes after 1000 ms and then every
        // 3000 ms, and slideBanner keeps resetting to page 0 until banners arrive.
        bannerAdapter.notifyDataSetChanged();
        startBannerTimer(1000, 3000);
    }

    /**
     * Rebuilds the service grid in a fixed order. Each entry carries an action code matched in
     * ServiceAdapter.onServiceClicked. The optional tiles depend on flags that parseHomeInfo
     * writes to SessionStore just before calling this. Worked count: nine tiles always appear;
     * with donation "1", event "4" and entertainment "0" there are eleven, and at most there are
     * twelve.
     */
    private void buildServiceItems() {
        this.serviceItems.clear();

        this.serviceItems.add(new ServiceItem(getString(R.string.txt_mobile_top_up), R.drawable.ic_malaysia_reload_2, 1));
        this.serviceItems.add(new ServiceItem(getString(R.string.txt_jalbezo_express), R.drawable.ic_jalbezo_2, 0));
        this.serviceItems.add(new ServiceItem(getString(R.string.txt_mobile_topup_international), R.drawable.ic_international_reload_2, 13));
        this.serviceItems.add(new ServiceItem(getString(R.string.txt_buy_malaysia), R.drawable.ic_buymalaysia_2, 4));
        this.serviceItems.add(new ServiceItem(getString(R.string.txt_pay_bills), R.drawable.ic_bill_payments_2, 2));
        if (SessionStore.data.get("donation_module_flag").equals("1"))
            this.serviceItems.add(new ServiceItem(getString(R.string.txt_donate), R.drawable.ic_donation_2, 8));
        // Event ids "3" and "4" both map to action 7 (EventActivity) with a different title and
        // icon. Any other id adds no event tile.
        if (SessionStore.data.get("event_id").equals("3"))
            this.serviceItems.add(new ServiceItem(getString(R.string.txt_angpow), R.drawable.ic_angpao, 7));
        else if (SessionStore.data.get("event_id").equals("4"))
            this.serviceItems.add(new ServiceItem(getString(R.string.txt_raya), R.drawable.ic_raya_icon, 7));
        this.serviceItems.add(new ServiceItem(getString(R.string.txt_deals), R.drawable.ic_deals_2, 3));
        if (SessionStore.data.get("entertainment_module_flag").equals("1"))
            this.serviceItems.add(new ServiceItem(getString(R.string.txt_entertainment), R.drawable.ic_entertaiment_2, 10));
        this.serviceItems.add(new ServiceItem(getString(R.string.txt_mytv), R.drawable.c_digital_tv, 12));
        this.serviceItems.add(new ServiceItem(getString(R.string.txt_insurance), R.drawable.ic_insurance_icon, 9));
        this.serviceItems.add(new ServiceItem(getString(R.string.txt_all_services), R.drawable.ic_all_services_home, 14));

        this.serviceAdapter.notifyDataSetChanged();
    }

    /**
     * Reads "banner_array" and turns each element into a BannerItem from its "action" and "url".
     * The banner area is shown when the array has items and hidden when it is empty. If the key is
     * missing, the JSONArray constructor throws before clear(), so the old banners and visibility
     * stay as they were.
     */
    private void parseBanners(String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            JSONArray bannerArr = new JSONArray(jObj.optString("banner_array"));

            this.bannerItems.clear();
            if (bannerArr.length() > 0) {
                this.bannerLayout.setVisibility(View.VISIBLE);
                for (int a = 0; a < bannerArr.length(); a++) {
                    this.bannerItems.add(new BannerItem((String) bannerArr.getJSONObject(a).optString("action"),
                            (String) bannerArr.getJSONObject(a).optString("url")));
                }
            } else {
                this.bannerLayout.setVisibility(View.GONE);
            }

            // Notifying in both cases refreshes the pager and, through autoRefresh, the tab dots.
            this.bannerAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the link in a Custom Tab with slide animations, the page title shown and a white
     * toolbar. Any exception from building or launching the tab is printed, and the user stays on
     * this screen.
     */
    private void openUrl(String url) {
        try {
            // opens the link in a custom tab
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setStartAnimations(getActivity(), R.anim.slide_in_right, R.anim.slide_out_left);
            builder.setExitAnimations(getActivity(), android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
            builder.setShowTitle(true);
            builder.setToolbarColor(getResources().getColor(R.color.colorWhite));
            builder.build().launchUrl(getActivity(), Uri.parse(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only products with status "publish" (any case) are listed, using the first image. A
     * published product without an images array is listed with an empty image url, so the
     * fallback image shows.
     */
    private void parseBuyMalaysia(String response) {
        try {
            // The product reply is a top-level JSON array, unlike the home reply, which is an
            // object.
            JSONArray productArray = new JSONArray(response);
            buyMalaysiaItems.clear();
            for (int a = 0; a < productArray.length(); a++) {

                if (productArray.getJSONObject(a).optString("status").equalsIgnoreCase("publish")) {
                    String name = productArray.getJSONObject(a).optString("name");
                    Log.i("imagename", name);
                    JSONArray images = productArray.getJSONObject(a).optJSONArray("images");
                    String src = (images != null && images.optJSONObject(0) != null) ? images.optJSONObject(0).optString("src") : "";
                    Log.i("imagesrc", src);
                    String description = productArray.getJSONObject(a).optString("short_description");
                    String permalink = productArray.getJSONObject(a).optString("permalink");
                    Log.i("permalink", permalink);

                    buyMalaysiaItems.add(new BuyMalaysiaItem(src, name, permalink));
                }
            }

            buyMalaysiaAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies profile and feature flags into SessionStore, rebuilds the account cards, builds both
     * balance totals, sends balance, name, avatar and unread count to the host, sets the launcher
     * badge and rebuilds the service grid. optString turns missing keys into "" rather than null,
     * so each key is overwritten on every call. The refresh argument does not change any step.
     */
    private void parseHomeInfo(String response, boolean refresh) {

        try {

            // Overwrites "name" with the user's name. The card handlers write the card's name
            // under the same key, which is why storeSelectedAccount copies it again before a quick
            // action navigates.
            JSONObject jObj = new JSONObject(response);

            // Account Data
            SessionStore.data.put("uid", jObj.optString("uid"));
            SessionStore.data.put("mobile_no", jObj.optString("mobile_no"));
            SessionStore.data.put("name", jObj.optString("name"));
            SessionStore.data.put("KYCStatusLookup_id", jObj.optString("KYCStatusLookup_id"));
            SessionStore.data.put("DocStatusLookup_id", jObj.optString("DocStatusLookup_id"));
            SessionStore.data.put("countrylookup_id", jObj.optString("countrylookup_id"));
            SessionStore.data.put("dob", jObj.optString("dob"));
            SessionStore.data.put("id_no", jObj.optString("id_no"));
            SessionStore.data.put("avatar", jObj.optString("avatar") == null ? "" : jObj
                    .optString("avatar"));
            SessionStore.data.put("float_balance", jObj.optString("float_balance"));
            SessionStore.data.put("unread_inbox_count", jObj.optString("unread_inbox_count") == null ? "" : jObj
                    .optString("unread_inbox_count"));
            SessionStore.data.put("overall_status", jObj.optString("overall_status"));
            SessionStore.data.put("occupation", jObj.optString("occupation"));
            SessionStore.data.put("accountverification_flag", jObj.optString("accountverification_flag"));
            SessionStore.data.put("occupation_flag", jObj.optString("occupation_flag"));
            SessionStore.data.put("address_flag", jObj.optString("address_flag"));
            SessionStore.data.put("event_id", jObj.optString("event_id"));
            SessionStore.data.put("first_reload_flag", jObj.optString("first_reload_flag"));
            SessionStore.data.put("fundtransfer_en", jObj.optString("fundtransfer_en"));
            SessionStore.data.put("P2Pfundtransfer_en", jObj.optString("P2Pfundtransfer_en"));
            SessionStore.data.put("entertainment_module_flag", jObj.optString("entertainment_module_flag"));
            SessionStore.data.put("donation_module_flag", jObj.optString("donation_module_flag"));

            // Account Info
            JSONArray accountArr = new JSONArray(jObj.optString("mpay_balance_list"));
            // Cleared only once the balance list has parsed. A missing list throws before this
            // point, so the profile keys above are written but the old cards and callbacks stay as
            // they were.
            accountList.clear();
            for (int a = 0; a < accountArr.length(); a++) {
                accountList.add(new AccountItem(accountArr.getJSONObject(a).optString("accountNo"),
                        accountArr.getJSONObject(a).optString("amount"),
                        accountArr.getJSONObject(a).optString("expDate"),
                        accountArr.getJSONObject(a).optString("name"),
                        accountArr.getJSONObject(a).optString("masked_account_no"),
                        accountArr.getJSONObject(a).optString("cvv_2"),
                        accountArr.getJSONObject(a).optString("accountGroupID"),
                        accountArr.getJSONObject(a).optString("accountId"),
                        accountArr.getJSONObject(a).optString("accountType"),
                        accountArr.getJSONObject(a).optString("accountTypeID"),
                        accountArr.getJSONObject(a).optString("accountGroupName"),
                        accountArr.getJSONObject(a).optString("close_loop"))
                );
                Log.d("testing", "close_loop" + accountArr.getJSONObject(a).optString("close_loop"));
            }

            // All cards are rebound; since AccountAdapter uses one view type per position, a list
            // of a different length also changes the view types.
            accountAdapter.notifyDataSetChanged();

            // Worked example: a currency string P and a total of "10.50" give "P10.50". The same
            // prefix is used for the master-card total.
            totalBalance = getString(R.string.txt_default_currency).concat(jObj.optString("total_acc_bal"));
            totalMasterBalance = getString(R.string.txt_default_currency).concat(jObj.optString("total_acc_bal_master"));

            SessionStore.data.put("ttl_mpay_balance", this.totalBalance);
            SessionStore.data.put("ttl_mpay_mastercard", this.totalMasterBalance);

            // callback
            listener.onFailed(totalBalance);
            // The host receives the total balance through onFailed and the stored user name
            // through onStarted, in that order, before the unread count is known.
            listener.onStarted(SessionStore.data.get("name"));

            // launcher badge
            String unread = SessionStore.data.get("unread_inbox_count");
            // An empty unread value counts as 0.
            int unreadCount = unread.isEmpty() ? 0 : Integer.parseInt(unread);
            // Both branches pass the same values to onCompleted; they differ only in the launcher
            // badge. A count of 0 removes the badge, while "3" sets it to 3.
            if (unreadCount == 0) {
                listener.onCompleted(jObj.optString("avatar") == null ? "" : jObj
                        .optString("avatar"), unreadCount, false);
                ShortcutBadger.removeCount(getActivity().getApplicationContext());
            } else {
                listener.onCompleted(jObj.optString("avatar") == null ? "" : jObj
                        .optString("avatar"), unreadCount, false);
                ShortcutBadger.applyCount(getActivity().getApplicationContext(), unreadCount);
            }

            // Runs last, so the module flags and event id it reads are already this reply's
            // values.
            buildServiceItems();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the user on to a screen that was requested earlier. A pending scan wins over a pending
     * product id; the quick-cash id opens fund transfer and is the only case that passes clear as
     * true; the TV id opens its screen chosen by "page_name". Each branch returns early when the
     * KYC check fails, and a null or unmatched id does nothing.
     */
    private void handlePendingRedirect() {

        BaseActivity activity;
        Intent intentToStart;
        boolean clear = false;

        //MPass related
        if (SessionStore.scanPending) {

            // The scan flag is cleared before the KYC check, so a failed check drops the pending
            // scan instead of retrying it on the next reply.
            SessionStore.scanPending = false;

            if (!((BaseActivity) getActivity()).checkKycStatus(false)) return;

            SessionStore.data.put("from", "mpass");
            activity = ((BaseActivity) getActivity());
            intentToStart = new Intent(getActivity(), ScanActivity.class);

        } else if (SessionStore.pendingPid == null) {
            return; // Nothing pending now
        } else if (SessionStore.pendingPid.equalsIgnoreCase(getResources()
                .getString(R.string.quickash_PID))) {
            if (!((BaseActivity) getActivity()).checkKycStatus(false)) return;
            SessionStore.data.put("from", "FundTransferQuickash");
            activity = ((BaseActivity) getActivity());
            intentToStart = new Intent(getActivity(), FundTransferActivity.class);
            clear = true;
        } else if (SessionStore.pendingPid.equalsIgnoreCase(getResources()
                .getString(R.string.MYTV_PID))) {
            // The TV flag is cleared only after both checks pass, so a failed KYC check keeps it
            // for a later reply. pendingPid itself is never cleared in this method.
            if (!((BaseActivity) getActivity()).checkKycStatus(false)) return;
            if (!SessionStore.mytvPending) return;

            SessionStore.mytvPending = false;
            // "payment" and "mytv" set different "from" values for the same activity; any other
            // page name leaves without navigating.
            switch (SessionStore.data.get("page_name")) {
                case "payment":
                    SessionStore.data.put("from", "mytv");
                    activity = ((BaseActivity) getActivity());
                    intentToStart = new Intent(getActivity(), MyTVActivity.class);
                    break;
                case "mytv":
                    SessionStore.data.put("from", "mytv_selection_redirect");
                    activity = ((BaseActivity) getActivity());
                    intentToStart = new Intent(getActivity(), MyTVActivity.class);
                    break;
                default:
                    return;
            }
        } else {
            return;
        }

        activity.startActivityClearTask(intentToStart, clear);
    }

    /**
     * handlePushAction stores "reqpay_id" before calling this. "Send Money Now" opens the
     * request-payment screen with "from" set to "make_payment" once the KYC check passes, and
     * "Later" only dismisses the dialog.
     */
    private void showRequestPaymentDialog() {

        showConfirmDialog("Request Payment", "Someone has requested for money from you.", true, "Send Money Now", true, "Later", false, false, "", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (((BaseActivity) getActivity()).checkKycStatus(false)) {
                        SessionStore.data.put("from", "make_payment");
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), RequestPaymentActivity.class), false);
                    }
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Shown once, from initViews. The positive button goes to top-up with no KYC check.
     */
    private void showFirstTimeReloadDialog() {

        showConfirmDialog(getResources().getString(R.string.welcome_title_app), getResources()
                .getString(R.string.msg_reload_first_time), true, getResources().getString(R.string.btn_reload_fpx), false, "", false, false, "", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog,
                                final int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), TopUpActivity.class), false);
                }
            }
        });
    }

    /**
     * Consumes a push message stored in SessionStore. When the KYC key is known, the three push
     * keys are cleared first, so the same push is not handled twice. The action then decides the
     * path: "Request_Payment" stores the reference and opens the payment dialog, "duit_raya" opens
     * the event screen after a KYC check, and otherwise a non-empty msgId is put back and the
     * inbox opens. The action is checked before msgId.
     */
    private void handlePushAction() {
        String msgId = SessionStore.data.get("msgId");
        String action = SessionStore.data.get("Action");
        String refereceID = SessionStore.data.get("ReferenceID");
        pushWaiting = SessionStore.data.get("KYCStatusLookup_id") == null;
        if (pushWaiting) return; // not yet known: the home info reply handles the push

        SessionStore.data.put("msgId", null);
        SessionStore.data.put("Action", null);
        SessionStore.data.put("ReferenceID", null);

        if (action != null && action.equals("Request_Payment")) {
            SessionStore.data.put("reqpay_id", refereceID);
            showRequestPaymentDialog();
        } else if (action != null && action.equals("duit_raya")) {
            if (((BaseActivity) getActivity()).checkKycStatus(false)) {
                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), EventActivity.class), false);
            }
        } else if (msgId != null && !msgId.isEmpty()) {
            SessionStore.data.put("msgId", msgId);
            openInbox();
        }
    }

    /**
     * Copies the card at selectedAccountIndex into the same keys onPageSelected writes. This
     * resyncs SessionStore after parseHomeInfo or a card tap has overwritten keys such as "name"
     * since the last swipe.
     */
    private void storeSelectedAccount() {
        SessionStore.data.put("accountNo", accountList.get(selectedAccountIndex).getAccountNo());
        SessionStore.data.put("accountNo", accountList.get(selectedAccountIndex).getAccountNo());
        SessionStore.data.put("expDate", accountList.get(selectedAccountIndex).getExpDate());
        SessionStore.data.put("name", accountList.get(selectedAccountIndex).getName());
        SessionStore.data.put("amount", accountList.get(selectedAccountIndex).getAmount());
        SessionStore.data.put("sender_balance", accountList.get(selectedAccountIndex).getAmount());
        SessionStore.data.put("cvv_2", accountList.get(selectedAccountIndex).getCvv2());
        SessionStore.data.put("accountGroupID", accountList.get(selectedAccountIndex).getAccountGroupId());
        SessionStore.data.put("accountId", accountList.get(selectedAccountIndex).getAccountId());
        SessionStore.data.put("accountType", accountList.get(selectedAccountIndex).getAccountType());
        SessionStore.data.put("acc_type_id", accountList.get(selectedAccountIndex).getAccTypeId());
        SessionStore.data.put("accountGroupName", accountList.get(selectedAccountIndex).getAccountGroupName());
    }

    /**
     * Sends the current Firebase instance token to the token endpoint with immediate priority.
     * Both callbacks are empty, so neither success nor failure changes anything here.
     */
    private void registerGcmToken() {

        HashMap<String, String> param = new HashMap<>();
        param.put("gcm_token", FirebaseInstanceId.getInstance().getToken());
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String idToRemove, int statusCode, String responseMessage) {

            }

            @Override
            public void onMessage(String responseString, String apiName) {

            }
        }, param, getResources().getString(R.string.api_set_gcm_token), "Set GCM Token", Request.Priority.IMMEDIATE);
    }

    /**
     * From state 3 (expanded) the sheet collapses to 4; any other state, including dragging or
     * settling, expands it to 3.
     */
    public void toggleTopSheet() {
        // 3: expanded, 4: collapsed
        topSheetBehavior.setState(topSheetBehavior.getState() == 3 ? 4 : 3);

    }

    /**
     * Fetches the product list from the domain plus path. A non-empty reply tagged "Test" is
     * cached under "pref_buymalaysia_info" and then parsed; status updates are only logged. The
     * cache lets initViews show the list on the next view before this request returns.
     */
    public void fetchBuyMalaysiaInfo() {

        final HashMap<String, String> params = new HashMap<String, String>();

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String idToRemove, int statusCode, String responseMessage) {
                Log.e("error_buymalaysia", responseMessage);
            }

            @Override
            public void onMessage(String responseString, String apiName) {
                if (responseString.length() > 0 && apiName.equalsIgnoreCase("Test")) {
                    Prefs.putString(getActivity(), "pref_buymalaysia_info", responseString);
                    parseBuyMalaysia(responseString);
                }
            }
        }, params, getResources().getString(R.string.api_domain)+getString(R.string.api_buymalaysia),
                "Test", Request.Priority.NORMAL, 0, true);
    }

    /**
     * Requests the home info for the stored username. When nothing is cached, popAndResetStack
     * runs first; popIfNeeded runs after any status update and again after a handled reply. A
     * reply is processed only when it is non-empty and carries the tag "Test2" set below.
     */
    public void fetchHomeInfo() {
        if (Prefs.getString(getActivity(), "pref_home_info").isEmpty())
            popAndResetStack();

        HashMap<String, String> param = new HashMap<>();
        param.put("username", Prefs.getString(getActivity(), "username"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String idToRemove, int statusCode, String responseMessage) {

                popIfNeeded();

                Log.i("responseCode", statusCode + "");
                // A 401 shows "Session Time Out" and a 500 shows the error code. Both use
                // dialogClickListener, whose OK sends the user to the landing screen. A 404 and
                // all other codes show nothing.
                switch (statusCode) {
                    case 401: // SESSION EXPIRED
                        showConfirmDialog("", "Session Time Out", true, "OK", false, "", false, false, "", dialogClickListener);
                        break;
                    case 404:
                        break;
                    case 500:
                        showConfirmDialog("Error Code :" + statusCode, "Service Temporary Unavailable", true, "OK", false, "", false, false, "", dialogClickListener);
                    default:
                        break;
                }
            }

            @Override
            public void onMessage(String responseString, String apiName) {
                if (responseString.length() > 0 && apiName.equalsIgnoreCase("Test2")) {

                    // Parsing comes first, since the push handling and status checks after it read
                    // the KYC keys and flags that this call writes to SessionStore.
                    parseHomeInfo(responseString, true);
                    if (pushWaiting) handlePushAction(); // after the KYC keys are written (a push tapped before login)
                    Prefs.putString(getActivity(), "pref_home_info", responseString); // loadPromotions (in checkAccountStatus) reads this reply
                    checkAccountStatus(responseString);
                    // Banners are parsed after the status dialogs; fetchBuyMalaysiaInfo then
                    // starts a second request.
                    parseBanners(responseString);
                    fetchBuyMalaysiaInfo();

                    Prefs.putString(getActivity(), "pref_home_info", responseString);
                    popIfNeeded();
                }
            }
        }, param, getResources().getString(R.string.api_get_home_info_new), "Test2", Request.Priority.IMMEDIATE);
    }

    /**
     * Posts the opt-in update with no parameters. A reply tagged "update_opt-in_status" is shown
     * as the dialog message, and status updates are ignored.
     */
    private void updateOptInStatus() {

        HashMap<String, String> param = new HashMap<>();
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String idToRemove, int statusCode, String responseMessage) {

            }

            @Override
            public void onMessage(String responseString, String apiName) {
                if (apiName.equalsIgnoreCase("update_opt-in_status")) {
                    showConfirmDialog("Update Successful!", responseString, true, getResources()
                            .getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                        }
                    });
                }
            }
        }, param, getResources().getString(R.string.api_update_opt_in_status), "update_opt-in_status",
                Request.Priority.IMMEDIATE);
    }

    /**
     * One account card as the server sent it; every field is a string, amounts included. closeLoop
     * "1" marks a closed-loop card, which the quick actions and accountClickListener treat
     * differently.
     */
    public class AccountItem {

        private String accountNo, amount, expDate, name, maskedAccountNo, cvv2,
                accountGroupId, accountId, accountType, accTypeId, accountGroupName, closeLoop;

        public AccountItem(String accountNo, String amount, String expDate, String name,
                           String maskedAccountNo, String cvv2, String accountGroupId,
                           String accountId, String accountType, String accTypeId,
                           String accountGroupName, String closeLoop) {
            this.accountNo = accountNo;
            this.amount = amount;
            this.expDate = expDate;
            this.name = name;
            this.maskedAccountNo = maskedAccountNo;
            this.cvv2 = cvv2;
            this.accountGroupId = accountGroupId;
            this.accountId = accountId;
            this.accountType = accountType;
            this.accTypeId = accTypeId;
            this.accountGroupName = accountGroupName;
            this.closeLoop = closeLoop;
        }

        public String getAccountGroupId() {
            return accountGroupId;
        }

        public String getAccountGroupName() {
            return accountGroupName;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getAccountType() {
            return accountType;
        }

        public String getAccTypeId() {
            return accTypeId;
        }

        public String getAmount() {
            return amount;
        }

        public String getAccountNo() {
            return accountNo;
        }

        public String getCloseLoop() {
            return closeLoop;
        }

        public String getCvv2() {
            return cvv2;
        }

        public String getExpDate() {
            return expDate;
        }

        public String getMaskedAccountNo() {
            return maskedAccountNo;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * getItemViewType returns the position, so every card gets its own view type and holders are
     * never rebound to another position. Text colours are reset on every bind, so the black text
     * set for type "19" does not carry over when the list changes.
     */
    public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountHolder> {
        private List<AccountItem> items;

        public AccountAdapter(List<AccountItem> items) {
            this.items = items;
        }

        @Override
        public AccountHolder onCreateViewHolder(ViewGroup container, int viewType) {
            View view = LayoutInflater
                    .from(container.getContext())
                    .inflate(R.layout.adapter_accountv2, container, false);

            AccountHolder holder = new AccountHolder(view);

            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(final AccountHolder holder, final int position) {
            final AccountItem item = items.get(position);
            // A card is bound only when its account number is not null; otherwise the holder keeps
            // its inflated content.
            if (item.getAccountNo() != null) {
                holder.accountNoText.setText(item.getMaskedAccountNo());
                holder.balanceText.setText(getString(R.string.txt_default_currency)
                        .concat(item.getAmount()));
                holder.expiryText.setText(item.getExpDate());
                holder.nameText.setText(item.getName());
                // Restores the default colours captured in AccountHolder before any type-specific
                // colour is applied.
                holder.accountNoText.setTextColor(holder.accountNoColors);
                holder.expiryText.setTextColor(holder.expiryColors);
                holder.nameText.setTextColor(holder.nameColors);
                holder.balanceText.setTextColor(holder.balanceColors);

                // Type "13" and "19" get their own backgrounds, and "19" also switches all four
                // texts to black. Every other type id uses the default card image.
                switch (item.getAccTypeId()) {
                    case "13":
                        holder.cardBackground.setImageResource(R.drawable.kash_front);
                        break;
                    case "19":
                        holder.cardBackground.setImageResource(R.drawable.mai_lifestyle_2);
                        holder.accountNoText.setTextColor(getResources().getColor(R.color.colorBlack));
                        holder.expiryText.setTextColor(getResources().getColor(R.color.colorBlack));
                        holder.nameText.setTextColor(getResources().getColor(R.color.colorBlack));
                        holder.balanceText.setTextColor(getResources().getColor(R.color.colorBlack));
                        break;
                    default:
                        holder.cardBackground.setImageResource(R.drawable.balance_original);
                        break;
                }

                // Tapping a card opens the card's action dialog, not the quick actions.
                holder.container.setOnClickListener(v -> onAccountClicked(item, v));
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Copies the tapped card into SessionStore, including "acc_no_flag" (cleared again in
         * onResume) and "close_loop", which accountClickListener reads. It then opens an
         * AccountCardDialog wired to accountClickListener and keeps it in activeDialog.
         */
        private void onAccountClicked(AccountItem item, View v) {
            SessionStore.data.put("acc_no_flag", item.getAccountNo());
            SessionStore.data.put("accountNo", item.getAccountNo());
            SessionStore.data.put("accountNo", item.getAccountNo());
            SessionStore.data.put("expDate", item.getExpDate());
            SessionStore.data.put("name", item.getName());
            SessionStore.data.put("amount", item.getAmount());
            SessionStore.data.put("sender_balance", item.getAmount());
            SessionStore.data.put("cvv_2", item.getCvv2());
            SessionStore.data.put("accountGroupID", item.getAccountGroupId());
            SessionStore.data.put("accountId", item.getAccountId());
            SessionStore.data.put("accountType", item.getAccountType());
            SessionStore.data.put("acc_type_id", item.getAccTypeId());
            SessionStore.data.put("accountGroupName", item.getAccountGroupName());

            SessionStore.data.put("close_loop", item
                    .getCloseLoop());
            // Each tap makes a new dialog and replaces the reference in activeDialog.
            activeDialog = new AccountCardDialog(getActivity(), accountClickListener);
            activeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    Log.i("dismiss", "dismiss");
                }
            });
            activeDialog.show();
        }


        /**
         * Captures each text's colour list at inflation, so onBindViewHolder can restore it on
         * every bind.
         */
        public class AccountHolder extends RecyclerView.ViewHolder {
            private ConstraintLayout container;
            private ImageView cardBackground;
            private TextView accountNoText, balanceText, expiryText, nameText;
            private ColorStateList accountNoColors, balanceColors, expiryColors, nameColors;

            public AccountHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.cl_account);
                cardBackground = itemView.findViewById(R.id.img_card_background);
                accountNoText = itemView.findViewById(R.id.txt_acc_no);
                balanceText = itemView.findViewById(R.id.txt_balance);
                expiryText = itemView.findViewById(R.id.txt_expiry_date);
                nameText = itemView.findViewById(R.id.txt_name);
                accountNoColors = accountNoText.getTextColors();
                balanceColors = balanceText.getTextColors();
                expiryColors = expiryText.getTextColors();
                nameColors = nameText.getTextColors();
            }
        }
    }

    /**
     * A tile in the service grid; actionType is the code that onServiceClicked switches on.
     */
    public class ServiceItem {

        private int actionType, iconRes;
        private String title;

        public ServiceItem(String title, int iconRes, int actionType) {
            this.actionType = actionType;
            this.title = title;
            this.iconRes = iconRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getActionType() {
            return actionType;
        }

        public String getTitle() {
            return title;
        }
    }

    public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.ServiceHolder> {
        private List<ServiceItem> items;

        public ServiceAdapter(List<ServiceItem> items) {
            this.items = items;
        }

        @Override
        public ServiceHolder onCreateViewHolder(ViewGroup container, int viewType) {
            View view = LayoutInflater
                    .from(container.getContext())
                    .inflate(R.layout.adapter_home_wallet_services, container, false);

            ServiceHolder holder = new ServiceHolder(view);

            return holder;
        }

        @Override
        public void onBindViewHolder(final ServiceHolder holder, final int position) {
            final ServiceItem item = items.get(position);
            holder.titleText.setText(item.getTitle());
            holder.iconView.setImageResource(item.getIconRes());

            holder.layout.setOnClickListener(v -> onServiceClicked(item, v));
        }

        /**
         * Maps each action code to its screen. Codes 4, 8 and 14 navigate without a KYC check,
         * code 7 passes false to the check, and the other gated codes pass true. Codes 1 and 13
         * open the same top-up screen; 1 sets "country_code" to "60" and 13 removes it, so that
         * key alone marks the difference. An unknown code does nothing.
         */
        private void onServiceClicked(ServiceItem item, View v) {
            switch (item.getActionType()) {
                case 0:
                    if (((BaseActivity) getActivity()).checkKycStatus(true))
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), JalbeZoActivity.class), false);
                    break;
                case 1:
                    if (((BaseActivity) getActivity()).checkKycStatus(true)) {
                        SessionStore.data.put("country_code", "60");
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), MobileTopUpActivity.class), false);
                    }
                    break;
                case 13:
                    if (((BaseActivity) getActivity()).checkKycStatus(true)) {
                        if (SessionStore.data.get("country_code") != null)
                            SessionStore.data.remove("country_code");
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), MobileTopUpActivity.class), false);
                    }
                    break;
                case 2:
                    if (((BaseActivity) getActivity()).checkKycStatus(true))
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), BillPaymentActivity.class), false);
                    break;
                case 3:
                    if (((BaseActivity) getActivity()).checkKycStatus(true))
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), DealsActivity.class), false);
                    break;
                case 4:
                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), BuyMalaysiaActivity.class), false);
                    break;
                case 5:

                    Intent i;
                    if (((BaseActivity) getActivity()).isAppInstalled(getResources().getString(R.string.quickash_package_name))) {
                        i = getActivity().getApplicationContext().getPackageManager().getLaunchIntentForPackage(getResources()
                                .getString(R.string.quickash_package_name));
                    } else {
                        i = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=" + getResources()
                                        .getString(R.string.quickash_package_name)));
                    }
                    startActivity(i);

                    break;

                case 7:

                    if (((BaseActivity) getActivity()).checkKycStatus(false)) {
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), EventActivity.class), false);
                    }
                    break;
                case 11:
                    if (((BaseActivity) getActivity()).checkKycStatus(true)) {
                        SessionStore.data.put("from", "quickashsave");
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), FundTransferActivity.class), false);
                    }
                    break;
                case 8:
                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), DonationActivity.class), false);
                    break;
                case 9:
                    if (((BaseActivity) getActivity()).checkKycStatus(true))
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), InsuranceActivity.class), false);
                    break;
                case 10:
                    if (((BaseActivity) getActivity()).checkKycStatus(true))
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), EntertainmentActivity.class), false);
                    break;
                case 14:
                    // "from" set to "homeServices" tells HomeMenuActivity to open from the
                    // services tile rather than from the profile prompt, which sets "profile".
                    SessionStore.data.put("from", "homeServices");
                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeMenuActivity.class), false);
                    break;
                case 12:
                    if (((BaseActivity) getActivity()).checkKycStatus(true)) {
                        SessionStore.data.put("from", "mytv_ladning_redirect");
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), MyTVActivity.class), false);
                    }
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ServiceHolder extends RecyclerView.ViewHolder {
            private ConstraintLayout layout;
            private TextView titleText;
            private ImageView iconView;

            public ServiceHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.cl_wallet_service);
                titleText = itemView.findViewById(R.id.txt_service);
                iconView = itemView.findViewById(R.id.img_service);
            }
        }
    }

    public class BuyMalaysiaItem {
        private String imageUrl, name, permalink;

        public BuyMalaysiaItem(String imageUrl, String name, String permalink) {
            this.imageUrl = imageUrl;
            this.name = name;
            this.permalink = permalink;
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getPermalink() {
            return permalink;
        }
    }

    /**
     * Shows published products with image and name, one view type per position. Glide uses neither
     * disk nor memory cache here, so each bind loads the image again. The error and fallback
     * drawables are the same icon, so a failed load and a null url look alike. A tap opens the
     * product's permalink through openUrl.
     */
    public class BuyMalaysiaAdapter extends RecyclerView.Adapter<BuyMalaysiaAdapter.BuyMalaysiaHolder> {
        private List<BuyMalaysiaItem> items;

        public BuyMalaysiaAdapter(List<BuyMalaysiaItem> items) {
            this.items = items;
        }

        @Override
        public BuyMalaysiaHolder onCreateViewHolder(ViewGroup container, int viewType) {
            View view = LayoutInflater
                    .from(container.getContext())
                    .inflate(R.layout.adapter_buy_malaysia, container, false);

            BuyMalaysiaHolder holder = new BuyMalaysiaHolder(view);

            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(final BuyMalaysiaHolder holder, final int position) {
            final BuyMalaysiaItem item = items.get(position);
            Glide.with(getActivity())
                    .load(item.getImageUrl())
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .error(R.drawable.ic_account_circle_white_24dp)
                            .fallback(R.drawable.ic_account_circle_white_24dp)
                    ).into(holder.imageView);

            holder.titleText.setText(item.getName());

            holder.container.setOnClickListener(v -> onItemClicked(item, v));
        }

        private void onItemClicked(BuyMalaysiaItem item, View v) {
            openUrl(item.getPermalink());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class BuyMalaysiaHolder extends RecyclerView.ViewHolder {
            private ConstraintLayout container;
            private TextView titleText;
            private TextView subtitleText;
            private ImageView imageView;


            public BuyMalaysiaHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.cl_buymalaysia_layout);
                imageView = itemView.findViewById(R.id.iv_buymalaysia);
                titleText = itemView.findViewById(R.id.tv_buymalaysia_title);
                subtitleText = itemView.findViewById(R.id.tv_buymalaysia_subtitle);

            }
        }
    }

    /**
     * Shows one banner image per page, with Glide caching on disk and in memory. getItemCount
     * reads the outer bannerItems field, which is the same list passed in from initViews.
     */
    public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerHolder> {

        private List<BannerItem> items;

        public BannerAdapter(List<BannerItem> items) {
            this.items = items;
        }

        @Override
        public BannerHolder onCreateViewHolder(ViewGroup container, int viewType) {
            View view = LayoutInflater
                    .from(container.getContext())
                    .inflate(R.layout.adapter_home_banner, container, false);

            BannerHolder holder = new BannerHolder(view);

            return holder;
        }

        @Override
        public void onBindViewHolder(final BannerHolder holder, final int position) {
            final BannerItem item = items.get(position);
            Glide.with(getActivity())
                    .load(item.getUrl())
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(false)
                            .error(R.drawable.ic_stat_name)
                            .fallback(R.drawable.ic_stat_name)
                    ).into(holder.bannerImage);

        }


        @Override
        public int getItemCount() {
            return bannerItems.size();
        }


        public class BannerHolder extends RecyclerView.ViewHolder {

            private ImageView bannerImage;

            public BannerHolder(View itemView) {
                super(itemView);

                bannerImage = itemView.findViewById(R.id.img_banner);
            }
        }
    }

    /**
     * Keeps only the url, which BannerAdapter loads; the action argument passed by parseBanners is
     * not stored.
     */
    public class BannerItem {

        private String url;

        public BannerItem(String action, String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Shared by the 401 and 500 dialogs in fetchHomeInfo; only the positive button acts, and it
     * leaves for the landing screen.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ((BaseActivity) getActivity()).navigateToLanding();
            }
        }
    };

    /**
     * Handles rows of the card dialog opened by onAccountClicked, using the "close_loop" value
     * that method stored. Row 0 opens transaction history for a closed-loop card and top-up for
     * any other card; row 1 opens history. Both rows check KYC first, and long clicks are ignored.
     */
    private ItemClickListener accountClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(final View v, final int position) {
            switch (position) {
                case 0:
                    if (SessionStore.data.get("close_loop").equalsIgnoreCase("1")) {
                        if (((BaseActivity) getActivity()).checkKycStatus(true)) {
                            SessionStore.data.put("from", "transaction_history");
                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), TransactionHistoryActivity.class), false);

                        }
                    } else {
                        if (((BaseActivity) getActivity()).checkKycStatus(true)) {
                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), TopUpActivity.class), false);
                        }
                    }
                    break;
                case 1:
                    if (((BaseActivity) getActivity()).checkKycStatus(true)) {
                        SessionStore.data.put("from", "transaction_history");
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), TransactionHistoryActivity.class), false);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onItemLongClick(final View v, final int position) {
        }
    };

    /**
     * Holds the card dialog most recently opened by onAccountClicked.
     */
    private Dialog activeDialog;
}
