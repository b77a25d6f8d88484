/*
 * Drives a home screen that fetches an account summary from the server, caches the raw JSON in
 * preferences and fills several lists. Those lists back a balance pager, one shared card list, two
 * service grids and a banner pager. fetchHomeInfo runs on every resume, and its response goes
 * first through loadHomeInfo, which rebuilds the lists and SessionStore values, then through
 * handleHomeStatus, which shows at most one status dialog, registers the push token and follows
 * any pending redirect. The pager has four pages, and selectPage swaps the adapter of the single
 * card RecyclerView to match the page, so currentPage, balanceItems and the four card adapters
 * must stay in step. Taps write keys into SessionStore and then start another screen through the
 * host activity, which must be both a HomeActivityOld and a BaseActivity or the casts throw.
 */
package app.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import com.bumptech.glide.request.RequestOptions;

import app.accountselection.AppFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.util.Prefs;
import app.session.SessionStore;
import app.ui.GridSpacingItemDecoration;
import app.ui.RotateTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.BillPaymentActivity;
import mpay.apps.mpaywallet.activities.BuyMalaysiaActivity;
import mpay.apps.mpaywallet.activities.DealsActivity;
import mpay.apps.mpaywallet.activities.DonationActivity;
import mpay.apps.mpaywallet.activities.EnrolCardActivity;
import mpay.apps.mpaywallet.activities.EntertainmentActivity;
import mpay.apps.mpaywallet.activities.EventActivity;
import mpay.apps.mpaywallet.activities.FundTransferActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.HomeActivityOld;
import mpay.apps.mpaywallet.activities.HomeMenuActivity;
import mpay.apps.mpaywallet.activities.InboxActivity;
import mpay.apps.mpaywallet.activities.InsuranceActivity;
import mpay.apps.mpaywallet.activities.MobileTopUpActivity;
import mpay.apps.mpaywallet.activities.MyTVActivity;
import mpay.apps.mpaywallet.activities.JalbeZoActivity;
import mpay.apps.mpaywallet.activities.PaymentActivity;
import mpay.apps.mpaywallet.activities.RequestPaymentActivity;
import mpay.apps.mpaywallet.activities.ScanActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import mpay.apps.mpaywallet.ui.TopSheetBehavior;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all home-screen state in public fields. The item lists are created once in setupViews and
 * handed to their adapters by reference, so later code must clear and refill them in place rather
 * than assign new lists, or the adapters would keep showing the old ones.
 */
public class HomeFragment3 extends AppFragment {
	public ViewPager viewPager;
	public TextView titleText;
	public RecyclerView recyclerView;
	public androidx.viewpager.widget.PagerAdapter topPagerAdapter;
	public androidx.viewpager.widget.PagerAdapter bannerAdapter;
	public TabLayout tabLayout;
	public MpayCardAdapter mpayCardAdapter;
	public BankCardAdapter bankCardAdapter;
	public LoanAdapter loanAdapter;
	public AccountAdapter accountAdapter;
	public WalletServiceAdapter walletServiceAdapter;
	public WalletServiceAdapter fintechServiceAdapter;
	public List<AccountItem> accountItems;
	public List<MpayCardItem> mpayCardItems;
	public List<BankCardItem> bankCardItems;
	public List<GiftCardItem> giftCardItems;
	public List<LoanItem> loanItems;
	public List<ServiceItem> fintechServiceItems;
	public List<ServiceItem> walletServiceItems;
	/**
	 * After a successful loadHomeInfo this holds four entries in page order: wallet total, card
	 * total, enrolled card count and outstanding loan balance. HomePagerAdapter sizes itself from
	 * this list.
	 */
	public List<BalanceItem> balanceItems;
	/**
	 * The only list created at declaration; the other lists stay null until setupViews runs.
	 */
	public List<BannerItem> bannerItems = new ArrayList<>();
	/**
	 * Index of the visible balance page, 0 to 3. selectPage wraps it and onAddClicked branches on
	 * it: 1 enrols a wallet card, 2 enrols another card, 3 opens the loan web page.
	 */
	public int currentPage;
	public ToolTipRelativeLayout toolTipLayout;
	/**
	 * Configured once in setupViews and reused each time selectPage shows the tooltip.
	 */
	public com.nhaarman.supertooltips.ToolTip toolTipBuilder;
	/**
	 * Anchor view that the tooltip is attached to.
	 */
	public View hiddenView;
	/**
	 * Null until the tooltip is first shown. Pages 1 to 3 hide it with GONE rather than removing
	 * it.
	 */
	public ToolTipView toolTipView;
	/**
	 * True only when the response's float_flag is "1"; page 0 then shows the tooltip and the
	 * host's float button.
	 */
	public boolean floatFlag;
	public TopSheetBehavior topSheetBehavior;
	public LinearLayout cardsLayout;
	public ImageButton pullButton;

	/**
	 * Used for the session time-out dialog. Only the positive button acts, and it sends the user
	 * to the landing screen through the host activity.
	 */
	public DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				((BaseActivity) getActivity()).navigateToLanding();
			}
		}
	};

	/**
	 * One listener shared by the action buttons, the pager arrows, the pull button and every add
	 * tile; onViewClicked dispatches on the view id.
	 */
	public View.OnClickListener clickListener = this::onViewClicked;

	/**
	 * Keeps currentPage in step when the user swipes instead of tapping an arrow.
	 */
	public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageSelected(int position) {
			currentPage = position;
			// Index 0 refreshes the title, card list and menu for the new page without calling
			// setCurrentItem again, so the callback does not loop.
			selectPage(0);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}
	};

	/**
	 * Dispatches shared clicks by view id, and ids without a case are ignored. Each of the four
	 * action buttons needs checkKycStatus(true) to pass, then stores an entry key under "from" in
	 * SessionStore before starting its screen.
	 */
	private void onViewClicked(View view) {
		switch (view.getId()) {
			case R.id.imgbtn_back: {
				selectPage(-1);
				break;
			}
			case R.id.imgbtn_forward: {
				selectPage(1);
				break;
			}
			// The add tile appears in every card adapter; onAddClicked picks the enrolment flow
			// from the page being shown.
			case R.id.cl_add_account: {
				onAddClicked();
				break;
			}
			case R.id.cl_btn_scan: {
				if (((BaseActivity) getActivity()).checkKycStatus(true)) {
					SessionStore.values.put("from", "ScanQRTransfer");
					((BaseActivity) getActivity()).startActivityClearTask(
							new Intent(getActivity(), ScanActivity.class), false);
				}
				break;
			}
			case R.id.cl_btn_pay: {
				if (((BaseActivity) getActivity()).checkKycStatus(true)) {
					SessionStore.values.put("from", "ScanQRPay");
					// A non-empty stored group id routes through SecurityPinActivity first; an
					// empty one opens PaymentActivity directly.
					if (!Prefs.get(getActivity(), "groupID").isEmpty())
						((BaseActivity) getActivity()).startActivityClearTask(
								new Intent(getActivity(), SecurityPinActivity.class), false);
					else
						((BaseActivity) getActivity()).startActivityClearTask(
								new Intent(getActivity(), PaymentActivity.class), false);
				}
				break;
			}
			case R.id.cl_btn_receive: {
				if (((BaseActivity) getActivity()).checkKycStatus(true)) {
					SessionStore.values.put("from", "request_payment");
					((BaseActivity) getActivity()).startActivityClearTask(
							new Intent(getActivity(), RequestPaymentActivity.class), false);
				}
				break;
			}
			case R.id.cl_btn_transfer: {
				if (((BaseActivity) getActivity()).checkKycStatus(true)) {
					SessionStore.values.put("from", "ReceiveQRTransfer");
					((BaseActivity) getActivity()).startActivityClearTask(
							new Intent(getActivity(), FundTransferActivity.class), false);
				}
				break;
			}
			case R.id.imgbtn_pull: {
				togglePullSheet();
				break;
			}
		}
	}

	/**
	 * Returns true for every item, including ids without a case, so the event always counts as
	 * consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_add:
				onAddClicked();
				break;
			case R.id.action_inbox:
				openInbox();
				break;
		}
		return true;
	}

	/**
	 * Posts the stored username to the home-info endpoint at immediate priority. Any status update
	 * is treated as a session time-out. A non-empty response tagged "Get Home Info" is cached,
	 * parsed by loadHomeInfo and then checked by handleHomeStatus, so the screen is filled before
	 * any status dialog appears.
	 */
	public final void fetchHomeInfo() {
		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("username", Prefs.get(getActivity(), "username"));

		new ApiRequests(new StatusCallback() {
			@Override
			public void onStatusUpdate(String tag, int progress, String message) {
				// Shown for any status update, whatever the tag, progress or message.
				showConfirmDialog("", "Session Time Out", true, "OK", false,
						"", false, false, "", dialogClickListener);
			}

			@Override
			public void onMessage(String response, String tag) {
				// Empty bodies and other tags are ignored, and the screen stays as last rendered.
				if (response.length() > 0 && tag.equalsIgnoreCase("Get Home Info")) {
					// Cached so that setupViews can draw the last known data on the next view
					// creation, before the request returns.
					Prefs.put(getActivity(), "pref_home_info", response);
					loadHomeInfo(response);
					handleHomeStatus(response);
				}
			}
		}, parameters, getResources().getString(R.string.api_get_home_info_new), "Get Home Info",
				com.android.volley.Request.Priority.IMMEDIATE);
	}

	/**
	 * Creates the item lists and their adapters, wires every view and listener, and sets up the
	 * pager, tooltip, banner and top sheet. It must run before loadHomeInfo, which mutates these
	 * lists and notifies the adapters, so onCreateView calls it first.
	 */
	public final void setupViews(View view) {
		balanceItems = new ArrayList<>();
		accountItems = new ArrayList<>();
		mpayCardItems = new ArrayList<>();
		bankCardItems = new ArrayList<>();
		giftCardItems = new ArrayList<>();
		loanItems = new ArrayList<>();
		walletServiceItems = new ArrayList<>();
		fintechServiceItems = new ArrayList<>();

		accountAdapter = new AccountAdapter(accountItems);
		mpayCardAdapter = new MpayCardAdapter(mpayCardItems);
		bankCardAdapter = new BankCardAdapter(bankCardItems);
		new GiftCardAdapter(giftCardItems);
		loanAdapter = new LoanAdapter(loanItems);
		walletServiceAdapter = new WalletServiceAdapter(walletServiceItems);
		fintechServiceAdapter = new WalletServiceAdapter(fintechServiceItems);

		recyclerView = view.findViewById(R.id.rv_wallet_items);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		// The account list is the first adapter because page 0 is shown first; selectPage swaps it
		// later.
		recyclerView.setAdapter(accountAdapter);

		RecyclerView RVFintechServices = view.findViewById(R.id.rv_fintech_services);
		RVFintechServices.addItemDecoration(new GridSpacingItemDecoration(4,
				getResources().getDimensionPixelSize(R.dimen.recyclerview_margin), true));
		RVFintechServices.setItemAnimator(new DefaultItemAnimator());
		RVFintechServices.setAdapter(fintechServiceAdapter);

		RecyclerView RVWalletServices = view.findViewById(R.id.rv_wallet_services);
		RVWalletServices.addItemDecoration(new GridSpacingItemDecoration(4,
				getResources().getDimensionPixelSize(R.dimen.recyclerview_margin), true));
		RVWalletServices.setItemAnimator(new DefaultItemAnimator());
		RVWalletServices.setAdapter(walletServiceAdapter);

		titleText = view.findViewById(R.id.txt_wallet_items);

		viewPager = view.findViewById(R.id.viewpager_home);
		topPagerAdapter = new HomePagerAdapter(getActivity());
		// The pager counts balanceItems, which is empty until loadHomeInfo fills it, so it starts
		// with no pages.
		viewPager.setAdapter(topPagerAdapter);
		viewPager.addOnPageChangeListener(pageChangeListener);

		tabLayout = view.findViewById(R.id.tablayout);
		// With auto refresh on, the tab dots are rebuilt whenever the pager adapter's data
		// changes.
		tabLayout.setupWithViewPager(viewPager, true);

		view.findViewById(R.id.cl_btn_scan).setOnClickListener(clickListener);
		view.findViewById(R.id.cl_btn_pay).setOnClickListener(clickListener);
		view.findViewById(R.id.cl_btn_receive).setOnClickListener(clickListener);
		view.findViewById(R.id.cl_btn_transfer).setOnClickListener(clickListener);

		toolTipLayout = view.findViewById(R.id.activity_main_tooltipRelativeLayout);
		com.nhaarman.supertooltips.ToolTip builder = new com.nhaarman.supertooltips.ToolTip();
		builder.withText("Float Balance Available");
		builder.withTextColor(getResources().getColor(R.color.colorPrimary));
		builder.withColor(Color.WHITE);
		builder.withShadow();
		// Only the builder is kept here; selectPage creates the tooltip view when it is first
		// needed.
		toolTipBuilder = builder;

		hiddenView = view.findViewById(R.id.hidden_view);

		ViewPager viewPagerBanner = view.findViewById(R.id.viewpager_banner);
		bannerAdapter = new BannerPagerAdapter(getActivity());
		viewPagerBanner.setAdapter(bannerAdapter);

		TabLayout tabLayoutBanner = view.findViewById(R.id.tablayout_banner);
		tabLayoutBanner.setupWithViewPager(viewPagerBanner, true);

		cardsLayout = view.findViewById(R.id.ll_cards);
		pullButton = view.findViewById(R.id.imgbtn_pull);
		pullButton.setOnClickListener(clickListener);

		// The sheet wraps cardsLayout. The callback below restyles the pull button and the sheet
		// background for the two states that togglePullSheet switches between.
		topSheetBehavior = TopSheetBehavior.from(cardsLayout);
		topSheetBehavior.setCallback(new TopSheetBehavior.TopSheetCallback() {
			@Override
			public void onStateChanged(View bottomSheet, int newState) {
				switch (newState) {
					// State 4 shows the down arrow, the bottom-half red circle and a plain white
					// sheet background.
					case 4: {
						pullButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pull_down_arrow));
						pullButton.setBackgroundResource(R.drawable.semi_bottom_circle_red);
						cardsLayout.setBackgroundResource(R.color.colorWhite);
						break;
					}
					// State 3 shows the up arrow, the top-half red circle and the drawable sheet
					// background.
					case 3: {
						pullButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pull_up_arrow));
						pullButton.setBackgroundResource(R.drawable.semi_top_circle_red);
						cardsLayout.setBackgroundResource(R.drawable.top_sheet_background);
						break;
					}
				}
			}

			@Override
			public void onSlide(View bottomSheet, float slideOffset, Boolean isOpening) {

			}
		});

		// Needs both the session flag and the stored "true". The stored value is reset to "false"
		// first, so a later view creation in the same session skips the donation prompt.
		if (SessionStore.registerCompleted && Prefs.get(getActivity(), "register_completed").equals("true")) {
			Prefs.put(getActivity(), "register_completed", "false");
			((HomeActivityOld) getActivity()).showDonation();
		}

		// Draws the cached response at once; fetchHomeInfo in onResume replaces it when the server
		// answers.
		if (Prefs.get(getActivity(), "pref_home_info").length() > 0)
			loadHomeInfo(Prefs.get(getActivity(), "pref_home_info"));
	}

	/**
	 * Rebuilds both service grids from scratch. Each item's third argument is the type that
	 * WalletServiceAdapter.onItemClicked switches on; for example, type 6 opens the loan web page
	 * through openQuickRedit. It reads event_id from SessionStore, so it must run after
	 * loadHomeInfo has stored that key.
	 */
	public final void buildServiceItems() {
		fintechServiceItems.clear();
		fintechServiceItems.add(new ServiceItem(getString(R.string.txt_quickash_save),
				R.drawable.quickash_save, 11));
		fintechServiceItems.add(new ServiceItem(getString(R.string.txt_quickash),
				R.drawable.quickash_invest, 5));
		fintechServiceItems.add(new ServiceItem(getString(R.string.txt_quickcredit),
				R.drawable.quickredit, 6));
		fintechServiceItems.add(new ServiceItem(getString(R.string.txt_insurance),
				R.drawable.ic_insurance_icon, 9));
		fintechServiceAdapter.notifyDataSetChanged();

		walletServiceItems.clear();
		// Event id "3" or "4" puts one seasonal item of type 7 at the head of the wallet grid, and
		// any other id adds none. The grid therefore has eight or nine items.
		if (SessionStore.values.get("event_id").equals("3"))
			walletServiceItems.add(new ServiceItem(getString(R.string.txt_angpow),
					R.drawable.ic_angpow, 7));
		else if (SessionStore.values.get("event_id").equals("4"))
			walletServiceItems.add(new ServiceItem(getString(R.string.txt_raya),
					R.drawable.raya_icon_red, 7));
		walletServiceItems.add(new ServiceItem(getString(R.string.txt_deals),
				R.drawable.deals, 3));
		walletServiceItems.add(new ServiceItem(getString(R.string.txt_buy_malaysia),
				R.drawable.ic_buy_malaysia, 4));
		walletServiceItems.add(new ServiceItem(getString(R.string.txt_entertainment),
				R.drawable.ic_entertainment, 10));
		walletServiceItems.add(new ServiceItem(getString(R.string.txt_donate),
				R.drawable.ic_pay_bills, 8));
		walletServiceItems.add(new ServiceItem(getString(R.string.txt_jalbezo_express),
				R.drawable.ic_delivery_04, 0));
		walletServiceItems.add(new ServiceItem(getString(R.string.txt_pay_bills),
				R.drawable.paybills, 2));
		walletServiceItems.add(new ServiceItem(getString(R.string.txt_mobile_top_up),
				R.drawable.ic_mobile_topup, 1));
		walletServiceItems.add(new ServiceItem(getString(R.string.txt_mytv),
				R.drawable.ic_mytv, 12));
		walletServiceAdapter.notifyDataSetChanged();
	}

	/**
	 * Shared exit for every card and account tap. It marks the entry point as homeAccounts and
	 * opens HomeMenuActivity after the click handlers have written the chosen item's details to
	 * SessionStore.
	 */
	public final void openAccountsMenu() {
		SessionStore.values.put("from", "homeAccounts");
		((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
				HomeMenuActivity.class), false);
	}

	/**
	 * Opens the loan page URL from resources in a Custom Tab with slide animations, a visible
	 * title and a white toolbar. Any exception, including a failed launch, is printed and
	 * swallowed, so the user stays on this screen.
	 */
	public final void openQuickRedit() {
		try {
			androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();
			builder.setStartAnimations(getActivity(), R.anim.slide_in_right, R.anim.slide_out_left);
			builder.setExitAnimations(getActivity(), android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			builder.setShowTitle(true);
			builder.setToolbarColor(getResources().getColor(R.color.colorWhite));
			builder.build().launchUrl(getActivity(), Uri.parse(getResources().getString(R.string.url_quickredit)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refetches home info every time the fragment resumes, then clears SessionStore.refreshHome.
	 */
	@Override
	public void onResume() {
		super.onResume();
		fetchHomeInfo();
		SessionStore.refreshHome = false;
	}

	/**
	 * Parses a home-info response in a fixed order. Profile fields go into SessionStore, then the
	 * wallet accounts, wallet cards, enrolled cards and loan are each cleared and refilled with
	 * their adapter notified, and one summary BalanceItem per group is appended. Only after all
	 * four summaries exist does it refresh the pager, reselect the current page and update the
	 * badge. Banners and services come last.
	 */
	public final void loadHomeInfo(String response) {
		try {
			JSONObject jObj  = new JSONObject(response);
			JSONArray jArr;

			SessionStore.values.put("uid", jObj.optString("uid"));
			SessionStore.values.put("mobile_no", jObj.optString("mobile_no"));
			SessionStore.values.put("name", jObj.optString("name"));
			SessionStore.values.put("KYCStatusLookup_id", jObj.optString("KYCStatusLookup_id"));
			SessionStore.values.put("DocStatusLookup_id", jObj.optString("DocStatusLookup_id"));
			SessionStore.values.put("countrylookup_id", jObj.optString("countrylookup_id"));
			SessionStore.values.put("dob", jObj.optString("dob"));
			SessionStore.values.put("id_no", jObj.optString("id_no"));
			SessionStore.values.put("avatar", jObj.optString("avatar") == null ? "" : jObj.optString("avatar"));
			SessionStore.values.put("float_balance", jObj.optString("float_balance"));
			SessionStore.values.put("unread_inbox_count", jObj.optString("unread_inbox_count") == null ?
					"" : jObj.optString("unread_inbox_count"));
			SessionStore.values.put("event_id", jObj.optString("event_id"));
			SessionStore.values.put("overall_status", jObj.optString("overall_status"));
			SessionStore.values.put("occupation", jObj.optString("occupation"));

			// Cleared here and refilled below to four entries, so repeated loads do not grow the
			// pager.
			balanceItems.clear();

			floatFlag = false;
			if (jObj.optString("float_flag").equals("1"))
				floatFlag = true;

			// Each list field holds a JSON array encoded as a string. A missing key gives "", and
			// new JSONArray then throws, which jumps to the catch and skips every later step while
			// the lists already rebuilt keep their new contents.
			jArr = new JSONArray(jObj.optString("mpay_balance_list"));

			accountItems.clear();
			for (int i = 0; i < jArr.length(); i++) {
				accountItems.add(new AccountItem(jArr.getJSONObject(i).optString("accountNo"),
						jArr.getJSONObject(i).optString("amount"),
						jArr.getJSONObject(i).optString("expDate"),
						jArr.getJSONObject(i).optString("name"),
						jArr.getJSONObject(i).optString("masked_account_no"),
						jArr.getJSONObject(i).optString("cvv_2"),
						jArr.getJSONObject(i).optString("accountGroupID"),
						jArr.getJSONObject(i).optString("accountId"),
						jArr.getJSONObject(i).optString("accountType"),
						jArr.getJSONObject(i).optString("accountTypeID"),
						jArr.getJSONObject(i).optString("accountGroupName"))
				);
			}
			accountAdapter.notifyDataSetChanged();

			// Currency prefix plus the server's total as sent. This string also replaces the
			// "amount" session key.
			String totalWallet = getString(R.string.txt_default_currency)
					.concat(jObj.optString("total_acc_bal"));
			SessionStore.values.put("amount", totalWallet);
			balanceItems.add(new BalanceItem(totalWallet, getString(R.string.txt_mpay_balance)));

			jArr = new JSONArray(jObj.optString("mpay_master_card_list"));

			double total = 0;

			mpayCardItems.clear();
			for (int i = 0; i < jArr.length(); i++) {
				// Each amount must be numeric text. Example: amounts "10.50" and "4.25" give a
				// total of 14.75, shown below as the currency string followed by "14.75".
				total += Double.parseDouble(jArr.getJSONObject(i).optString("amount"));

				mpayCardItems.add(new MpayCardItem(jArr.getJSONObject(i).optString("accountNo"),
						jArr.getJSONObject(i).optString("expDate"),
						jArr.getJSONObject(i).optString("name"),
						jArr.getJSONObject(i).optString("amount"),
						jArr.getJSONObject(i).optString("masked_account_no"),
						jArr.getJSONObject(i).optString("cvv_2"),
						jArr.getJSONObject(i).optString("accountGroupID"),
						jArr.getJSONObject(i).optString("accountId"),
						jArr.getJSONObject(i).optString("accountType"),
						jArr.getJSONObject(i).optString("accountTypeID"),
						jArr.getJSONObject(i).optString("accountGroupName"))
				);
			}
			// A trailing item with a null account number, which MpayCardAdapter draws as the
			// add-card tile.
			mpayCardItems.add(new MpayCardItem());
			mpayCardAdapter.notifyDataSetChanged();

			String totalCards = getString(R.string.txt_default_currency)
					.concat(String.format(Locale.getDefault(), "%.2f", total));
			balanceItems.add(new BalanceItem(totalCards, getString(R.string.txt_card_balance)));

			jArr = new JSONArray(jObj.optString("enrolled_card_list"));

			bankCardItems.clear();
			for (int i = 0; i < jArr.length(); i++) {

				bankCardItems.add(new BankCardItem(jArr.getJSONObject(i).optString("accountTypeID"),
						jArr.getJSONObject(i).optString("accountNo"),
						jArr.getJSONObject(i).optString("expDate"),
						jArr.getJSONObject(i).optString("name"),
						jArr.getJSONObject(i).optString("accountGroupID"),
						jArr.getJSONObject(i).optString("accountId"),
						jArr.getJSONObject(i).optString("background_frontcard_url"),
						jArr.getJSONObject(i).optString("bank_logo_url"),
						jArr.getJSONObject(i).optString("visamc_logo_url"),
						jArr.getJSONObject(i).optString("bank_id"),
						jArr.getJSONObject(i).optString("bank_name"),
						jArr.getJSONObject(i).optString("card_type_id"),
						jArr.getJSONObject(i).optString("bank_card_type"),
						jArr.getJSONObject(i).optString("remark"))
				);
			}
			// The same add-tile marker for enrolled cards.
			bankCardItems.add(new BankCardItem());
			bankCardAdapter.notifyDataSetChanged();

			// Counts the JSON array rather than bankCardItems, so the add tile is left out: two
			// enrolled cards give "2 Card(s)".
			String totalBanks = String.format(Locale.getDefault(), "%d Card(s)", jArr.length());
			balanceItems.add(new BalanceItem(totalBanks, getString(R.string.txt_total_number_cards)));

			double quickTotal = 0;

			loanItems.clear();
			// Adds exactly one loan item. A real one is added only when loan_info exists and its
			// status is "00"; otherwise an empty LoanItem goes in, which LoanAdapter shows as the
			// add tile.
			if (jObj.has("loan_info")) {
				JSONObject qJobj = new JSONObject(jObj.optString("loan_info"));
				if (qJobj.optString("status").equals("00")) {
					String loan = qJobj.optString("loan_outstanding_balance");
					// The sign is stripped for display, so "-120.5" is stored as "120.5".
					if (loan.contains("-"))
						loan = loan.replace("-", "");

					loanItems.add(new LoanItem(qJobj.optString("qkrd_acc_id"),
							qJobj.optString("account_no"), qJobj.optString("masked_account_no"),
							loan, qJobj.optString("installment_interest_rate"),
							qJobj.optString("due_amount"), qJobj.optString("repayment_schedule_url")));

					// The unstripped value is summed, so the total can be negative here; the sign
					// is removed after formatting.
					quickTotal += Double.parseDouble(qJobj.optString("loan_outstanding_balance"));
				} else
					loanItems.add(new LoanItem());
			} else
				loanItems.add(new LoanItem());
			loanAdapter.notifyDataSetChanged();

			String totalQuick = getString(R.string.txt_default_currency)
					.concat(String.format(Locale.getDefault(), "%.2f", quickTotal));
			// Example: -120.5 formats as "-120.50", and removing "-" leaves the currency string
			// followed by "120.50".
			totalQuick = totalQuick.contains("-") ? totalQuick.replace("-", "") : totalQuick;
			balanceItems.add(new BalanceItem(totalQuick,
					getString(R.string.txt_outstanding_balance)));

			// Pages are rebuilt from the four summaries. selectPage(0) then reapplies the adapter,
			// title and tooltip for currentPage, now that floatFlag and the lists are set.
			topPagerAdapter.notifyDataSetChanged();
			selectPage(0);
			// Must follow the SessionStore writes above, since it reads unread_inbox_count and
			// avatar from there.
			updateInboxBadge();

			jArr = new JSONArray(jObj.optString("banner_array"));

			bannerItems.clear();
			for (int i = 0; i < jArr.length(); i++)
				bannerItems.add(new BannerItem(jArr.getJSONObject(i).optString("url"),
						jArr.getJSONObject(i).optString("action")));
			bannerAdapter.notifyDataSetChanged();

			// Runs after the SessionStore writes because it reads event_id stored at the top.
			buildServiceItems();

		} catch (JSONException e) {
			e.printStackTrace();
			// The pager is still refreshed after a parse failure, so it matches whatever
			// balanceItems holds at that point.
			topPagerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Re-parses the response and shows at most one dialog, checked in priority order. A KYC status
	 * of "2" or a document status of "5" shows the blocked message and goes to landing on OK.
	 * Otherwise an overall_status of "0" asks for opt-in through updateOptIn. Otherwise an empty
	 * occupation leads to the profile menu. Only when none of these apply are promotions loaded.
	 * Token registration and pending redirects follow in every case, and any exception is printed
	 * and swallowed.
	 */
	public final void handleHomeStatus(String response) {
		try {
			JSONObject jObj = new JSONObject(response);
			if (jObj.optString("KYCStatusLookup_id").equals("2") ||
					jObj.optString("DocStatusLookup_id").equals("5"))
				showConfirmDialog("", getResources().getString(R.string.feature_account_blocked_message),
						true, getResources().getString(R.string.defaultDialogButton_OK), false, "",
						false, false, "", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE)
									((BaseActivity) getActivity()).navigateToLanding();
							}
						});
			else {
				if (jObj.optString("overall_status").equals("0")) {
					String message = getResources().getString(R.string.txt_opt_in);
					String buttonText = getResources().getString(R.string.defaultDialogButton_OK);
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE)
								updateOptIn();
						}
					};
					showConfirmDialog("", message, true, buttonText, false, "", false,
							false, "", listener);
				} else {
					if (jObj.optString("occupation").isEmpty()) {
						String message = getResources().getString(R.string.msg_update_occupation);
						String buttonText = getResources().getString(R.string.defaultDialogButton_OK);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									SessionStore.values.put("from", "profile");
									((BaseActivity) getActivity()).startActivityClearTask(
											new Intent(getActivity(), HomeMenuActivity.class), false);
								}
							}
						};
						showConfirmDialog("", message, true, buttonText, false, "", false,
								false, "", listener);
					} else {
						// The flag is set before loading, so later responses in the same session
						// skip the promotions.
						if (!SessionStore.occupationPrompted) {
							SessionStore.occupationPrompted = true;
							((HomeActivityOld) getActivity()).loadPromotions();
						}
					}
				}
			}

			// The token is sent only when Play services are available; otherwise checkPlayServices
			// may already have shown its error dialog.
			if (checkPlayServices())
				registerGcmToken();

			handlePendingRedirect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		// Setup comes first because handlePushMessage and the flags below may start other screens
		// that rely on this fragment's fields being ready.
		setupViews(view);
		handlePushMessage();
		// Deals takes precedence over the home menu. Neither SessionStore flag is reset here.
		if (SessionStore.openDeals)
			((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
					DealsActivity.class), false);
		else if (SessionStore.openHomeMenu) {
			SessionStore.values.put("from", "homeMenu");
			((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
					HomeMenuActivity.class), false);
		}
		return view;
	}

	/**
	 * Follows at most one pending redirect held in SessionStore. A pending scan is cleared before
	 * the KYC check, so it is attempted once whether or not the check passes. A pending product id
	 * matching the first resource id opens fund transfer. One matching the second, with
	 * mytvPending set, opens MyTVActivity with a "from" value chosen by page_name, and other page
	 * names do nothing. pendingPid itself is not cleared here.
	 */
	public final void handlePendingRedirect() {
		if (SessionStore.scanPending) {
			SessionStore.scanPending = false;
			if (((BaseActivity) getActivity()).checkKycStatus(false)) {
				SessionStore.values.put("from", "mpass");
				((BaseActivity) getActivity()).startActivityClearTask(
						new Intent(getActivity(), ScanActivity.class), false);
			}
		} else if (SessionStore.pendingPid != null) {
			if (SessionStore.pendingPid.equalsIgnoreCase(getResources().getString(R.string.quickash_PID))) {
				if (((BaseActivity) getActivity()).checkKycStatus(false)) {
					SessionStore.values.put("from", "FundTransferQuickash");
					((BaseActivity) getActivity()).startActivityClearTask(
							new Intent(getActivity(), FundTransferActivity.class), true);
				}
			}
			else if (SessionStore.pendingPid.equalsIgnoreCase(getResources().getString(R.string.MYTV_PID))) {
				if (((BaseActivity) getActivity()).checkKycStatus(false)) {
					if (SessionStore.mytvPending) {
						SessionStore.mytvPending = false;
						switch (SessionStore.values.get("page_name")) {
							case "payment":
								SessionStore.values.put("from", "mytv");
								((BaseActivity) getActivity()).startActivityClearTask(
										new Intent(getActivity(), MyTVActivity.class), false);
								break;
							case "mytv":
								SessionStore.values.put("from", "mytv_selection_redirect");
								((BaseActivity) getActivity()).startActivityClearTask(
										new Intent(getActivity(), MyTVActivity.class), false);
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Consumes the push message fields left in SessionStore. All three are read and then set to
	 * null, so each message is handled only once. A payment-request action stores its reference
	 * under reqpay_id. A duit_raya action opens EventActivity after checkKycStatus(false). Any
	 * other message with a non-empty id opens the inbox.
	 */
	public final void handlePushMessage() {
		String id = SessionStore.values.get("msgId");
		String action = SessionStore.values.get("Action");
		String referenceID = SessionStore.values.get("ReferenceID");

		SessionStore.values.put("msgId", null);
		SessionStore.values.put("Action", null);
		SessionStore.values.put("ReferenceID", null);

		if (action != null && action.equals("Request_Payment"))
			SessionStore.values.put("reqpay_id", referenceID);
		else if (action != null && action.equals("duit_raya")) {
			if (((BaseActivity) getActivity()).checkKycStatus(false))
				((BaseActivity) getActivity()).startActivityClearTask(new Intent(
						getActivity(), EventActivity.class), false);
		} else if (id != null && !id.isEmpty()) {
			// Put back after the clearing above, so the id is still stored under msgId when the
			// inbox opens.
			SessionStore.values.put("msgId", id);
			openInbox();
		}
	}

	/**
	 * Grid adapter shared by both service lists. Each cell shows an item's title and icon, and a
	 * tap is routed by the item's type.
	 */
	public class WalletServiceAdapter extends RecyclerView.Adapter<WalletServiceAdapter.ServiceViewHolder> {
		public List<ServiceItem> items;

		public class ServiceViewHolder extends RecyclerView.ViewHolder {
			public ConstraintLayout container;
			public TextView nameText;
			public ImageView iconView;

			public ServiceViewHolder(View view) {
				super(view);

				container = view.findViewById(R.id.cl_wallet_service);
				nameText = view.findViewById(R.id.txt_service);
				iconView = view.findViewById(R.id.img_service);
			}
		}

		public WalletServiceAdapter(List<ServiceItem> items) {
			this.items = items;
		}

		@Override
		public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.adapter_wallet_services, parent, false);
			return new ServiceViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ServiceViewHolder holder, int position) {
			final ServiceItem current = items.get(position);

			holder.nameText.setText(current.getTitle());
			holder.iconView.setImageResource(current.getIconRes());

			holder.container.setOnClickListener(view -> onItemClicked(current, view));
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * Maps a service type to its screen. Most types need checkKycStatus(true); type 7 uses
		 * checkKycStatus(false), and types 4, 5, 6 and 8 skip the check. Type 5 launches the
		 * installed package named in resources, or opens its store listing through a market: URI
		 * when that package is absent. Types without a case do nothing.
		 */
		private void onItemClicked(ServiceItem service, View view) {
			switch (service.getType()) {
				case 0:
					if (((BaseActivity) getActivity()).checkKycStatus(true))
						((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
								JalbeZoActivity.class), false);
					break;
				case 1:
					if (((BaseActivity) getActivity()).checkKycStatus(true))
						((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
								MobileTopUpActivity.class), false);
					break;
				case 2:
					if (((BaseActivity) getActivity()).checkKycStatus(true))
						((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
								BillPaymentActivity.class), false);
					break;
				case 3:
					if (((BaseActivity) getActivity()).checkKycStatus(true))
						((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
								DealsActivity.class), false);
					break;
				case 4:
					((BaseActivity) getActivity()).startActivityClearTask(
							new Intent(getActivity(), BuyMalaysiaActivity.class), false);
					break;
				case 5:
					if (((BaseActivity) getActivity()).isAppInstalled(
							getResources().getString(R.string.quickash_package_name)))
						startActivity(getActivity().getApplicationContext().getPackageManager()
								.getLaunchIntentForPackage(getResources()
										.getString(R.string.quickash_package_name)));
					else
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
								getResources().getString(R.string.quickash_package_name))));
					break;
				case 6:
					openQuickRedit();
					break;
				case 7:
					if (((BaseActivity) getActivity()).checkKycStatus(false))
						((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
								EventActivity.class), false);
					break;
				case 8:
					((BaseActivity) getActivity()).startActivityClearTask(
							new Intent(getActivity(), DonationActivity.class), false);
					break;
				case 9:
					if (((BaseActivity) getActivity()).checkKycStatus(true))
						((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
								InsuranceActivity.class), false);
					break;
				case 10:
					if (((BaseActivity) getActivity()).checkKycStatus(true))
						((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
								EntertainmentActivity.class), false);
					break;
				case 11:
					if (((BaseActivity) getActivity()).checkKycStatus(true)) {
						SessionStore.values.put("from", "quickashsave");
						((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
								FundTransferActivity.class), false);
					}
					break;
				case 12:
					if (((BaseActivity) getActivity()).checkKycStatus(true)) {
						SessionStore.values.put("from", "mytv_ladning_redirect");
						((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
								MyTVActivity.class), false);
					}
					break;
			}
		}
	}

	/**
	 * Adapter for the wallet-card page; its list ends with the placeholder that loadHomeInfo
	 * appends.
	 */
	public class MpayCardAdapter extends RecyclerView.Adapter<MpayCardAdapter.MpayCardViewHolder> {
		public List<MpayCardItem> items;

		public class MpayCardViewHolder extends RecyclerView.ViewHolder {
			public ConstraintLayout cardContainer;
			public ConstraintLayout addAccountContainer;
			public ImageView backgroundImage;
			public TextView cardNoText;
			public TextView expiryText;
			public TextView nameText;
			public TextView balanceText;
			public TextView addCardText;

			public MpayCardViewHolder(View view) {
				super(view);

				cardContainer = view.findViewById(R.id.cl_card);
				addAccountContainer = view.findViewById(R.id.cl_add_account);
				backgroundImage = view.findViewById(R.id.img_card_background);
				cardNoText = view.findViewById(R.id.txt_card_no);
				expiryText = view.findViewById(R.id.txt_expiry_date);
				nameText = view.findViewById(R.id.txt_name);
				balanceText = view.findViewById(R.id.txt_balance);
				addCardText = view.findViewById(R.id.txt_add_card);
			}
		}

		public MpayCardAdapter(List<MpayCardItem> items) {
			this.items = items;
		}

		@Override
		public MpayCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.adapter_card, parent, false);
			return new MpayCardViewHolder(view);
		}

		@Override
		public void onBindViewHolder(MpayCardViewHolder holder, int position) {
			final MpayCardItem current = items.get(position);

			// A null account number marks the placeholder. The card is hidden with INVISIBLE,
			// which keeps its space, and the add tile takes the shared listener, which routes to
			// onAddClicked.
			if (current.getAccountNo() != null) {
				holder.cardNoText.setText(current.getMaskedAccountNo());
				holder.expiryText.setText(current.getExpDate());
				holder.nameText.setText(current.getName());
				holder.balanceText.setText(getString(R.string.txt_default_currency)
						.concat(current.getAmount()));

				// Picks the background by account type id; unknown ids fall back to the same
				// design as "7".
				switch (current.getAccountTypeId()) {
					case "7":
						holder.backgroundImage.setImageResource(R.drawable.mastercard_design_mc_rotate);
						break;
					case "11":
						holder.backgroundImage.setImageResource(R.drawable.kash_gold_front_rotate);
						break;
					case "12":
						holder.backgroundImage.setImageResource(R.drawable.kash_gold_johor_rotate);
						break;
					case "6":
						holder.backgroundImage.setImageResource(R.drawable.mpay_virtual_card_rotate);
						break;
					case "16":
						holder.backgroundImage.setImageResource(R.drawable.negaraku_vcn_front);
						break;
					default:
						holder.backgroundImage.setImageResource(R.drawable.mastercard_design_mc_rotate);
						break;
				}

				holder.cardContainer.setOnClickListener(view -> onMpayCardClicked(current, view));
			} else {
				holder.cardContainer.setVisibility(View.INVISIBLE);
				holder.addAccountContainer.setVisibility(View.VISIBLE);
				holder.addAccountContainer.setOnClickListener(clickListener);
				holder.addCardText.setText(R.string.txt_add_new_mpay_card);
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * Each position gets its own view type, so RecyclerView only reuses a holder at the same
		 * position. The visibility switched for the placeholder therefore never carries over to a
		 * real card.
		 */
		@Override
		public int getItemViewType(int position) {
			return position;
		}

		/**
		 * Copies the tapped card's fields into SessionStore, overwriting those from any earlier
		 * tap, then opens the accounts menu.
		 */
		private void onMpayCardClicked(MpayCardItem card, View view) {
			SessionStore.values.put("accountNo", card.getAccountNo());
			SessionStore.values.put("expDate", card.getExpDate());
			SessionStore.values.put("name", card.getName());
			SessionStore.values.put("amount", card.getAmount());
			SessionStore.values.put("cvv_2", card.getCvv2());
			SessionStore.values.put("accountGroupID", card.getAccountGroupId());
			SessionStore.values.put("accountId", card.getAccountId());
			SessionStore.values.put("accountType", card.getAccountType());
			SessionStore.values.put("acc_type_id", card.getAccountTypeId());
			SessionStore.values.put("accountGroupName", card.getAccountGroupName());

			openAccountsMenu();
		}
	}

	/**
	 * Adapter for enrolled bank cards, ending with the add-tile placeholder from loadHomeInfo.
	 */
	public class BankCardAdapter extends RecyclerView.Adapter<BankCardAdapter.BankCardViewHolder> {
		public List<BankCardItem> items;

		public class BankCardViewHolder extends RecyclerView.ViewHolder {
			public ConstraintLayout bankCardContainer;
			public ConstraintLayout addAccountContainer;
			public ImageView backgroundImage;
			public TextView cardNoText;
			public TextView expiryText;
			public TextView nameText;
			public TextView addCardText;
			public ImageView bankLogo;
			public ImageView cardTypeIcon;

			public BankCardViewHolder(View view) {
				super(view);

				bankCardContainer = view.findViewById(R.id.cl_bankcard);
				addAccountContainer = view.findViewById(R.id.cl_add_account);
				backgroundImage = view.findViewById(R.id.img_bankcard_background);
				cardNoText = view.findViewById(R.id.txt_bankcard_no);
				expiryText = view.findViewById(R.id.txt_bankexpiry_date);
				nameText = view.findViewById(R.id.txt_bankname);
				addCardText = view.findViewById(R.id.txt_add_card);
				bankLogo = view.findViewById(R.id.img_bank_logo);
				cardTypeIcon = view.findViewById(R.id.bankcard_type);
			}
		}

		public BankCardAdapter(List<BankCardItem> items) {
			this.items = items;
		}

		@Override
		public BankCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.adapter_bankcard, parent, false);
			return new BankCardViewHolder(view);
		}

		@Override
		public void onBindViewHolder(BankCardViewHolder holder, int position) {
			final BankCardItem current = items.get(position);

			if (current.getAccountNo() != null) {
				// With a front-card path, three images load through Glide. Each URL is api_domain,
				// plus a path resource, plus the item's relative path, and each image is rotated
				// 90 degrees and sized 300x192, 150x150 or 100x100. For the background, error and
				// fallback use the mastercard-named drawable for type "7" and the visa-named one
				// for every other type.
				if (!current.getBackgroundFrontcardUrl().equals("")) {
					com.bumptech.glide.Glide.with(getActivity())
							.load(getResources().getString(R.string.api_domain)
									.concat(getResources().getString(R.string.url_path_card_logo) +
											current.getBackgroundFrontcardUrl()))
							.apply((RequestOptions.bitmapTransform(new RotateTransformation(
									requireContext(), 90.0F)).override(300, 192))
									.dontAnimate()
									.error(current.getAccountTypeId().equals("7") ?
											R.drawable.mastercard_300x192_rotate :
											(current.getAccountTypeId().equals("8") ?
													R.drawable.visa_300x192_rotate :
													R.drawable.visa_300x192_rotate))
									.fallback(current.getAccountTypeId().equals("7") ?
											R.drawable.mastercard_300x192_rotate :
											(current.getAccountTypeId().equals("8") ?
													R.drawable.visa_300x192_rotate :
													R.drawable.visa_300x192_rotate)))
							.into(holder.backgroundImage);
					com.bumptech.glide.Glide.with(getActivity())
							.load(getResources().getString(R.string.api_domain)
									.concat(getResources().getString(R.string.url_path_bank_logo) +
											current.getBankLogoUrl()))
							.apply((RequestOptions.bitmapTransform(new RotateTransformation(
									requireContext(), 90.0F)).override(150, 150))
									.dontAnimate())
							.into(holder.bankLogo);

					com.bumptech.glide.Glide.with(getActivity())
							.load(getResources().getString(R.string.api_domain)
									.concat(getResources().getString(R.string.url_path_visamc_logo) +
											current.getVisamcLogoUrl()))
							.apply((RequestOptions.bitmapTransform(new RotateTransformation(
									requireContext(), 90.0F)).override(100, 100))
									.dontAnimate())
							.into(holder.cardTypeIcon);
					// Card type "1" keeps the layout's text colour; any other type turns the
					// number and expiry white.
					if (!current.getCardTypeId().equals("1")) {
						holder.cardNoText.setTextColor(getResources().getColor(R.color.colorWhite));
						holder.expiryText.setTextColor(getResources()
								.getColor(R.color.colorWhite));
					}
				} else {
					// Without a front-card path, only types "7" and "8" get a local background,
					// and the text is semi-grey.
					switch (current.getAccountTypeId()) {
						case "7":
							holder.backgroundImage.setImageResource(R.drawable.mastercard_300x192_rotate);
							break;
						case "8":
							holder.backgroundImage.setImageResource(R.drawable.visa_300x192_rotate);
							break;
					}
					holder.cardNoText.setTextColor(getResources().getColor(R.color.colorSemiGray));
					holder.expiryText.setTextColor(getResources()
							.getColor(R.color.colorSemiGray));
				}

				// Shows the account number as sent, whereas the other card adapters show the
				// masked one.
				holder.cardNoText.setText(current.getAccountNo());
				holder.expiryText.setText(current.getExpDate());
				holder.nameText.setText(current.getName());
				holder.nameText.setTextColor(getResources().getColor(R.color.colorSemiGray));

				holder.bankCardContainer.setOnClickListener(view -> onBankCardClicked(current, view));
			} else {
				holder.bankCardContainer.setVisibility(View.INVISIBLE);
				holder.addAccountContainer.setVisibility(View.VISIBLE);
				holder.addAccountContainer.setOnClickListener(clickListener);
				holder.addCardText.setText(R.string.txt_add_new_credit_card);
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * A per-position view type, as in MpayCardAdapter, keeps placeholder visibility from
		 * reaching real cards.
		 */
		@Override
		public int getItemViewType(int position) {
			return position;
		}

		/**
		 * Bank cards carry no balance or CVV, so amount and cvv_2 are written as empty strings,
		 * replacing values an earlier tap may have left. The bank-specific keys are then added
		 * before the menu opens.
		 */
		private void onBankCardClicked(BankCardItem card, View view) {
			SessionStore.values.put("accountId", card.getAccountId());
			SessionStore.values.put("accountNo", card.getAccountNo());
			SessionStore.values.put("expDate", card.getExpDate());
			SessionStore.values.put("name", card.getName());
			SessionStore.values.put("amount", "");
			SessionStore.values.put("cvv_2", "");
			SessionStore.values.put("acc_type_id", card.getAccountTypeId());
			SessionStore.values.put("accountGroupID", card.getAccountGroupId());
			SessionStore.values.put("bank_id", card.getBankId());
			SessionStore.values.put("bank_name", card.getBankName());
			SessionStore.values.put("card_type_id", card.getCardTypeId());
			SessionStore.values.put("remark", card.getRemark());
			SessionStore.values.put("background_frontcard_url", card.getBackgroundFrontcardUrl());
			SessionStore.values.put("bank_logo_url", card.getBankLogoUrl());
			SessionStore.values.put("visamc_logo_url", card.getVisamcLogoUrl());
			SessionStore.values.put("bank_card_type", card.getBankCardType());

			openAccountsMenu();
		}
	}

	/**
	 * Adapter for the loan page; loadHomeInfo puts exactly one item in its list.
	 */
	public class LoanAdapter extends RecyclerView.Adapter<LoanAdapter.LoanViewHolder> {
		public List<LoanItem> items;

		public class LoanViewHolder extends RecyclerView.ViewHolder {
			public ConstraintLayout cardContainer;
			public ConstraintLayout addAccountContainer;
			public TextView outstandingBalance;
			public TextView accountNo;
			public TextView interestRate;
			public TextView monthlyPayment;

			public LoanViewHolder(View view) {
				super(view);

				cardContainer = view.findViewById(R.id.cl_bankcard);
				addAccountContainer = view.findViewById(R.id.cl_add_account);

				ImageView backgroundImage = view.findViewById(R.id.img_bankcard_background);
				outstandingBalance = view.findViewById(R.id.txt_outstanding_balance);
				accountNo = view.findViewById(R.id.txt_acc_no);
				interestRate = view.findViewById(R.id.txt_interest_rate);
				monthlyPayment = view.findViewById(R.id.txt_monthly_payment);
				TextView addCardText = view.findViewById(R.id.txt_add_card);
				ImageView bankLogo = view.findViewById(R.id.img_bank_logo);
				ImageView cardTypeIcon = view.findViewById(R.id.bankcard_type);
			}
		}

		public LoanAdapter(List<LoanItem> items) {
			this.items = items;
		}

		@Override
		public LoanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.adapter_quickredit, parent, false);
			return new LoanViewHolder(view);
		}

		@Override
		public void onBindViewHolder(LoanViewHolder holder, int position) {
			final LoanItem current = items.get(position);

			// A null loan account id marks the placeholder added by loadHomeInfo.
			if (current.getQkrdAccId() != null) {
				// Example: a balance of "120.5" shows as the currency string, a space, then
				// "120.5". The monthly payment is joined without a space.
				holder.outstandingBalance.setText(getString(R.string.txt_default_currency)
						.concat(" ").concat(current.getOutstandingBalance()));
				holder.accountNo.setText(current.getMaskedAccountNo());
				holder.interestRate.setText(current.getInterestRate().concat("%"));
				holder.monthlyPayment.setText(getString(R.string.txt_default_currency).concat(current.getDueAmount()));

				holder.cardContainer.setOnClickListener(view -> onLoanClicked(current, view));
			} else {
				holder.cardContainer.setVisibility(View.INVISIBLE);
				holder.addAccountContainer.setVisibility(View.VISIBLE);
				holder.addAccountContainer.setOnClickListener(clickListener);
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * A per-position view type, as in the other card adapters, stops placeholder visibility
		 * from carrying over.
		 */
		@Override
		public int getItemViewType(int position) {
			return position;
		}

		private void onLoanClicked(LoanItem item, View view) {
			SessionStore.values.put("qkrd_acc_id", item.getQkrdAccId());
			SessionStore.values.put("accountNo", item.getAccountNo());
			SessionStore.values.put("loan_outstanding_balance", item.getOutstandingBalance());
			SessionStore.values.put("installment_interest_rate", item.getInterestRate());
			SessionStore.values.put("monthly_payment", item.getDueAmount());
			SessionStore.values.put("repayment_schedule_url", item.getRepaymentScheduleUrl());

			// Replaces any group id left by an earlier tap with a fixed marker before the menu
			// opens.
			SessionStore.values.put("accountGroupID", "quickredit");
			openAccountsMenu();
		}

	}

	/**
	 * Plain holder; the no-argument constructor leaves every field null and serves as the
	 * placeholder.
	 */
	public class LoanItem {
		public String qkrdAccId;
		public String accountNo;
		public String maskedAccountNo;
		public String outstandingBalance;
		public String interestRate;
		public String dueAmount;
		public String repaymentScheduleUrl;

		public LoanItem() {
		}

		public LoanItem(String qkrdAccId, String accountNo, String maskedAccountNo,
				 String outstandingBalance, String interestRate, String dueAmount,
				 String repaymentScheduleUrl) {
			this.qkrdAccId = qkrdAccId;
			this.accountNo = accountNo;
			this.maskedAccountNo = maskedAccountNo;
			this.outstandingBalance = outstandingBalance;
			this.interestRate = interestRate;
			this.dueAmount = dueAmount;
			this.repaymentScheduleUrl = repaymentScheduleUrl;
		}

		public String getOutstandingBalance() {
			return outstandingBalance;
		}

		public String getQkrdAccId() {
			return qkrdAccId;
		}

		public String getAccountNo() {
			return accountNo;
		}

		public String getInterestRate() {
			return interestRate;
		}

		public String getMaskedAccountNo() {
			return maskedAccountNo;
		}

		public String getDueAmount() {
			return dueAmount;
		}

		public String getRepaymentScheduleUrl() {
			return repaymentScheduleUrl;
		}
	}

	/**
	 * Gift card adapter using the same placeholder pattern, keyed on a null brand.
	 */
	public class GiftCardAdapter extends RecyclerView.Adapter<GiftCardAdapter.GiftCardViewHolder> {

		public List<GiftCardItem> items;

		public class GiftCardViewHolder extends RecyclerView.ViewHolder {
			public ConstraintLayout giftCardContainer;
			public ConstraintLayout addAccountContainer;
			public ImageView giftImage;
			public TextView brandText;
			public TextView amountText;

			public GiftCardViewHolder(View view) {
				super(view);

				giftCardContainer = view.findViewById(R.id.cl_gift_card);
				addAccountContainer = view.findViewById(R.id.cl_add_account);
				giftImage = view.findViewById(R.id.img_gift_image);
				brandText = view.findViewById(R.id.txt_gift_brand);
				amountText = view.findViewById(R.id.txt_amount);
			}
		}

		public GiftCardAdapter(List<GiftCardItem> items) {
			this.items = items;
		}

		@Override
		public GiftCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new GiftCardViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.adapter_gift_card, parent, false));
		}

		@Override
		public void onBindViewHolder(GiftCardViewHolder holder, int position) {
			final GiftCardItem current = items.get(position);

			if (current.getBrand() != null) {
				// Clears any image left in a reused holder; no gift image is loaded here.
				holder.giftImage.setImageDrawable(null);
				holder.brandText.setText(current.getBrand());
				holder.amountText.setText(current.getAmount());
			} else {
				holder.giftCardContainer.setVisibility(View.INVISIBLE);
				holder.addAccountContainer.setVisibility(View.VISIBLE);
				holder.addAccountContainer.setOnClickListener(clickListener);
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	/**
	 * Fields are set only by direct assignment, so a new instance has a null brand, which the
	 * adapter treats as the add tile.
	 */
	public class GiftCardItem {
		public String brand;
		public String amount;

		public String getAmount() {
			return amount;
		}

		public String getBrand() {
			return brand;
		}
	}

	/**
	 * Adapter for the wallet-account page shown first.
	 */
	public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {
		public List<AccountItem> items;

		public class AccountViewHolder extends RecyclerView.ViewHolder {
			public ConstraintLayout accountContainer;
			public ConstraintLayout addAccountContainer;
			public ImageView backgroundImage;
			public TextView accountNoText;
			public TextView balanceText;
			public TextView expiryText;
			public TextView nameText;

			public AccountViewHolder(View view) {
				super(view);

				accountContainer = view.findViewById(R.id.cl_account);
				addAccountContainer = view.findViewById(R.id.cl_add_account);
				backgroundImage = view.findViewById(R.id.img_card_background);
				accountNoText = view.findViewById(R.id.txt_acc_no);
				balanceText = view.findViewById(R.id.txt_balance);
				expiryText = view.findViewById(R.id.txt_expiry_date);
				nameText = view.findViewById(R.id.txt_name);
			}
		}

		public AccountAdapter(List<AccountItem> items) {
			this.items = items;
		}

		@Override
		public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_account, parent, false);
			return new AccountViewHolder(v);
		}

		@Override
		public void onBindViewHolder(AccountViewHolder holder, int position) {
			final AccountItem current = items.get(position);

			if (current.getAccountNo() != null) {
				holder.accountNoText.setText(current.getMaskedAccountNo());
				holder.balanceText.setText(getString(R.string.txt_default_currency).concat(current.getAmount()));
				holder.expiryText.setText(current.getExpDate());
				holder.nameText.setText(current.getName());
				// Types "13" and "19" get their own backgrounds, and "19" also switches all four
				// texts to black. Every other type uses the default design.
				switch (current.getAccountTypeId()) {
					case "13":
						holder.backgroundImage.setImageResource(R.drawable.kash_balance_rotate);
						break;
					case "19":
						holder.backgroundImage.setImageResource(R.drawable.drawer_balance_rotate);
						holder.accountNoText.setTextColor(getResources().getColor(R.color.colorBlack));
						holder.expiryText.setTextColor(getResources().getColor(R.color.colorBlack));
						holder.nameText.setTextColor(getResources().getColor(R.color.colorBlack));
						holder.balanceText.setTextColor(getResources().getColor(R.color.colorBlack));
						break;
					default:
						holder.backgroundImage.setImageResource(R.drawable.balance_card_2_rotate);
						break;
				}

				holder.accountContainer.setOnClickListener(view -> onAccountClicked(current, view));
			} else {
				holder.accountContainer.setVisibility(View.INVISIBLE);
				holder.addAccountContainer.setVisibility(View.VISIBLE);
				holder.addAccountContainer.setOnClickListener(clickListener);
			}
		}

		/**
		 * Same copy-then-open pattern as the wallet-card adapter, using the same SessionStore
		 * keys.
		 */
		private void onAccountClicked(AccountItem account, View view) {
			SessionStore.values.put("accountNo", account.getAccountNo());
			SessionStore.values.put("expDate", account.getExpDate());
			SessionStore.values.put("name", account.getName());
			SessionStore.values.put("amount", account.getAmount());
			SessionStore.values.put("cvv_2", account.getCvv2());
			SessionStore.values.put("accountGroupID", account.getAccountGroupId());
			SessionStore.values.put("accountId", account.getAccountId());
			SessionStore.values.put("accountType", account.getAccountType());
			SessionStore.values.put("acc_type_id", account.getAccountTypeId());
			SessionStore.values.put("accountGroupName", account.getAccountGroupName());

			openAccountsMenu();
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * A per-position view type, as in the card adapters, keeps placeholder visibility from
		 * carrying over.
		 */
		@Override
		public int getItemViewType(int position) {
			return position;
		}
	}

	/**
	 * Runs from an add tile or the toolbar add action. Page 0 has no case, and selectPage hides
	 * the menu there.
	 */
	public final void onAddClicked() {
		switch (currentPage) {
			case 1:
				if (((BaseActivity) getActivity()).checkKycStatus(true)) {
					SessionStore.values.put("from", "EnrolMPayMasterCard");
					((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
							EnrolCardActivity.class), false);
				}
				break;
			case 2:
				if (((BaseActivity) getActivity()).checkKycStatus(true)) {
					SessionStore.values.put("from", "EnrolOtherCard");
					((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
							EnrolCardActivity.class), false);
				}
				break;
			case 3:
				openQuickRedit();
				break;
		}
	}

	public final void openInbox() {
		((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
				InboxActivity.class), false);
	}

	/**
	 * Returns true only when the services are available. For any other code it shows the library's
	 * resolution dialog if the error is user-resolvable, and returns false either way.
	 */
	public final boolean checkPlayServices() {
		com.google.android.gms.common.GoogleApiAvailability apiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(getActivity());
		// a result of 0 means the services are available
		if (resultCode != 0) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(getActivity(), resultCode, 9000).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Sends the current Firebase token under gcm_token. Both callbacks are empty, so the result is
	 * neither shown nor retried.
	 */
	public final void registerGcmToken() {
		HashMap<String, String> parameters = new HashMap<>();

		parameters.put("gcm_token", FirebaseInstanceId.getInstance().getToken());

		new ApiRequests(new StatusCallback() {

			@Override
			public void onStatusUpdate(String tag, int progress, String message) {
			}

			@Override
			public void onMessage(String response, String tag) {
			}
		}, parameters, getResources().getString(R.string.api_set_gcm_token), "Set GCM Token",
				com.android.volley.Request.Priority.IMMEDIATE);
	}

	/**
	 * Reads unread_inbox_count stored by loadHomeInfo. "0" or empty clears the launcher badge and
	 * passes null as the count to the host's profile image. Anything else must be integer text;
	 * for example, "3" puts 3 on the badge.
	 */
	public final void updateInboxBadge() {
		if (SessionStore.values.get("unread_inbox_count").equals("0") || SessionStore.values.get("unread_inbox_count").isEmpty()) {
			((HomeActivityOld) getActivity()).loadProfileImage(SessionStore.values.get("avatar"), null);
			me.leolin.shortcutbadger.ShortcutBadger.removeCount(getActivity().getApplicationContext());
		} else {
			((HomeActivityOld) getActivity()).loadProfileImage(SessionStore.values.get("avatar"),
					SessionStore.values.get("unread_inbox_count"));
			me.leolin.shortcutbadger.ShortcutBadger.applyCount(getActivity().getApplicationContext(),
					Integer.parseInt(SessionStore.values.get("unread_inbox_count")));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The framework calls this only while setHasOptionsMenu(true) is in effect, which
		// selectPage sets on pages 1 to 3.
		inflater.inflate(R.menu.menu_home, menu);
	}

	/**
	 * An index of 0 refreshes the current page without moving. An index of ±1 steps and wraps
	 * within 0..3, e.g. back from 0 lands on 3 and forward from 3 lands on 0.
	 */
	public final void selectPage(int index) {
		// A step moves the pager, which also fires onPageSelected. That callback passes 0, so no
		// further move happens.
		if (index != 0) {
			currentPage += index;
			if (currentPage == -1)
				currentPage = 3;
			else if (currentPage == 4)
				currentPage = 0;
			viewPager.setCurrentItem(currentPage);
		}

		// Each page sets the toolbar title, heading and list adapter together. Page 0 hides the
		// options menu, while pages 1 to 3 show it and hide the float button and tooltip.
		switch (currentPage) {
			case 0:
				((HomeActivityOld) getActivity()).setToolbarTitle2(
						getString(R.string.title_mpay_wallet));
				titleText.setText(getText(R.string.txt_mpay_account));
				recyclerView.setAdapter(accountAdapter);

				if (floatFlag) {
					// A new tooltip is created only when none exists or the old one is off screen,
					// so a tooltip already showing is reused.
					if (toolTipView == null || !toolTipView.isShown())
						toolTipView = toolTipLayout.showToolTipForView(toolTipBuilder, hiddenView);
					toolTipView.setVisibility(View.VISIBLE);
					((HomeActivityOld) getActivity()).showFloatButton();
				}
				setHasOptionsMenu(false);
				break;
			case 1:
				((HomeActivityOld) getActivity()).setToolbarTitle2(
						getString(R.string.title_mpay_card));
				titleText.setText(getText(R.string.txt_mpay_card));
				recyclerView.setAdapter(mpayCardAdapter);
				((HomeActivityOld) getActivity()).hideFloatButton();
				if (toolTipView != null)
					toolTipView.setVisibility(View.GONE);
				setHasOptionsMenu(true);
				break;
			case 2:
				((HomeActivityOld) getActivity()).setToolbarTitle2(
						getString(R.string.title_bank_card));
				titleText.setText(getText(R.string.txt_bank_card));
				recyclerView.setAdapter(bankCardAdapter);
				((HomeActivityOld) getActivity()).hideFloatButton();
				if (toolTipView != null)
					toolTipView.setVisibility(View.GONE);
				setHasOptionsMenu(true);
				break;
			case 3:
				((HomeActivityOld) getActivity()).setToolbarTitle2(
						getString(R.string.title_quickredit_account));
				titleText.setText(getText(R.string.title_quickredit_account));
				recyclerView.setAdapter(loanAdapter);
				((HomeActivityOld) getActivity()).hideFloatButton();
				if (toolTipView != null)
					toolTipView.setVisibility(View.GONE);
				setHasOptionsMenu(true);
				break;
			default:
				// A page outside 0..3 returns before the menu is invalidated.
				return;
		}
		// Makes the toolbar rebuild its menu after the setHasOptionsMenu change above.
		getActivity().invalidateOptionsMenu();
	}

	public void togglePullSheet() {
		// Moves the sheet to state 3 unless it is already there, in which case it moves to state
		// 4. The sheet callback restyles the button.
		topSheetBehavior.setState(topSheetBehavior.getState() != 3 ? 3 : 4);
	}

	/**
	 * Posts an empty parameter map to the opt-in endpoint. When the tagged reply arrives, the raw
	 * response text becomes the dialog message, and OK has no further action.
	 */
	public final void updateOptIn() {
		HashMap<String, String> parameters = new HashMap<>();

		new ApiRequests(new StatusCallback() {
			@Override
			public void onStatusUpdate(String tag, int progress, String message) {
			}

			@Override
			public void onMessage(String response, String tag) {
				if (tag.equalsIgnoreCase("update_opt-in_status"))
					showConfirmDialog("Update Successful!", response, true,
							getResources().getString(R.string.defaultDialogButton_OK), false, "",
							false, false, "", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			}
		}, parameters, getResources().getString(R.string.api_update_opt_in_status),
				"update_opt-in_status", com.android.volley.Request.Priority.IMMEDIATE);
	}

	/**
	 * Builds one page per balanceItems entry, each showing a value and a label, with both arrows
	 * wired to the shared listener. The view field tracks the page most recently created or made
	 * primary.
	 */
	public class HomePagerAdapter extends androidx.viewpager.widget.PagerAdapter {
		public View view;
		public Context context;
		public LayoutInflater inflater;

		public HomePagerAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return balanceItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			view = inflater.inflate(R.layout.adapter_home, container, false);
			TextView valueText = view.findViewById(R.id.txt_value);
			TextView typeText = view.findViewById(R.id.txt_type);

			valueText.setText(balanceItems.get(position).getValue());
			typeText.setText(balanceItems.get(position).getType());

			view.findViewById(R.id.imgbtn_back).setOnClickListener(clickListener);
			view.findViewById(R.id.imgbtn_forward).setOnClickListener(clickListener);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Requires the root of adapter_home to be a ConstraintLayout, or this cast throws.
			container.removeView(((ConstraintLayout) object));
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			view = (View) object;
		}

		@Override
		public int getItemPosition(Object object) {
			// -2 (no fixed position) so every page is rebuilt on a data change
			return -2;
		}
	}

	public class BannerItem {
		public String url;
		public String action;

		public BannerItem(String url, String action) {
			this.url = url;
			this.action = action;
		}

		public String getAction() {
			return action;
		}

		public String getUrl() {
			return url;
		}
	}

	/**
	 * Builds one banner page per bannerItems entry, loading the URL from the response through
	 * Glide with centre fitting.
	 */
	public class BannerPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

		public Context context;
		public LayoutInflater inflater;

		public BannerPagerAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return bannerItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = inflater.inflate(R.layout.adapter_banner, container, false);

			ImageView imageView = view.findViewById(R.id.imageview_banner);

			com.bumptech.glide.Glide.with(HomeFragment3.this.getActivity())
					.load(bannerItems.get(position).getUrl())
					.apply(new RequestOptions().fitCenter())
					.into(imageView);
			// The position is captured when the page is built, so a tap reads bannerItems at that
			// index.
			imageView.setOnClickListener(v -> onBannerClicked(position, v));
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Requires the root of adapter_banner to be a LinearLayout, or this cast throws.
			container.removeView(((LinearLayout) object));
		}

		/**
		 * Only the "deals" and "mytv" actions open anything, each after checkKycStatus(true);
		 * other actions are ignored.
		 */
		private void onBannerClicked(int position, View v) {
			if (bannerItems.get(position).getAction().equals("deals")) {
				if (((BaseActivity) HomeFragment3.this.getActivity()).checkKycStatus(true))
					((BaseActivity) HomeFragment3.this.getActivity()).startActivityClearTask(new Intent(HomeFragment3.this.getActivity(),
							DealsActivity.class), false);
			} else if (bannerItems.get(position).getAction().equals("mytv")) {
				if (((BaseActivity) HomeFragment3.this.getActivity()).checkKycStatus(true)) {
					SessionStore.values.put("from", "mytv_ladning_redirect");
					((BaseActivity) HomeFragment3.this.getActivity()).startActivityClearTask(new Intent(HomeFragment3.this.getActivity(),
							MyTVActivity.class), false);

				}
			}
		}
	}

	/**
	 * Value and label pair for one balance page.
	 */
	public class BalanceItem {
		public String value;
		public String type;

		public BalanceItem(String value, String type) {
			this.value = value;
			this.type = type;
		}

		public String getType() {
			return type;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * The type is the key that WalletServiceAdapter.onItemClicked switches on; the title and icon
	 * are for display only.
	 */
	public class ServiceItem {
		public int type;
		public String title;
		public int iconRes;

		public ServiceItem(String title, int iconRes, int type) {
			this.type = type;
			this.title = title;
			this.iconRes = iconRes;
		}

		public int getIconRes() {
			return iconRes;
		}

		public int getType() {
			return type;
		}

		public String getTitle() {
			return title;
		}
	}

	/**
	 * One wallet account from mpay_balance_list. A null account number would make AccountAdapter
	 * draw the add tile.
	 */
	public class AccountItem {
		public String accountNo;
		public String amount;
		public String expDate;
		public String name;
		public String maskedAccountNo;
		public String cvv2;
		public String accountGroupId;
		public String accountId;
		public String accountType;
		public String accountTypeId;
		public String accountGroupName;

		public AccountItem(String accountNo, String amount, String expDate, String name,
					String masked_account_no, String cvv_2, String accountGroupID, String accountId,
					String accountType, String accountTypeId, String accountGroupName) {
			this.accountNo = accountNo;
			this.amount = amount;
			this.expDate = expDate;
			this.name = name;
			this.maskedAccountNo = masked_account_no;
			this.cvv2 = cvv_2;
			this.accountGroupId = accountGroupID;
			this.accountId = accountId;
			this.accountType = accountType;
			this.accountTypeId = accountTypeId;
			this.accountGroupName = accountGroupName;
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

		public String getAccountTypeId() {
			return accountTypeId;
		}

		public String getAmount() {
			return amount;
		}

		public String getAccountNo() {
			return accountNo;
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
	 * The no-argument constructor leaves every field null; that instance is the placeholder
	 * loadHomeInfo appends.
	 */
	public class MpayCardItem {
		public String accountNo;
		public String expDate;
		public String name;
		public String amount;
		public String maskedAccountNo;
		public String cvv2;
		public String accountGroupId;
		public String accountId;
		public String accountType;
		public String accountTypeId;
		public String accountGroupName;

		public MpayCardItem() {
		}

		public MpayCardItem(String accountNo, String expDate, String name, String amount,
					 String maskedAccountNo, String cvv2, String accountGroupId, String accountId,
					 String accountType, String accountTypeId, String accountGroupName) {
			this.accountNo = accountNo;
			this.expDate = expDate;
			this.name = name;
			this.amount = amount;
			this.maskedAccountNo = maskedAccountNo;
			this.cvv2 = cvv2;
			this.accountGroupId = accountGroupId;
			this.accountId = accountId;
			this.accountType = accountType;
			this.accountTypeId = accountTypeId;
			this.accountGroupName = accountGroupName;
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

		public String getAccountTypeId() {
			return accountTypeId;
		}

		public String getAmount() {
			return amount;
		}

		public String getAccountNo() {
			return accountNo;
		}

		public String getName() {
			return name;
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
	}

	/**
	 * The no-argument constructor leaves every field null; that instance is the add-tile
	 * placeholder for enrolled cards.
	 */
	public class BankCardItem {
		public String accountTypeId;
		public String accountNo;
		public String expDate;
		public String name;
		public String accountGroupId;
		public String accountId;
		public String backgroundFrontcardUrl;
		public String bankLogoUrl;
		public String visamcLogoUrl;
		public String bankId;
		public String bankName;
		public String cardTypeId;
		public String bankCardType;
		public String remark;

		public BankCardItem() {
		}

		public BankCardItem(String accountTypeId, String accountNo, String expDate, String name,
					 String accountGroupId, String accountId, String backgroundFrontcardUrl,
					 String bankLogoUrl, String visamcLogoUrl, String bankId, String bankName,
					 String cardTypeId, String bankCardType, String remark) {
			this.accountTypeId = accountTypeId;
			this.accountNo = accountNo;
			this.expDate = expDate;
			this.name = name;
			this.accountGroupId = accountGroupId;
			this.accountId = accountId;
			this.backgroundFrontcardUrl = backgroundFrontcardUrl;
			this.bankLogoUrl = bankLogoUrl;
			this.visamcLogoUrl = visamcLogoUrl;
			this.bankId = bankId;
			this.bankName = bankName;
			this.cardTypeId = cardTypeId;
			this.bankCardType = bankCardType;
			this.remark = remark;
		}

		public String getAccountId() {
			return accountId;
		}

		public String getAccountTypeId() {
			return accountTypeId;
		}

		public String getAccountGroupId() {
			return accountGroupId;
		}

		public String getBackgroundFrontcardUrl() {
			return backgroundFrontcardUrl;
		}

		public String getBankCardType() {
			return bankCardType;
		}

		public String getBankId() {
			return bankId;
		}

		public String getBankLogoUrl() {
			return bankLogoUrl;
		}

		public String getBankName() {
			return bankName;
		}

		public String getVisamcLogoUrl() {
			return visamcLogoUrl;
		}

		public String getAccountNo() {
			return accountNo;
		}

		public String getCardTypeId() {
			return cardTypeId;
		}

		public String getName() {
			return name;
		}

		public String getExpDate() {
			return expDate;
		}

		public String getRemark() {
			return remark;
		}
	}

}
