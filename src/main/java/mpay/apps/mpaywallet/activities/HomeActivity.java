package mpay.apps.mpaywallet.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import androidx.browser.customtabs.CustomTabsIntent;

import app.ui.FragmentListAdapter;
import app.auth.TransferCallback;
import app.home.HomeFragment;
import app.home.HomeFragment2;
import app.home.HomeFragment4;
import app.home.InvestmentOverviewFragment;
import app.util.Prefs;
import app.session.SessionStore;
import app.biometric.BitmapUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.ui.NoSwipePager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements TransferCallback {

    public BottomNavigationView bottomNav;
    public CardView cardView;
    public ImageView ivProfile;
    public ConstraintLayout greetingLayout;
    public TextView tvBalance, toolbarTitle, tvBalanceDetails, tvGreetingTitle;
    public Toolbar toolbar;
    public ActionBar actionBar;
    public NoSwipePager viewPager;
    public FragmentListAdapter pagerAdapter;
    //Fragments
    public HomeFragment2 walletFragment;
    public HomeFragment4 accountFragment;
    public HomeFragment cardsFragment;
    public InvestmentOverviewFragment investFragment;

    public ConstraintLayout donationLayout;
    public ImageView donationImage;

    public ConstraintLayout advertisementLayout;
    public androidx.viewpager.widget.PagerAdapter advertisementAdapter;
    public List<Promotion> promotions = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_activity);

        bottomNav = findViewById(R.id.bottom_nav);
        cardView = findViewById(R.id.cardView);
        ivProfile = findViewById(R.id.iv_profile);
        greetingLayout = findViewById(R.id.greeting_layout);
        viewPager = findViewById(R.id.viewPager);
        tvBalance = findViewById(R.id.tv_balance);

        tvBalance.setText(getResources().getString(R.string.txt_total_balance));
        // With a limit of 3 on each side, all four tab fragments can stay attached while the user
        // switches tabs, so their views are not torn down and rebuilt.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPagingEnabled(false);

        // The four fragments are created here but are not added to the adapter yet; navListener
        // adds each one when its tab is selected.
        pagerAdapter = new FragmentListAdapter(getSupportFragmentManager());
        walletFragment = new HomeFragment2();
        accountFragment = new HomeFragment4();
        cardsFragment = new HomeFragment();
        investFragment = new InvestmentOverviewFragment();

        // The redirect branches do not return, so the rest of onCreate still registers listeners
        // and binds views on this screen.
        if (SessionStore.session == null) {
            Intent intent = new Intent(HomeActivity.this, LandingActivity.class);
            startActivityClearTask(intent, true);
        } else {
            if (!SessionStore.needsVerification) {
                viewPager.setAdapter(pagerAdapter);
            } else {
                Intent intent = new Intent(this, AccountVerificationActivity.class);
                startActivityClearTask(intent, true);
            }
        }

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Fragments are matched by identity against the fields, so the title depends on
                // which fragment instance sits at the selected position, not on the position
                // number.
                if (pagerAdapter.getItem(position).equals(walletFragment)) {
                    actionBar.show();
                } else if (pagerAdapter.getItem(position).equals(cardsFragment)) {
                    actionBar.show();
                    toolbarTitle.setText(getResources().getString(R.string.title_mastercard_balance));
                } else if (pagerAdapter.getItem(position).equals(investFragment)) {
                    actionBar.show();
                    toolbarTitle.setText("Investment Overview");
                } else {
                    actionBar.hide();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // initToolbar assigns actionBar and toolbarTitle, which onPageSelected and navListener
        // both use.
        initToolbar();
        setupBottomNav();

        initViews();

        initBaseActivity();
        readIntentExtras();
    }

    @Override
    public void onResume() {
        super.onResume();
        //  check if data in this store is changed after a related event happens
        if (SessionStore.homeDataChanged) {
            SessionStore.homeDataChanged = false;
            pagerAdapter.notifyDataSetChanged();
        }

        SessionStore.inBackground = false;
        // Returning from the external screens opened by the borrow or invest tab lands here and
        // moves the selection back to Wallet.
        resetSelectedTab();
    }

    private void onButtonClick(View v) {

        // One listener serves four buttons and dispatches on the view id; an id with no case is
        // ignored.
        switch (v.getId()) {
            case R.id.btn_share: {
                shareDonation();
                break;
            }
            case R.id.imgbtn_close: {
                hideDonation();
                break;
            }
            case R.id.imgbtn_float: {
                // The "from" entry is left in SessionStore.data for the transfer screen to read
                // after it starts.
                SessionStore.data.put("from","float");
                Intent intent = new Intent(HomeActivity.this, FundTransferActivity.class);
                startActivityClearTask(intent, false);
                break;
            }
            case R.id.imgbtn_close_advertisement: {
                enableNavigation();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes whichever overlay is visible first, the donation card before the promotions
        // overlay, and only with neither showing does it clear the session.
        if (donationLayout != null && donationLayout.isShown()) {
            hideDonation();
        } else if (advertisementLayout != null && advertisementLayout.isShown()) {
            enableNavigation();
        } else {
            // These resets run before the default back handling, so a later launch of this
            // activity finds no session and goes to LandingActivity.
            SessionStore.accountInfo = null;
            SessionStore.loggedIn = false;
            SessionStore.session = null;
            SessionStore.sessionChecked = false;
            SessionStore.needsVerification = false;
            super.onBackPressed();
        }
    }

    //  reset tab to Wallet Tab if its set to disabled tabs
    public void resetSelectedTab() {
        int selected = bottomNav.getSelectedItemId();
        // Both tabs hand off to another app or browser page instead of showing content here, so
        // leaving one selected would point at no matching page.
        if (selected == R.id.borrow_fragment || selected == R.id.invest_fragment) {
            bottomNav.setSelectedItemId(R.id.wallet_fragment);
        }
    }

    public FragmentListAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    /**
     * Delegates to the wallet fragment, which owns the fetch; it is safe to call only after
     * onCreate has created walletFragment.
     */
    public void refreshWallet() {
        walletFragment.fetchHomeInfo();
    }

    /**
     * Finishing and restarting with the same intent rebuilds the screen, and the zero transitions
     * on both calls suppress the exit and enter animations.
     */
    public void recreateActivity() {
        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    public void setToolbarTitle2(String title) {
        toolbarTitle.setText(title);
    }

    public void showDonation() {
        donationLayout.setVisibility(View.VISIBLE);
        // The cast requires this drawable resource to be a bitmap; BitmapUtils.toCircle then gives
        // the round image shown on the card.
        Bitmap bitmapTabungHarapan = BitmapUtils.toCircle(((BitmapDrawable) getResources().getDrawable(R.drawable.tabung_harapan)).getBitmap());
        donationImage.setImageBitmap(bitmapTabungHarapan);
    }

    public void hideDonation() {
        donationLayout.setVisibility(View.GONE);
    }

    public void loadPromotions() {
        // The cached home-info JSON stored in Prefs is the only source; an empty string leaves the
        // promotions list and overlay as they are.
        String homeInfo = Prefs.getString(HomeActivity.this, "pref_home_info");

        if (homeInfo.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(homeInfo);
                // The "promotion_array" field holds a JSON array encoded as a string, so it is
                // read with optString and parsed a second time; a missing or empty field changes
                // nothing.
                if (jsonObject.optString("promotion_array").length() > 0) {
                    // The list is cleared before the array is parsed, so a malformed array leaves
                    // it empty, logs the JSONException and notifies the adapter.
                    promotions.clear();
                    JSONArray promotionArray = new JSONArray(jsonObject.optString("promotion_array"));
                    if (promotionArray.length() > 0) {
                        for (int i = 0; i < promotionArray.length(); i++) {
                            // Each array element is read with optString and taken as one image
                            // URL, so ["u1","u2"] gives two pages in the advertisement pager.
                            promotions.add(new Promotion(promotionArray.optString(i)));
                        }
                        advertisementAdapter.notifyDataSetChanged();
                        // A non-empty list opens the overlay and locks the bottom bar until the
                        // user closes it.
                        disableNavigation();
                    } else {
                        advertisementAdapter.notifyDataSetChanged();
                        // An empty array hides the overlay and unlocks navigation, so a stale
                        // overlay from an earlier load does not stay up.
                        enableNavigation();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                advertisementAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each extra is copied into SessionStore.data only when present, so a launch without it keeps
     * any value stored earlier.
     */
    public final void readIntentExtras() {
        if (getIntent().getStringExtra("msgId") != null) {
            SessionStore.data.put("msgId", getIntent().getStringExtra("msgId"));
        }

        if (getIntent().getStringExtra("Action") != null) {
            SessionStore.data.put("Action", getIntent().getStringExtra("Action"));
        }

        if (getIntent().getStringExtra("ReferenceID") != null) {
            SessionStore.data.put("ReferenceID", getIntent().getStringExtra("ReferenceID"));
        }

        // The literal "null" is substituted because Log.i needs a non-null message.
        String msg_id = SessionStore.data.get("msgId") !=null ? SessionStore.data.get("msgId") : "null" ;
        Log.i("msgid in homeactivity", msg_id);
    }

    @Override
    public void onStarted(String username) {

        // Hour ranges: 5 to 11 morning, 12 to 16 afternoon, all other hours evening; at 04:30 the
        // hour is 4, which fails the first two tests and gets the evening greeting.
        Calendar c = Calendar.getInstance();
        int timeOfDay = c.get(Calendar.HOUR_OF_DAY);

        if (timeOfDay >= 5 && timeOfDay < 12) {
            tvGreetingTitle.setText(new StringBuilder().append(getResources().getString(R.string.txt_good_morning)).append(" ").append(username).toString());
        } else if (timeOfDay >= 12 && timeOfDay < 17) {
            tvGreetingTitle.setText(new StringBuilder().append(getResources().getString(R.string.txt_good_afternoon)).append(" ").append(username).toString());
        } else if (timeOfDay >= 17 || timeOfDay < 5) {
            tvGreetingTitle.setText(new StringBuilder().append(getResources().getString(R.string.txt_good_evening)).append(" ").append(username).toString());
        }
    }

    @Override
    public void onCompleted(String t, int numberOfCards, boolean inProgress) {
        // The string t is used as the profile image URL, loaded without the wallet border.
        loadProfileImage(t, false);
        if (numberOfCards > 0) {
            // The account tab carries a badge whenever at least one card is reported and loses it
            // at zero.
            bottomNav.getOrCreateBadge(bottomNav.getMenu().findItem(R.id.account_fragment).getItemId());
        } else {
            bottomNav.removeBadge(bottomNav.getMenu().findItem(R.id.account_fragment).getItemId());
        }
    }

    @Override
    public void onFailed(String message) {
        // Failure messages replace the balance details text.
        tvBalanceDetails.setText(message);
    }

    public final void initViews() {
        //donation view
        donationLayout = findViewById(R.id.cl_donation);
        donationImage = findViewById(R.id.img_tabung_harapan);
        // All three buttons and the advertisement close button share clickListener, which routes
        // by id to onButtonClick.
        findViewById(R.id.imgbtn_close).setOnClickListener(clickListener);
        findViewById(R.id.btn_share).setOnClickListener(clickListener);
        findViewById(R.id.imgbtn_float).setOnClickListener(clickListener);

        advertisementLayout = findViewById(R.id.cl_advertisement);
        findViewById(R.id.imgbtn_close_advertisement).setOnClickListener(clickListener);

        ViewPager advertisementPager = findViewById(R.id.viewpager_advertisement);
        // The adapter reads the activity's promotions list directly, so loadPromotions only has to
        // fill that list and call notifyDataSetChanged.
        advertisementAdapter = new AdvertisementPagerAdapter(HomeActivity.this);
        advertisementPager.setAdapter(advertisementAdapter);
        TabLayout indicator = findViewById(R.id.tablayout);
        // The TabLayout serves as the page indicator for the promotion pager; it is bound with
        // auto-refresh on so it follows adapter changes.
        indicator.setupWithViewPager(advertisementPager, true);
    }

    /**
     * Called with isWallet false from onCompleted and with true when the account tab is selected,
     * where the bitmap passed to RoundedBitmapDrawableFactory is first given a 4-unit border in
     * colorRedHome by BitmapUtils.toCircleWithBorder.
     */
    public final void loadProfileImage(String url, boolean isWallet) {
        Log.i("url changepProfile", url);


        // MenuItem icon tint methods need API 26; clearing the tint keeps the photo in its own
        // colours instead of the bar's tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bottomNav.getMenu().findItem(R.id.account_fragment).setIconTintList(null);
            bottomNav.getMenu().findItem(R.id.account_fragment).setIconTintMode(null);
        }

        // The image is fetched as a circle-cropped 100 by 100 bitmap with disk caching off, so
        // each call downloads it again.
        RequestBuilder<Bitmap> requestBuilder = Glide.with(HomeActivity.this).asBitmap();
        requestBuilder.load(url);
        requestBuilder
                .apply(RequestOptions.circleCropTransform().error(R.drawable.ic_profile).override(100, 100))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        androidx.core.graphics.drawable.RoundedBitmapDrawable roundedBitmapDrawable;

                        roundedBitmapDrawable = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
                                .create(ivProfile.getContext().getResources(),
                                        isWallet ? BitmapUtils.toCircleWithBorder(resource, HomeActivity.this.ivProfile.getContext(), 4, getResources().getColor(R.color.colorRedHome)) : resource);
                        roundedBitmapDrawable.setAntiAlias(true);
                        roundedBitmapDrawable.setCircular(true);

                        // The loaded bitmap becomes the account tab's icon, wrapped in a drawable
                        // set to circular with anti-aliasing.
                        bottomNav.getMenu().findItem(R.id.account_fragment).setIcon(roundedBitmapDrawable);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    public final void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        tvBalanceDetails = findViewById(R.id.tv_balance_details);
        tvGreetingTitle = findViewById(R.id.tv_greeting_title);
        setSupportActionBar(toolbar);
        // Hiding the built-in title leaves toolbarTitle as the only title on the bar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        actionBar = getSupportActionBar();
    }


    public final void setupBottomNav() {
        bottomNav.setOnNavigationItemSelectedListener(navListener);
        // openAccountTab is a one-shot request; it is cleared before use, so later recreations
        // open on Wallet.
        if (SessionStore.openAccountTab) {
            SessionStore.openAccountTab = false;
            // setSelectedItemId goes through navListener, which is registered on the line above so
            // the first tab's fragment gets added to the pager.
            bottomNav.setSelectedItemId(R.id.account_fragment);
        } else {
            bottomNav.setSelectedItemId(R.id.wallet_fragment);
        }
    }

    public final void shareDonation() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "Hey, let’s together show our support for Malaysia. All you need to do is register a Sample Pay account and RM1 will be donated to Tabung Harapan Malaysia. Just click here to download the app.\nhttp://www.samplepay.example/ewallet/promotion/tabung-harapan-malaysia";
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Disables all five tabs and greys the balance card while the promotions overlay is up;
     * enableNavigation reverses each step.
     */
    public final void disableNavigation() {
        bottomNav.getMenu().findItem(R.id.account_fragment).setEnabled(false);
        bottomNav.getMenu().findItem(R.id.wallet_fragment).setEnabled(false);
        bottomNav.getMenu().findItem(R.id.invest_fragment).setEnabled(false);
        bottomNav.getMenu().findItem(R.id.cards_fragment).setEnabled(false);
        bottomNav.getMenu().findItem(R.id.borrow_fragment).setEnabled(false);
        cardView.setCardBackgroundColor(getResources().getColor(R.color.colorTransparentGray20));
        advertisementLayout.setVisibility(View.VISIBLE);
    }

    public final void enableNavigation() {
        bottomNav.getMenu().findItem(R.id.account_fragment).setEnabled(true);
        bottomNav.getMenu().findItem(R.id.wallet_fragment).setEnabled(true);
        bottomNav.getMenu().findItem(R.id.invest_fragment).setEnabled(true);
        bottomNav.getMenu().findItem(R.id.cards_fragment).setEnabled(true);
        bottomNav.getMenu().findItem(R.id.borrow_fragment).setEnabled(true);
        cardView.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
        advertisementLayout.setVisibility(View.GONE);
    }

    /**
     * Any exception while building or launching the Custom Tab is printed and swallowed, so a
     * failed launch leaves the user on this screen.
     */
    public final void launchQuickRedit() {
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left);
            builder.setExitAnimations(this, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            builder.setShowTitle(true);
            builder.setToolbarColor(getResources().getColor(R.color.colorWhite));
            // The address comes from the url_quickredit string resource, opened with slide
            // animations and a white toolbar.
            builder.build().launchUrl(this, Uri.parse(getResources().getString(R.string.url_quickredit)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // region bottom navigation listener acting based on user click
    public BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.wallet_fragment:
                    // The fragment's pager index is looked up after adding, so tabs can be added
                    // in any order without fixed positions.
                    pagerAdapter.addFragment(walletFragment);
                    pagerAdapter.notifyDataSetChanged();
                    toolbarTitle.setVisibility(View.GONE);
                    greetingLayout.setVisibility(View.VISIBLE);
                    cardView.setVisibility(View.VISIBLE);
                    viewPager.setCurrentItem(pagerAdapter.indexOfFragment(walletFragment), false);
                    break;

                case R.id.invest_fragment:
                    toolbarTitle.setVisibility(View.GONE);
                    greetingLayout.setVisibility(View.VISIBLE);
                    cardView.setVisibility(View.VISIBLE);
                    pagerAdapter.addFragment(investFragment);
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(pagerAdapter.indexOfFragment(investFragment), false);
                    // After showing the investment page this tab also leaves the app: it opens the
                    // package named by quickash_package_name when isAppInstalled reports it,
                    // otherwise its store listing.
                    if(isAppInstalled(getResources().getString(R.string.quickash_package_name))){
                        startActivity(getApplicationContext().getPackageManager().getLaunchIntentForPackage(getResources().getString(R.string.quickash_package_name)));
                    }else{
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getResources().getString(R.string.quickash_package_name))));
                    }
                    break;

                case R.id.cards_fragment:
                    pagerAdapter.addFragment(cardsFragment);
                    pagerAdapter.notifyDataSetChanged();
                    toolbarTitle.setVisibility(View.VISIBLE);
                    cardView.setVisibility(View.GONE);
                    greetingLayout.setVisibility(View.GONE);
                    viewPager.setCurrentItem(pagerAdapter.indexOfFragment(cardsFragment), false);
                    break;

                case R.id.borrow_fragment:
                    toolbarTitle.setVisibility(View.GONE);
                    greetingLayout.setVisibility(View.VISIBLE);
                    cardView.setVisibility(View.VISIBLE);
                    // The borrow tab adds no fragment and only restores the header views before
                    // opening the web page.
                    launchQuickRedit();

                    break;

                case R.id.account_fragment:
                    pagerAdapter.addFragment(accountFragment);
                    pagerAdapter.notifyDataSetChanged();
                    toolbarTitle.setVisibility(View.GONE);
                    cardView.setVisibility(View.GONE);
                    greetingLayout.setVisibility(View.GONE);
                    viewPager.setCurrentItem(pagerAdapter.indexOfFragment(accountFragment), false);
                    // The avatar URL comes from SessionStore.data, with an empty string when none
                    // is stored.
                    loadProfileImage(SessionStore.data.get("avatar") != null ? SessionStore.data.get("avatar") : "", true);

                    break;

                default:
                    return false;
            }
            // The item is checked by hand and false is returned; for this listener false means the
            // view itself does not mark the item as selected.
            item.setChecked(true);
            return false;
        }
    };
    // endregion

    public View.OnClickListener clickListener = v -> onButtonClick(v);

    /**
     * Inner class, so it reads the activity's promotions list directly and shows one page per
     * entry.
     */
    public class AdvertisementPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        public LayoutInflater inflater;
        public Context context;
        public View currentView;

        public AdvertisementPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // always recreate pages when the data set changes
        @Override
        public int getItemPosition(Object object) {
            // The value is PagerAdapter.POSITION_NONE, so each notifyDataSetChanged drops every
            // existing page and inflates it again from the list.
            return -2;
        }

        @Override
        public int getCount() {
            return promotions.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view = inflater.inflate(R.layout.adapter_advertisement, container, false);
            // currentView is set here and again in setPrimaryItem, so it points at the page most
            // recently created or made primary.
            currentView = view;
            ImageView advertisementImage = view.findViewById(R.id.img_advertisement);

            // Caching is off in memory and on disk, so each created page fetches its image again;
            // a null URL shows the fallback icon and a failed load the error icon.
            Glide.with(getApplicationContext())
                    .load(promotions.get(position).getUrl())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).error(R.drawable.ic_account_circle_white_24dp).fallback(R.drawable.ic_account_circle_white_24dp))
                    .into(advertisementImage);

            // The page view is both added to the container and returned as its key, which is why
            // isViewFromObject compares the two by identity.
            container.addView(view);
            return view;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            currentView = (View) object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of adapter_advertisement to be a ConstraintLayout.
            container.removeView((ConstraintLayout) object);
        }
    }

    /**
     * One promotion entry, holding the image URL taken from one element of the promotion array.
     */
    public class Promotion {
        public String url;

        public Promotion(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
