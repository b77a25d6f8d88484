/*
 * Builds the home menu screen: a swipeable balance pager with a page indicator, three lists (main
 * menu, settings, logout) keyed by English titles, and a profile photo upload flow. initViews
 * wires the views and click handlers, then loadMenuItems fills the shared item lists from
 * SessionStore.SessionData, and refreshProfile loads the avatar through Glide and reports it to
 * the host TransferCallback. Most row taps write a "from" key into SessionStore.SessionData and
 * then start another activity through BaseActivity.startActivityClearTask. A photo change runs
 * showUploadDialog, then showPhotoChooser, then the camera (request 1) or gallery (request 3),
 * then onActivityResult, which reopens showUploadDialog with Save so uploadProfileImage can run.
 * photoUri, photoBitmap and photoBase64 carry the photo between these steps, and the host must
 * implement TransferCallback and extend BaseActivity, or HomeActivity for refresh and language
 * changes.
 */
package app.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.accountselection.AppFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.auth.TransferCallback;
import app.biometric.BitmapUtils;
import app.biometric.FilePathResolver;
import app.util.Prefs;
import app.session.SessionStore;
import app.ui.ItemClickListener;
import app.ui.RecyclerItemClickListener;
import app.ui.SelectionDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.HomeMenuActivity;
import mpay.apps.mpaywallet.activities.InboxActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import mpay.apps.mpaywallet.ui.CircularImageView;

/**
 * Fragment whose fields are public and shared by its inner adapters, listeners and photo
 * callbacks, so the adapters read fragment state such as language and bioLoginEnabled directly on
 * each bind.
 */
public class HomeFragment4 extends AppFragment {

    /**
     * nameText shows the session "name" value set in loadMenuItems; versionText shows the version
     * label built at the end of initViews.
     */
    public TextView nameText, versionText;
    /**
     * Each list is passed by reference to its adapter in initViews and later mutated in place, so
     * replacing the list object would leave the adapter showing the old one.
     */
    public List<MenuItem2> menuItems;
    public List<MenuItem2> settingsItems;
    public List<MenuItem2> logoutItems;
    public MainMenuAdapter mainMenuAdapter;
    public RecyclerView mainMenuRecycler;
    public RecyclerView settingsRecycler;
    public SettingsMenuAdapter settingsMenuAdapter;
    public LogoutMenuAdapter logoutMenuAdapter;
    public RecyclerView logoutRecycler;
    /**
     * Read live by BalancePagerAdapter; it holds either no entries or the two entries added in
     * loadMenuItems.
     */
    public List<BalanceItem> balanceItems;
    public ViewPager balanceViewPager;
    public SwipeRefreshLayout swipeRefreshLayout;
    public androidx.viewpager.widget.PagerAdapter balancePagerAdapter;
    public TabLayout tabLayout;
    public CircularImageView profileImage;
    /**
     * Set in onAttach and cleared in onDetach; refreshProfile calls onCompleted on it.
     */
    public TransferCallback communicationListener;
    /**
     * Index of the visible balance page, kept in step with swipes by pageChangeListener and
     * wrapped within 0..2 by changeBalancePage.
     */
    public int balancePosition;
    /**
     * Built in initViews as a SelectionDialog; its dismissal is turned into a locale change by
     * onLanguageDialogDismiss.
     */
    public Dialog languageDialog;
    /**
     * Target the camera writes into through EXTRA_OUTPUT; it is saved and restored across instance
     * state so handleCameraResult can still find the file if the fragment is recreated while the
     * camera is in front.
     */
    public Uri photoUri;
    public ImageView uploadImage,uploadGalleryImage;
    /**
     * Language code from Prefs, shown upper-cased on each settings row; stays empty until a
     * "language" preference exists.
     */
    public String language = "";
    public boolean bioLoginEnabled = false;
    /**
     * Preview of the picked or captured photo; non-null makes showUploadDialog show it instead of
     * the current avatar, and it is cleared by Cancel and after each upload response.
     */
    public Bitmap photoBitmap = null;
    /**
     * Base64 payload sent as "image_string" by uploadProfileImage; only the camera and gallery
     * handlers overwrite it.
     */
    public String photoBase64 = "";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Only a non-null saved Uri replaces the field, so a fresh start keeps photoUri null.
        if (bundle != null && bundle.getParcelable("photoUri") != null)
            photoUri = bundle.getParcelable("photoUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "photoUri" key that onCreate reads back.
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_home_menu, container, false);
        // All views, adapters and listeners are set up before the view is returned, so later
        // lifecycle calls can assume the fields are filled.
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a settings screen picks up a changed language or
        // biometric setting; SettingsMenuAdapter reads the new values on its next bind.
        loadPreferences();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference on detach keeps the fragment from calling a detached
        // activity.
        communicationListener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a host that does not implement TransferCallback fails at once with a
        // RuntimeException rather than at the first onCompleted call.
        if (context instanceof TransferCallback) {
            communicationListener = (TransferCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnHomeFragmentCommunicationListener");
        }
    }

    /**
     * Opens the api_domain string resource in a Custom Tab with slide animations, a visible title
     * and the home red toolbar; any exception is printed and the tap does nothing further.
     */
    public final void openAbout() {
        try {
            androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();
            builder.setStartAnimations(getActivity(), R.anim.slide_in_right, R.anim.slide_out_left);
            builder.setExitAnimations(getActivity(), android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            builder.setShowTitle(true);
            builder.setToolbarColor(getResources().getColor(R.color.colorRedHome));
            androidx.browser.customtabs.CustomTabsIntent customTabs = builder.build();
            customTabs.launchUrl(getActivity(), Uri.parse(getResources().getString(R.string.api_domain)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setup order matters: the lists are created before the adapters that hold them, adapters are
     * attached before loadMenuItems notifies them, and profileImage must be found before
     * refreshProfile loads into it.
     */
    public final void initViews(View v) {
        profileImage = v.findViewById(R.id.img_profile);
        nameText = v.findViewById(R.id.txt_name);
        TextView balMiniText = v.findViewById(R.id.txt_amount);

        versionText = v.findViewById(R.id.tv_app_version);

        // Tapping the avatar opens the upload dialog without a Save button.
        profileImage.setOnClickListener(profileClickListener);

        // Fresh empty lists; the adapters created below keep these exact objects.
        settingsItems = new ArrayList<>();
        logoutItems = new ArrayList<>();
        menuItems = new ArrayList<>();
        balanceItems = new ArrayList<>();

        mainMenuAdapter = new MainMenuAdapter(menuItems);

        balanceViewPager = v.findViewById(R.id.viewpager_home);
        // With no balance entries yet the pager shows no pages until loadMenuItems adds them and
        // notifies.
        balancePagerAdapter = new BalancePagerAdapter(getActivity());
        balanceViewPager.setAdapter(balancePagerAdapter);
        balanceViewPager.addOnPageChangeListener(pageChangeListener);
        tabLayout = v.findViewById(R.id.tablayout);
        // The second argument makes the tab indicator rebuild itself whenever the pager adapter's
        // data changes.
        tabLayout.setupWithViewPager(balanceViewPager, true);

        settingsMenuAdapter = new SettingsMenuAdapter(settingsItems);
        logoutMenuAdapter = new LogoutMenuAdapter(logoutItems);

        swipeRefreshLayout = v.findViewById(R.id.swipe_layout);

        // Pull-to-refresh asks HomeActivity to refresh the wallet, reloads the avatar and notifies
        // every adapter, then turns the spinner off in the same callback, right after the notify
        // calls.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        swipeRefreshLayout.setRefreshing(true);
                        ((HomeActivity) getActivity()).refreshWallet();
                        refreshProfile();
                        mainMenuAdapter.notifyDataSetChanged();
                        settingsMenuAdapter.notifyDataSetChanged();
                        // Because getItemPosition returns POSITION_NONE, this notify rebuilds
                        // every balance page from balanceItems.
                        balancePagerAdapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        mainMenuRecycler = v.findViewById(R.id.recyclerview_menu);

        settingsRecycler = v.findViewById(R.id.recyclerview_menu_settings);

        logoutRecycler = v.findViewById(R.id.recyclerview_menu_settings_logout);

        // Each recycler gets a default item animator and a touch listener that maps a tap position
        // back to the matching item list.
        logoutRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        logoutRecycler.setAdapter(logoutMenuAdapter);

        logoutRecycler.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), settingsRecycler, new ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Dispatch uses the stored English title, not the localized label on
                        // screen, so it matches in every language; only "Logout" acts.
                        switch (logoutItems.get(position).getTitle()) {
                            case "Logout":
                                logout();
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                })
        );

        settingsRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        settingsRecycler.setAdapter(settingsMenuAdapter);

        settingsRecycler.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), settingsRecycler, new ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Same title dispatch for the settings rows; titles not listed fall into
                        // the empty default.
                        switch (settingsItems.get(position).getTitle()) {
                            case "Change Wallet Pin":
                                // Starts the PIN screen with "from" set to "changePin".
                                openChangePin();
                                break;
                            case "Manage Profile":
                                // The three HomeMenuActivity rows differ only in the "from" value
                                // written just before the activity starts.
                                SessionStore.SessionData.put("from", "profile");
                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeMenuActivity.class), false);
                                break;
                            case "Manage Bank Account":
                                SessionStore.SessionData.put("from", "manage_bank");
                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeMenuActivity.class), false);
                                break;
                            case "Biometric Login":
                                // Starts the PIN challenge only when fingerprint use is available;
                                // otherwise the tap has no effect.
                                openPinChallenge();
                                break;
                            case "Languages":
                                SessionStore.SessionData.put("from", "Change Language");
                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeMenuActivity.class), false);
                                break;
                            case "Logout":
                                // Never matched by the current settings list, since loadMenuItems
                                // puts Logout only in the logout list.
                                logout();
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                })
        );

        mainMenuRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        mainMenuRecycler.setAdapter(mainMenuAdapter);

        mainMenuRecycler.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), mainMenuRecycler, new ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Main menu dispatch by title; "Settings" has a label in MainMenuAdapter
                        // but no case here.
                        switch (menuItems.get(position).getTitle()) {
                            case "Account Verification":
                                ((BaseActivity) getActivity()).checkKycStatus(false);
                                break;
                            case "Contact Us":
                                SessionStore.SessionData.put("from", "contact_us");
                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeMenuActivity.class), false);
                                break;
                            case "Inbox":
                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), InboxActivity.class), false);
                                break;
                            case "ATM Nearby":
                                openAtmMap();
                                break;
                            case "About":
                                openAbout();
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                })
        );

        // Filling the lists here, after all three adapters are attached, makes the first layout
        // already show the items.
        loadMenuItems();

        refreshProfile();

        // The dismiss listener reads the dialog's selected value, so dismissing with nothing
        // selected changes nothing.
        languageDialog = new SelectionDialog(getActivity());

        languageDialog.setOnDismissListener(
                dialog -> onLanguageDialogDismiss(dialog)
        );

        // Any exception while reading package info leaves versionText with its layout text.
        try {
            String version_name = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            // The label prefix comes from R.string.ver; when versionName is null, the
            // "version_name" preference is used instead.
            versionText.setText(getString(R.string.ver).concat(version_name == null ? Prefs.get(getActivity(), "version_name") : version_name));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * newPage is a step, not an index; 0 does nothing. From page 0 a step of -1 gives -1, which
     * wraps to 2, and from page 2 a step of +1 gives 3, which wraps to 0; only those two results
     * are wrapped.
     */
    public final void changeBalancePage(int newPage) {
        if (newPage != 0) {
            balancePosition = balancePosition + newPage;
            // wrap around the balance pages
            if (balancePosition == -1) {
                balancePosition = 2;
            } else if (balancePosition == 3) {
                balancePosition = 0;
            }
            // setCurrentItem fires onPageSelected, which calls changeBalancePage(0); that call
            // does nothing, so the two never loop.
            balanceViewPager.setCurrentItem(balancePosition);
        }
    }

    public final void logout() {
        // The "from" value is written before the dialog appears, so it stays set even if the user
        // cancels.
        SessionStore.SessionData.put("from", "logout");
        // Only the positive button leads to BaseActivity.navigateToLanding; cancelling just closes
        // the dialog.
        showConfirmDialog(getString(R.string.menu_logout), getString(R.string.message_logout), true, getString(R.string.defaultDialogButton_OK), true, getString(R.string.btn_cancel), true, false, "", (d, w) -> { if (w == DialogInterface.BUTTON_POSITIVE) ((BaseActivity) getActivity()).navigateToLanding(); });
    }

    /**
     * Keeps balancePosition equal to the page the user swiped to, so later step changes start from
     * the visible page.
     */
    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            balancePosition = position;
            // A zero step never moves the pager; it only keeps the wrap logic in one place.
            changeBalancePage(0);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }


    };

    /**
     * Also set on each balance page's back and forward buttons; those clicks carry other ids and
     * fail the img_profile check.
     */
    public View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // false hides the Save button, since no new photo exists yet.
            if (v.getId() == R.id.img_profile)
                showUploadDialog(false);
        }
    };

    /**
     * One page per balanceItems entry, each inflated fresh from adapter_home showing a value and
     * its type label.
     */
    public class BalancePagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        public LayoutInflater inflater;
        public Context context;
        public View v;

        public BalancePagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the page the ViewPager treats as primary; instantiateItem also writes this
            // field.
            v = (View) object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE, so every page is rebuilt on a data change
            return -2;
        }

        @Override
        public int getCount() {
            // Counted live from the fragment list, so adding items needs only a
            // notifyDataSetChanged.
            return balanceItems.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            v = inflater.inflate(R.layout.adapter_home, container, false);
            TextView valueText = v.findViewById(R.id.txt_value);
            TextView typeText = v.findViewById(R.id.txt_type);
            // The value is shown exactly as stored in the session string, with no number
            // formatting.
            valueText.setText(balanceItems.get(position).getValue());
            typeText.setText(balanceItems.get(position).getType());
            v.findViewById(R.id.imgbtn_back).setOnClickListener(profileClickListener);
            v.findViewById(R.id.imgbtn_forward).setOnClickListener(profileClickListener);
            // The page must be added to the container by the adapter itself, and the view itself
            // is returned as the key that isViewFromObject compares.
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of adapter_home to be a ConstraintLayout.
            container.removeView((ConstraintLayout) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are keyed by their own view, so identity comparison is enough.
            return arg0 == arg1;
        }

    }

    /**
     * title is the English key used both to pick the localized label and to route clicks; hasBadge
     * marks rows whose right-hand widget (badge, status icon, switch or language code) is managed
     * on bind.
     */
    public class MenuItem2 {
        public int icon;
        public String title;
        public boolean hasBadge;

        /**
         * hasBadge stays false with this constructor.
         */
        public MenuItem2(String title, int icon) {
            this.title = title;
            this.icon = icon;
        }

        public MenuItem2(String title, int icon, boolean hasBadge) {
            this.title = title;
            this.icon = icon;
            this.hasBadge = hasBadge;
        }

        public int getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }

        public boolean hasBadge() {
            return hasBadge;
        }
    }

    /**
     * Holds a display value and its label for one balance page; both are shown as given.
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
     * Binds the main menu rows from the fragment's menuItems, with the inbox badge and account
     * verification status read from SessionStore.SessionData.
     */
    public class MainMenuAdapter extends RecyclerView.Adapter<MainMenuAdapter.MainMenuViewHolder> {

        public List<MenuItem2> items;

        public MainMenuAdapter(List<MenuItem2> items) {
            this.items = items;
        }

        public class MainMenuViewHolder extends RecyclerView.ViewHolder {

            public TextView titleText;
            public ImageView iconImage, verifiedIcon;
            public ConstraintLayout badgeLayout;
            public View bottomView;
            public TextView badgeCountText;

            /**
             * All three adapters inflate adapter_home_menu, so these ids are shared by every row
             * kind.
             */
            public MainMenuViewHolder(View v) {
                super(v);
                titleText = v.findViewById(R.id.txt_menu);
                iconImage = v.findViewById(R.id.img_menu);
                badgeLayout = v.findViewById(R.id.cl_badge);
                bottomView = v.findViewById(R.id.btm_view);
                verifiedIcon = v.findViewById(R.id.iv_account_verified);
                badgeCountText = v.findViewById(R.id.tv_badge_count);
            }
        }

        @Override
        public void onBindViewHolder(MainMenuViewHolder holder, int position) {
            final MenuItem2 item = items.get(position);
            // Titles without a case keep whatever text the row view already had.
            switch (item.getTitle()) {
                case "Contact Us":
                    holder.titleText.setText(getResources().getString(R.string.menu_contact));
                    break;
                case "Settings":
                    holder.titleText.setText(getString(R.string.menu_settings));
                    break;
                case "Inbox":
                    holder.titleText.setText(getString(R.string.menu_inbox));
                    break;
                case "ATM Nearby":
                    holder.titleText.setText(getString(R.string.menu_atm_nearby));
                    break;
                case "About":
                    holder.titleText.setText(getResources().getString(R.string.menu_about_us));
                    break;
                case "Account Verification":
                    holder.titleText.setText(getResources().getString(R.string.menu_acc_verification));
                    break;
                default:
                    break;
            }

            // The icon is a drawable resource id from the MenuItem2.
            holder.iconImage.setImageResource(item.getIcon());
            // All badge handling waits for "unread_inbox_count" to be in the session; until then
            // every row, Account Verification included, takes the else branch and hides its badge
            // and status icon.
            if (item.hasBadge() && SessionStore.SessionData.get("unread_inbox_count") != null) {
                if (item.getTitle().equalsIgnoreCase("Inbox")) {
                    // The count must parse as an integer: "3" shows the badge reading "3 new",
                    // while "0" or an empty string hides it.
                    if (!SessionStore.SessionData.get("unread_inbox_count").isEmpty()
                            && Integer.parseInt(SessionStore.SessionData.get("unread_inbox_count")) >= 1) {
                        holder.badgeLayout.setVisibility(View.VISIBLE);
                        holder.verifiedIcon.setVisibility(View.INVISIBLE);
                        holder.badgeCountText.setText(SessionStore.SessionData.get("unread_inbox_count").concat(" new"));
                    } else {
                        holder.badgeLayout.setVisibility(View.GONE);
                        holder.verifiedIcon.setVisibility(View.INVISIBLE);
                    }
                } else if (item.getTitle().equalsIgnoreCase("Account Verification")) {
                    holder.badgeLayout.setVisibility(View.GONE);
                    holder.verifiedIcon.setVisibility(View.VISIBLE);
                    if (SessionStore.SessionData.get("accountverification_flag") != null) {
                        /*
                         * ACCOUNT VERIFICATION FLAG STATUS
                         * 1 = verified
                         * 2 = pending_verification
                         * otherwise not_verified
                         * */
                        if (SessionStore.SessionData.get("accountverification_flag").equalsIgnoreCase("1"))
                            holder.verifiedIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_verified));
                        else if (SessionStore.SessionData.get("accountverification_flag").equalsIgnoreCase("2"))
                            holder.verifiedIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_pending_status));
                        else
                            holder.verifiedIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_not_verified));

                    }
                }
            } else {
                holder.badgeLayout.setVisibility(View.GONE);
                holder.verifiedIcon.setVisibility(View.INVISIBLE);
            }
            // Hides the divider under the last row; with the five main items lastIndex is 4.
            if (position == lastIndex()) holder.bottomView.setVisibility(View.GONE);
        }

        public int lastIndex() {
            return items.size() - 1;
        }

        @Override
        public MainMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_home_menu, parent, false);
            return new MainMenuViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Binds the settings rows, showing a read-only biometric switch and the current language code
     * from fragment fields.
     */
    public class SettingsMenuAdapter extends RecyclerView.Adapter<SettingsMenuAdapter.SettingsViewHolder> {

        public List<MenuItem2> items;

        public SettingsMenuAdapter(List<MenuItem2> items) {
            this.items = items;
        }

        public class SettingsViewHolder extends RecyclerView.ViewHolder {

            public TextView titleText;
            public ImageView iconImage, verifiedIcon;
            public ConstraintLayout badgeLayout;
            public View bottomView;
            public TextView languageText;
            public  SwitchMaterial biometricSwitch;

            public SettingsViewHolder(View v) {
                super(v);
                titleText = v.findViewById(R.id.txt_menu);
                iconImage = v.findViewById(R.id.img_menu);
                badgeLayout = v.findViewById(R.id.cl_badge);
                bottomView = v.findViewById(R.id.btm_view);
                verifiedIcon = v.findViewById(R.id.iv_account_verified);
                // Only titleText, iconImage, badgeLayout, bottomView, verifiedIcon, languageText
                // and biometricSwitch are kept on the holder for binding.
                TextView badgeCountText = v.findViewById(R.id.tv_badge_count);
                languageText = v.findViewById(R.id.tv_language);
                biometricSwitch =  v.findViewById(R.id.sw_biometric);
            }
        }

        @Override
        public void onBindViewHolder(SettingsViewHolder holder, int position) {
            final MenuItem2 item = items.get(position);
            // Same English-key-to-label mapping as the main menu, using the settings strings.
            switch (item.getTitle()) {
                case "Change Wallet Pin":
                    holder.titleText.setText(getResources().getString(R.string.settings_change_wallet_pin));
                    break;
                case "Manage Profile":
                    holder.titleText.setText(getResources().getString(R.string.settings_manage_profile));
                    break;
                case "Manage Bank Account":
                    holder.titleText.setText(getResources().getString(R.string.settings_manage_bank));
                    break;
                case "Biometric Login":
                    holder.titleText.setText(getResources().getString(R.string.settings_setup_finggerprint));
                    break;
                case "Languages":
                    holder.titleText.setText(getResources().getString(R.string.settings_change_language));
                    break;
                default:
                    break;
            }

            holder.iconImage.setImageResource(item.getIcon());
            // Set on every row, but shown only on the Languages row; "en" becomes "EN", using the
            // default locale's upper-case rules.
            holder.languageText.setText(language.toUpperCase());
            // Unlike the main menu, the switch and language styling does not wait for
            // "unread_inbox_count", since neither row uses the count.
            if (item.hasBadge()) {
                if (item.getTitle().equalsIgnoreCase("Biometric Login")) {
                    holder.badgeLayout.setVisibility(View.GONE);
                    holder.verifiedIcon.setVisibility(View.INVISIBLE);
                    holder.biometricSwitch.setVisibility(View.VISIBLE);
                    holder.languageText.setVisibility(View.GONE);
                    // The switch mirrors bioLoginEnabled from loadPreferences rather than holding
                    // its own state.
                    holder.biometricSwitch.setChecked(bioLoginEnabled);
                    // Not clickable, so a tap on the row reaches the recycler touch listener,
                    // which routes "Biometric Login" to openPinChallenge.
                    holder.biometricSwitch.setClickable(false);
                    // When on, the track is red with a white thumb; when off, only the track is
                    // tinted light gray.
                    if (holder.biometricSwitch.isChecked()) {
                        holder.biometricSwitch.setTrackTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorRedHome)));
                        holder.biometricSwitch.setThumbTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorWhite)));
                    } else {
                        holder.biometricSwitch.setTrackTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorLightGray)));
                    }
                } else if (item.getTitle().equalsIgnoreCase("Languages")) {

                    // The Languages row shows the language code in place of the switch.
                    holder.badgeLayout.setVisibility(View.GONE);
                    holder.verifiedIcon.setVisibility(View.INVISIBLE);
                    holder.biometricSwitch.setVisibility(View.INVISIBLE);
                    holder.languageText.setVisibility(View.VISIBLE);

                }

            } else {
                // Rows without hasBadge hide the badge, status icon and language code; the
                // switch's visibility is not changed here.
                holder.badgeLayout.setVisibility(View.GONE);
                holder.verifiedIcon.setVisibility(View.INVISIBLE);
                holder.languageText.setVisibility(View.GONE);
            }


            // With five settings rows, position 4 is the last and loses its divider.
            if (position == lastIndex()) holder.bottomView.setVisibility(View.GONE);
        }

        public int lastIndex() {
            return items.size() - 1;
        }

        @Override
        public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_home_menu, parent, false);
            return new SettingsViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Binds the logout list; the only row kind it labels is "Logout".
     */
    public class LogoutMenuAdapter extends RecyclerView.Adapter<LogoutMenuAdapter.LogoutViewHolder> {

        public List<MenuItem2> items;

        public LogoutMenuAdapter(List<MenuItem2> items) {
            this.items = items;
        }

        public class LogoutViewHolder extends RecyclerView.ViewHolder {

            public TextView titleText;
            public ImageView iconImage, verifiedIcon;
            public ConstraintLayout badgeLayout;
            public View bottomView;
            public TextView languageText;

            public LogoutViewHolder(View v) {
                super(v);
                titleText = v.findViewById(R.id.txt_menu);
                iconImage = v.findViewById(R.id.img_menu);
                badgeLayout = v.findViewById(R.id.cl_badge);
                bottomView = v.findViewById(R.id.btm_view);
                verifiedIcon = v.findViewById(R.id.iv_account_verified);
                TextView badgeCountText = v.findViewById(R.id.tv_badge_count);
                languageText = v.findViewById(R.id.tv_language);
                SwitchMaterial biometricSwitch = v.findViewById(R.id.sw_biometric);
            }
        }

        @Override
        public void onBindViewHolder(LogoutViewHolder holder, int position) {
            final MenuItem2 item = items.get(position);
            switch (item.getTitle()) {
                case "Logout":
                    holder.titleText.setText(getString(R.string.menu_logout));
                    break;
                default:
                    break;
            }
            holder.iconImage.setImageResource(item.getIcon());
            // A row built with hasBadge true would skip this hiding and keep the layout's own
            // visibility.
            if (!item.hasBadge()) {
                holder.badgeLayout.setVisibility(View.GONE);
                holder.verifiedIcon.setVisibility(View.INVISIBLE);
                holder.languageText.setVisibility(View.GONE);
            }
            if (position == lastIndex()) holder.bottomView.setVisibility(View.GONE);
        }

        public int lastIndex() {
            return items.size() - 1;
        }

        @Override
        public LogoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_home_menu, parent, false);
            return new LogoutViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * The language is replaced only when a "language" preference exists, so an earlier value
     * survives a missing preference.
     */
    public final void loadPreferences(){
        if (Prefs.get(getActivity(), "language") != null)
            language = Prefs.get(getActivity(), "language");
        // Only the exact string "true" enables biometric login; any other stored value, "false"
        // included, gives false.
        bioLoginEnabled = Prefs.get(getActivity(), "setBioLogin").equals("true");
    }


    public final void refreshProfile() {
        // A missing avatar becomes an empty string, which Glide resolves to the error or fallback
        // icon.
        String user_image = null;
        if (SessionStore.SessionData.get("avatar") != null) {
            user_image = SessionStore.SessionData.get("avatar");
        }else {
            user_image ="";
        }
        // Both Glide caches are bypassed, so every call fetches the image anew; this matters after
        // uploadProfileImage succeeds and calls here to show the new photo.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .error(R.drawable.ic_account_circle_white_24dp)
                .fallback(R.drawable.ic_account_circle_white_24dp);

        Glide
                .with(getActivity())
                .load(user_image)
                .apply(options)
                .into(profileImage);

        // The host is only told about the avatar and unread count once a non-empty count is in
        // the session. The count must parse as an integer.
        if (SessionStore.SessionData.get("unread_inbox_count") != null
                && !SessionStore.SessionData.get("unread_inbox_count").isEmpty())
            communicationListener.onCompleted(user_image, Integer.parseInt(SessionStore.SessionData.get("unread_inbox_count")), true);
    }

    //----------------------------------------------------------------------------------------------------------------------------//
    // LOAD MENU ITEMS
    //----------------------------------------------------------------------------------------------------------------------------//
    public final void loadMenuItems() {
        // Rebuilds the lists in place and notifies each adapter, so it can be called again to
        // refresh labels and session values.
        nameText.setText(SessionStore.SessionData.get("name"));
        menuItems.clear();
        // Five main rows in fixed order; only Account Verification and Inbox take the badge path.
        menuItems.add(new MenuItem2("Account Verification", R.drawable.ic_account_verification,true));
        menuItems.add(new MenuItem2("Inbox",R.drawable.ic_inbox,true));
        menuItems.add(new MenuItem2("Contact Us", R.drawable.ic_contact_us));
        menuItems.add(new MenuItem2("About", R.drawable.ic_about));
        menuItems.add(new MenuItem2("ATM Nearby", R.drawable.ic_atm_nearby));

        mainMenuAdapter.notifyDataSetChanged();

        settingsItems.clear();
        // Five settings rows; Biometric Login and Languages take the badge path to show their
        // switch or language code.
        settingsItems.add(new MenuItem2("Change Wallet Pin", R.drawable.ic_change_pin_btmsheet));
        settingsItems.add(new MenuItem2("Manage Bank Account", R.drawable.ic_manage_bank_account));
        settingsItems.add(new MenuItem2("Manage Profile", R.drawable.ic_manage_profile));
        settingsItems.add(new MenuItem2("Biometric Login", R.drawable.ic_biometric_login, true));
        settingsItems.add(new MenuItem2("Languages",R.drawable.ic_languages, true));
        settingsMenuAdapter.notifyDataSetChanged();

        // Adds the Logout row with hasBadge false, so its adapter hides every extra widget.
        logoutItems.add(new MenuItem2("Logout",R.drawable.ic_log_out,false));
        logoutMenuAdapter.notifyDataSetChanged();

        // Balance pages are added only when both session balances exist, wallet first at index 0
        // and card second at index 1.
        balanceItems.clear();
        if (SessionStore.SessionData.get("ttl_mpay_mastercard") != null &&
                SessionStore.SessionData.get("ttl_mpay_balance") != null) {
            balanceItems.add(new BalanceItem(SessionStore.SessionData.get("ttl_mpay_balance"), getString(R.string.txt_mpay_balance)));
            balanceItems.add(new BalanceItem(SessionStore.SessionData.get("ttl_mpay_mastercard"), getString(R.string.txt_card_balance)));
            balancePagerAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Opens the ATM page built from api_domain plus "general/atm.html" through
     * BitmapUtils.buildUrl with no parameters, using the same Custom Tab styling as openAbout.
     */
    public final void openAtmMap() {
        try {
            androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();
            builder.setStartAnimations(getActivity(), R.anim.slide_in_right, R.anim.slide_out_left);
            builder.setExitAnimations(getActivity(), android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            builder.setShowTitle(true);
            builder.setToolbarColor(getResources().getColor(R.color.colorRedHome));
            androidx.browser.customtabs.CustomTabsIntent customTabs = builder.build();
            customTabs.intent.setData(Uri.parse(BitmapUtils.buildUrl(new HashMap<String, String>(), getString(R.string.api_domain) + "general/atm.html", true)));
            // Request code 0 matches neither branch in onActivityResult, so closing the tab
            // triggers nothing here.
            startActivityForResult(customTabs.intent, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a new app language: it persists it, updates the resource configuration, flags the
     * change and recreates the host; choosing the current language only shows a toast.
     */
    public final void setLanguage(String lang) {
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // A language-only Locale; it differs from a current locale that has a country, e.g.
        // Locale("en") is not equal to Locale("en", "US"), so the change is applied again in that
        // case.
        Locale newLocale = new Locale(lang);
        if (!conf.locale.equals(newLocale)) {

            // Saved before the configuration changes, so loadPreferences and the recreated
            // activity read the new code.
            Prefs.set(getActivity(),"language",lang);

            conf.setLocale(newLocale);
            res.updateConfiguration(conf, null);
            // Raises SessionStore.languageChanged before the HomeActivity pager is notified, told
            // to force a refresh, and the activity is recreated, in that order.
            SessionStore.languageChanged = true;
            Toast.makeText(getActivity(), getString(R.string.toast_language_change), Toast.LENGTH_LONG).show();
            ((HomeActivity) getActivity()).getPagerAdapter().notifyDataSetChanged();
            ((HomeActivity) getActivity()).getPagerAdapter().setForceRefresh(true);
            ((HomeActivity) getActivity()).recreateActivity();
        } else
            Toast.makeText(getActivity(), getString(R.string.toast_language_already_select), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a new dialog each call: it previews photoBitmap if one is set, else the current
     * avatar, and offers Cancel, Take Photo and, when isChoose is true, Save.
     */
    public final void showUploadDialog(boolean isChoose) {

        View v = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_upload_profile, null, false);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

        uploadImage = v.findViewById(R.id.image);

        uploadGalleryImage = v.findViewById(R.id.imageGalleryPhoto); // image chosen

        // A view inflated with a null root has no parent, so this removal runs only if one exists.
        if (v.getParent() != null) {
            ((ViewGroup) v.getParent()).removeView(v);
        }

        // A pending photo takes priority over the session avatar in the preview.
        if (photoBitmap != null) {
            uploadGalleryImage.setImageBitmap(photoBitmap);
            uploadGalleryImage.setVisibility(View.VISIBLE);
            uploadImage.setVisibility(View.GONE);
        } else {
            uploadGalleryImage.setVisibility(View.GONE);

            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .error(R.drawable.ic_account_circle_white_24dp)
                    .fallback(R.drawable.ic_account_circle_white_24dp);
            Glide
                    .with(getActivity())
                    .load(SessionStore.SessionData.get("avatar"))
                    .apply(options)
                    .into(uploadImage);
        }
        // Not cancelable, so the dialog can only close through one of its buttons and each exit
        // passes through its listener.
        builder.setCancelable(false);
        builder.setView(v);
        // The positive slot carries the Cancel label and the negative slot carries Save; the
        // listeners follow the labels, not the slot names.
        builder.setPositiveButton(getString(R.string.btn_cancel), borrowPesoCallbackCancel);

        if (isChoose) {
            builder.setNegativeButton(getString(R.string.btn_save), borrowPesoCallbackOk);
        }
        // Take Photo first asks the host for permission 3 before showing the source chooser.
        builder.setNeutralButton(getString(R.string.btn_take_photo), borrowPesoCallbackNone);

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts SecurityPinActivity with "from" set to "changePin".
     */
    public final void openChangePin() {
        SessionStore.SessionData.put("from", "changePin");
        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), SecurityPinActivity.class), false);
    }

    /**
     * Uses the same SecurityPinActivity as openChangePin, told apart only by the "pinChallenge"
     * value of "from".
     */
    public final void openPinChallenge() {
        if (canUseFingerprint()) {
            SessionStore.SessionData.put("from", "pinChallenge");
            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), SecurityPinActivity.class), false);
        }
    }

    /**
     * Offers camera, gallery or cancel; the tapped item is matched by comparing its label with the
     * same string resources, so the three labels must differ.
     */
    public final void showPhotoChooser() {
        final CharSequence[] items = { getString(R.string.btn_take_photo),
                getString(R.string.btn_choose_library),
                getString(R.string.btn_cancel)};
        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

        alertDialog.setTitle(getString(R.string.title_select_id_image));
        alertDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    if (items[item].equals(getString(R.string.btn_take_photo))) {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File photoFile = null;
                        try {
                            // The camera needs a file to write into; if creating it throws
                            // IOException, the camera is not launched.
                            photoFile = BitmapUtils.createImageFile();
                            final String AUTHORITY = getActivity().getPackageName() + ".provider";
                            // From API 24 on, a content Uri from FileProvider is required because
                            // file Uris cannot be passed to other apps; the authority is the
                            // package name plus ".provider" and must match a provider with that
                            // authority.
                            photoUri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? FileProvider.getUriForFile(getActivity(), AUTHORITY, photoFile) : Uri.fromFile(photoFile);
                            // Falls back to a file Uri if FileProvider returned null.
                            photoUri = photoUri == null ? Uri.fromFile(photoFile) : photoUri;
                        } catch (IOException ex) {
                            Log.d("unable to make file", "take photo");
                            ex.printStackTrace();
                        }

                        if (photoFile != null)
                        {
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                            // Request code 1 is what onActivityResult treats as a camera result.
                            startActivityForResult(takePictureIntent, 1);
                        }
                    } else if (items[item].equals(getString(R.string.btn_choose_library))) {
                        openGallery();
                    } else if (items[item].equals(getString(R.string.btn_cancel))) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Lets the user pick any image through a system chooser; request code 3 marks a gallery
     * result.
     */
    public final void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), 3);
    }

    /**
     * The camera returns no image in data; the full photo is read from the file behind photoUri.
     * The scaled bitmap becomes the Base64 upload payload, while only a thumbnail of it is kept as
     * the preview.
     */
    public final void handleCameraResult(Intent data) {
        String imagePath = FilePathResolver.getPath(getActivity(), photoUri);
        Bitmap imageBitmap = BitmapUtils.loadScaledBitmap(getActivity(), imagePath);
        photoBase64 = BitmapUtils.encodeBase64(imageBitmap);
        photoBitmap = BitmapUtils.scaleThumbnail(imageBitmap);
    }

    public final void handleGalleryResult(Intent data) {
        // A null result leaves the previous photoBitmap and photoBase64 in place. A failed read
        // clears photoBitmap, so the dialog reopens without Save.
        if (data != null) {
            try {
                // Unlike the camera path, the same full bitmap is used both for the preview and
                // for the Base64 payload.
                photoBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
                photoBase64 = BitmapUtils.encodeBase64(photoBitmap);
            } catch (IOException e) {
                e.printStackTrace();
                photoBitmap = null;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not OK, such as a cancelled camera or picker, are ignored. The camera
        // branch reopens the dialog with Save enabled; the gallery branch enables Save only when a
        // preview bitmap is set.
        if (resultCode == Activity.RESULT_OK) {
            // A camera result always reopens the dialog with Save, even though handleCameraResult
            // checks nothing.
            if (requestCode == 1) {
                handleCameraResult(data);
                showUploadDialog(true);
            }
            if (requestCode == 3) {
                handleGalleryResult(data);
                showUploadDialog(photoBitmap != null);
            }
        }
    }

    /**
     * An empty selection does nothing; the three labels map to "zh", "en" and "ms", and any other
     * label falls to the empty default.
     */
    private void onLanguageDialogDismiss(DialogInterface dialogInterface) {
        if (!((SelectionDialog) languageDialog).getSelectedValue().isEmpty()) {
            // map the chosen language label to its locale code
            switch (((SelectionDialog) languageDialog).getSelectedValue()) {
                case "\u4e2d\u6587":
                    setLanguage("zh");
                    break;
                case "English":
                    setLanguage("en");
                    break;

                case "Malay":
                    setLanguage("ms");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Take Photo shows the chooser only when ensurePermission(3) returns true; otherwise the tap
     * does nothing further here.
     */
    private final DialogInterface.OnClickListener borrowPesoCallbackNone =
            (dialog, which) -> {
                if (((BaseActivity) getActivity()).ensurePermission(3)) {
                    showPhotoChooser();
                }
            };

    /**
     * Save sends the current photoBase64; the dialog closes as any dialog button does.
     */
    private final DialogInterface.OnClickListener borrowPesoCallbackOk =
            (dialog, which) -> {
                uploadProfileImage();
            };

    /**
     * Cancel drops the preview so the next dialog shows the avatar again; photoBase64 is left as
     * it was.
     */
    private final DialogInterface.OnClickListener borrowPesoCallbackCancel =
            (dialog, which) -> {
                photoBitmap = null;
            };

    /**
     * Posts photoBase64 as "image_string" to the api_upload_profile endpoint, tagged
     * "UploadProfile" and queued at Volley's IMMEDIATE priority; the result is decided in
     * onMessage.
     */
    public final void uploadProfileImage() {
        HashMap<String, String> req = new HashMap<>();
        req.put("image_string", photoBase64);

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int code, String type) {
                // The status code is only logged; success or failure is decided in onMessage.
                Log.i("responseCode",""+code);
            }

            @Override
            public void onMessage(String message, String type) {
                // Messages with another type, or a null message, are ignored, and photoBitmap is
                // kept in that case.
                if (type.equalsIgnoreCase("UploadProfile") && message != null) {
                    // Only the reply "00" counts as success; on success the preview is cleared and
                    // refreshProfile reloads the avatar, skipping the caches.
                    if (message.equalsIgnoreCase("00")) {
                        showInfoDialog("", "Upload Profile Photo Successful");
                        photoBitmap = null;
                        refreshProfile();
                    } else {
                        showInfoDialog("", "Upload Profile Photo Failed");
                        // A failed upload also clears the preview, so the next dialog falls back
                        // to the current avatar.
                        photoBitmap = null;
                    }
                }
            }
        }, req, getResources().getString(R.string.api_upload_profile), "UploadProfile", com.android.volley.Request.Priority.IMMEDIATE);

    }

}
