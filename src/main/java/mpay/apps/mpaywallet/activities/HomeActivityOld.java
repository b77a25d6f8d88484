/*
 * Runs the older wallet home screen. onCreate builds the toolbar, the donation overlay and the
 * advertisement pager, and copies notification extras into SessionStore.data. It then sends the
 * user to the landing screen, the verification screen or HomeFragment3, depending on session
 * state. One shared click listener handles each button by view id, writing a "from" marker into
 * SessionStore.data before it opens the menu or fund transfer screen. The pager reads the
 * activity's advertisements list, which loadPromotions refills from the home reply cached in
 * Prefs, and back presses close an open overlay before they clear the session.
 */
package mpay.apps.mpaywallet.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.home.HomeFragment3;
import app.ui.CircleLabelDrawable;
import app.session.SessionStore;
import app.util.Prefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.ui.CircularImageView;

public class HomeActivityOld extends BaseActivity {
    public CircularImageView profileImage;
    public android.widget.ImageButton floatButton;
    public ConstraintLayout donationLayout;
    public ConstraintLayout advertisementLayout;
    public PagerAdapter advertisementAdapter;
    /**
     * Backing list for AdvertisementPagerAdapter, whose getCount reads its size directly;
     * loadPromotions follows each change with notifyDataSetChanged so the pager's page count stays
     * in step with the list.
     */
    public List<HomeActivityOld.Advertisement> advertisements = new ArrayList();
    /**
     * One listener for the profile image, float button, overlay close buttons and share button;
     * handleClick picks the action from the clicked view's id.
     */
    public View.OnClickListener clickListener = v -> handleClick(v);

    /**
     * The "from" value written before each navigation is read by the target screen;
     * HomeMenuActivity, for example, switches on "homeMenu" to open HomeFragment4. Ids not listed
     * fall through and do nothing.
     */
    private void handleClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share:
                shareDonation();
                break;
            case R.id.img_profile:
                SessionStore.data.put("from", "homeMenu");
                startActivityClearTask(new Intent(HomeActivityOld.this, HomeMenuActivity.class), false);
                break;
            case R.id.imgbtn_close_advertisement:
                hideAdvertisement();
                break;
            case R.id.imgbtn_close:
                hideDonation();
                break;
            case R.id.imgbtn_float:
                SessionStore.data.put("from", "float");
                startActivityClearTask(new Intent(HomeActivityOld.this, FundTransferActivity.class), false);
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        initToolbar();
        initViews();
        handleIntentData();
        storeIntentExtras();
        // Routing happens last, after storeIntentExtras, so the notification ids are already in
        // SessionStore.data whichever screen opens next. No session goes to landing, a pending
        // verification goes to the verification screen, and otherwise the home fragment is shown
        // in this activity.
        if (SessionStore.session == null) {
            startActivityClearTask(new Intent(this, LandingActivity.class), true);
        } else if(!SessionStore.needsVerification){
            showFragment(new HomeFragment3(), false);
        } else {
            startActivityClearTask(new Intent(this, AccountVerificationActivity.class), true);
        }
    }

    public final void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        profileImage = findViewById(R.id.img_profile);
        profileImage.setOnClickListener(clickListener);
        floatButton = findViewById(R.id.imgbtn_float);
        floatButton.setOnClickListener(clickListener);
    }

    /**
     * Wires the overlays' close and share buttons to the shared listener and binds the
     * advertisement ViewPager to a new adapter. setupWithViewPager with autoRefresh true gives one
     * tab per page and rebuilds the tabs whenever the adapter's data changes.
     */
    public final void initViews() {
        donationLayout = findViewById(R.id.cl_donation);
        ImageView imgTabungHarapan = findViewById(R.id.img_tabung_harapan);
        ImageButton imgBtnClose = findViewById(R.id.imgbtn_close);
        imgBtnClose.setOnClickListener(clickListener);
        Button btnShare = findViewById(R.id.btn_share);
        btnShare.setOnClickListener(clickListener);

        advertisementLayout = findViewById(R.id.cl_advertisement);
        View imgBtnCloseAdvt = findViewById(R.id.imgbtn_close_advertisement);
        imgBtnCloseAdvt.setOnClickListener(clickListener);

        ViewPager viewpagerAdvt = findViewById(R.id.viewpager_advertisement);
        advertisementAdapter = new AdvertisementPagerAdapter(this);
        viewpagerAdvt.setAdapter(advertisementAdapter);
        TabLayout tabLayout = findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewpagerAdvt, true);

    }

    /**
     * Copies only the extras that are present, so a launch without them leaves earlier
     * SessionStore values untouched. For example, an intent carrying only "Action" updates that
     * key and keeps any previous "msgId".
     */
    public final void storeIntentExtras() {
        if (getIntent().getStringExtra("msgId") != null) {
            SessionStore.data.put("msgId", getIntent().getStringExtra("msgId"));
        }
        if (getIntent().getStringExtra("Action") != null) {
            SessionStore.data.put("Action", getIntent().getStringExtra("Action"));
        }
        if (getIntent().getStringExtra("ReferenceID") != null) {
            SessionStore.data.put("ReferenceID", getIntent().getStringExtra("ReferenceID"));
        }
        Log.i("msgid in homeactivity", SessionStore.data.get("msgId") != null ? SessionStore.data.get("msgId") : "null");
    }

    /**
     * Loads the avatar with disk and memory caching both off, so a changed image at the same URL
     * is fetched fresh on each call. A failed load shows the default account icon through error,
     * and a null URL shows it through fallback. A non-null notificationText draws a circular label
     * badge on the avatar, sized by the density helpers below; null hides the badge.
     */
    public void loadProfileImage(String url, String notificationText) {
        Log.i("url", url != null ? url : "null");
        // 0 is a fully transparent color, so the circle itself adds no background behind the
        // loaded image.
        profileImage.setCircleBackgroundColor(0);
        Glide.with(getApplicationContext())
                .load(url)
                .apply(((RequestOptions) new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .error(R.drawable.ic_account_circle_white_24dp))
                        .fallback(R.drawable.ic_account_circle_white_24dp))
                .into(profileImage);

        if (notificationText != null) {
            profileImage.setHideNotification(false);
            CircleLabelDrawable drawable = new CircleLabelDrawable();
            drawable.setSizes(getNotificationOffsetX(), getNotificationSize());
            drawable.setText(notificationText);
            drawable.setAngle(325);
            drawable.setTextColors(Color.WHITE, getResources().getColor(R.color.colorRedHome));
            drawable.setStroke(Color.WHITE, getNotificationOffsetY());
            profileImage.setNotificationDrawer(drawable);
        } else {
            profileImage.setHideNotification(true);
        }
    }

    /**
     * Sends a fixed plain-text invitation through the system chooser, so the user picks the
     * receiving app on each share.
     */
    public final void shareDonation() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String message = "Hey, let’s together show our support for Malaysia. All you need to do is register an Example Wallet account and RM1 will be donated to Tabung Harapan Malaysia. Just click here to download the app.\nhttp://www.example-wallet.example/ewallet/promotion/tabung-harapan-malaysia";
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    @Override
    public void onBackPressed() {
        // Each press closes one overlay, the donation overlay first and then the advertisement
        // overlay. Only when neither is shown are the SessionStore session fields reset, before
        // the default back handling runs.
        if (donationLayout != null && donationLayout.isShown()) {
            hideDonation();
        } else if (advertisementLayout != null && advertisementLayout.isShown()) {
            hideAdvertisement();
        } else {
            SessionStore.tempSession = null;
            SessionStore.keepSession = false;
            SessionStore.session = null;
            SessionStore.pinVerified = false;
            SessionStore.needsVerification = false;
            super.onBackPressed();
        }
    }

    /** The title of the old home screen (HomeFragment3 sets it per balance page). */
    public void setToolbarTitle2(String title) {
        setToolbarTitle(title);
    }

    /** Shows the Tabung Harapan donation overlay (once after registration, from HomeFragment3). */
    public void showDonation() {
        donationLayout.setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.img_tabung_harapan)).setImageResource(R.drawable.tabung_harapan);
    }

    /**
     * As HomeActivity.loadPromotions: the cached home reply's "promotion_array" (an array of image
     * URLs held as a string) fills the advertisement overlay and shows it; an empty array hides it.
     */
    public void loadPromotions() {
        String homeInfo = Prefs.getString(HomeActivityOld.this, "pref_home_info");

        // An empty cached reply skips everything, which leaves the list and the overlay as they
        // were.
        if (homeInfo.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(homeInfo);
                // The array is stored as a string inside the object, so it is parsed twice: first
                // the object, then that string as its own JSONArray. A missing or empty key leaves
                // the current list and overlay unchanged.
                if (jsonObject.optString("promotion_array").length() > 0) {
                    // The list is cleared and the pager notified before the array is parsed. If
                    // the array string then fails to parse, the catch only logs, so the pager
                    // stays empty while the overlay keeps its visibility.
                    advertisements.clear();
                    advertisementAdapter.notifyDataSetChanged();
                    JSONArray promotionArray = new JSONArray(jsonObject.optString("promotion_array"));
                    // Example: a value of ["a.png","b.png"] makes two Advertisement entries,
                    // refreshes the pager to two pages and shows the overlay, while "[]" hides the
                    // overlay.
                    if (promotionArray.length() > 0) {
                        for (int i = 0; i < promotionArray.length(); i++) {
                            Advertisement advertisement = new Advertisement();
                            advertisement.url = promotionArray.optString(i);
                            advertisements.add(advertisement);
                        }
                        advertisementAdapter.notifyDataSetChanged();
                        advertisementLayout.setVisibility(View.VISIBLE);
                    } else {
                        hideAdvertisement();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void hideDonation() {
        donationLayout.setVisibility(View.GONE);
    }

    public void showFloatButton() {
        floatButton.setVisibility(View.VISIBLE);
    }

    public void hideFloatButton() {
        floatButton.setVisibility(View.GONE);
    }

    public final void hideAdvertisement() {
        advertisementLayout.setVisibility(View.GONE);
    }

    /**
     * Returns 18 for every density except DENSITY_HIGH, which gets 8; the badge's size is passed
     * to CircleLabelDrawable as the first value.
     */
    public final int getNotificationOffsetX() {
        int offset = 18;
        if (getScreenDensityDpi() == DisplayMetrics.DENSITY_HIGH) {
            offset = 8;
        }
        return offset;
    }

    /**
     * Each listed density and the default all give 2, so the stroke width passed to the badge is 2
     * on every screen.
     */
    public final int getNotificationOffsetY() {
        int offset = 2;
        switch (getScreenDensityDpi()) {
            case DisplayMetrics.DENSITY_LOW:
                offset = 2;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                offset = 2;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                offset = 2;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                offset = 2;
                break;
            case 408:
                offset = 2;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                offset = 2;
                break;
            case DisplayMetrics.DENSITY_560:
                offset = 2;
                break;
        }
        return offset;
    }

    /**
     * Returns 23 by default, 15 at DENSITY_HIGH and 20 at density 408.
     */
    public final int getNotificationSize() {
        int size = 23;
        switch (getScreenDensityDpi()) {
            case DisplayMetrics.DENSITY_HIGH:
                size = 15;
                break;
            case 408:
                size = 20;
                break;
        }
        return size;
    }

    /**
     * Builds one page per Advertisement entry, each one an inflated adapter_advertisement view
     * whose image Glide loads from the entry's URL. getItemPosition returns POSITION_NONE, so each
     * notifyDataSetChanged destroys and recreates every page, which lets loadPromotions replace
     * the whole list at once.
     */
    public class AdvertisementPagerAdapter extends PagerAdapter {

        public Context context;
        public LayoutInflater layoutInflater;
        public View currentView;

        public AdvertisementPagerAdapter(Context context) {
            this.context = context;
            layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return advertisements.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page is keyed by its own root view, the object that instantiateItem returns.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            currentView = layoutInflater.inflate(R.layout.adapter_advertisement, container, false);
            ImageView advtImage = currentView.findViewById(R.id.img_advertisement);
            Glide.with(getApplicationContext())
                    .load(advertisements.get(position).getUrl())
                    .into(advtImage);
            container.addView(currentView);
            return currentView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The cast expects adapter_advertisement's root to be a ConstraintLayout; a different
            // root type would throw ClassCastException here.
            container.removeView((ConstraintLayout) object);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The pager calls this with the page it shows, so currentView tracks that page rather
            // than the last page instantiateItem inflated.
            currentView = (View) object;
        }
    }

    /**
     * Holds one promotion image URL, filled in by loadPromotions and read by the adapter when it
     * builds that page.
     */
    public class Advertisement {
        public String url;
        public String getUrl() {
            return url;
        }

    }
}
