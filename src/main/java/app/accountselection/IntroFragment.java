/*
 * Shows the intro screen: a ViewPager of slides with a row of page dots, and two buttons whose
 * labels and targets depend on whether an OTP secret is stored. While it binds views, it reads the
 * installed version name and sends it to the latest-version endpoint. The reply sets latestFlag
 * and minimumVersion and may show an update dialog. Both buttons stay inert until that reply has
 * set minimumVersion, and while a forced update is pending they re-run the check instead of
 * navigating. The adapter and the dots share the slides list, which bindViews fills before the
 * adapter is attached.
 */
package app.accountselection;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.otp.OtpPreferences;
import app.util.Prefs;
import app.session.SessionStore;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.RegisterActivity;
import mpay.apps.mpaywallet.activities.ReloginActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroFragment extends BaseFragment {

    /**
     * Backing list for both the adapter's page count and the number of dots; bindViews refills it
     * every time the view is created.
     */
    List<SlideItem> slides = new ArrayList<>();
    ViewPager viewPager;
    LinearLayout dotsLayout;
    /**
     * One ImageView per slide, rebuilt on every page change, with each index matching a pager
     * position.
     */
    public ImageView[] dots;
    SlidePagerAdapter slideAdapter;
    Button registerButton, loginButton;

    TextView versionText;
    private int requestCode = 1001;

    /**
     * versionName comes from the package manager. minimumVersion and latestFlag stay null until a
     * version reply containing islatest is parsed, and the button handler treats a null
     * minimumVersion or versionName as not ready.
     */
    String versionName, minimumVersion, latestFlag;

    /**
     * Holds one slide's drawable for the pager.
     */
    private class SlideItem {

        private Drawable image;

        public SlideItem(Drawable image) {
            this.image = image;
        }

        public Drawable getImage() {
            return image;
        }
    }

    /**
     * Pages through the slides list, inflating one slide layout per position and using that view
     * itself as the page key.
     */
    private class SlidePagerAdapter extends PagerAdapter {

        Context context;
        LayoutInflater inflater;

        public SlidePagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view as the key, so an identity comparison
            // matches a page to its view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            inflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.slide_adapter, container, false);

            ImageView img = view.findViewById(R.id.slide_imageview);

            // Glide decodes the drawable as RGB_565 and scales it to fit within 400 by 600 pixels,
            // keeping the aspect ratio through fitCenter.
            Glide.with(getActivity())
                    .load(slides.get(position).getImage())
                    .apply(new RequestOptions()
                            .encodeFormat(Bitmap.CompressFormat.PNG)
                            .format(DecodeFormat.PREFER_RGB_565)
                            .override(400, 600)
                            .fitCenter())
                    .into(img);
            img.setImageDrawable(slides.get(position).getImage());
            // ViewPager expects instantiateItem to attach the view it returns, and destroyItem
            // later removes that same view.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the root of the inflated slide layout, cast to ConstraintLayout before
            // removal.
            container.removeView((ConstraintLayout) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and re-instantiate every page whenever the
            // adapter reports a data change, rather than keeping existing pages.
            return POSITION_NONE;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View receiverlayout = inflater.inflate(R.layout.fragment_slide, container, false);

        bindViews(receiverlayout);

        return receiverlayout;
    }

    private void bindViews(View view) {

        ConstraintLayout bottomlayout = view.findViewById(R.id.bottomlayout);
        viewPager = view.findViewById(R.id.slide_viewPager);
        dotsLayout = view.findViewById(R.id.dots_viewpager);
        registerButton = view.findViewById(R.id.btn_reg);
        loginButton = view.findViewById(R.id.btn_login);
        versionText = view.findViewById(R.id.tvVersion);

        // Lets neighbouring pages draw into the pager's padding area.
        viewPager.setClipToPadding(false);

        slideAdapter = new SlidePagerAdapter(getActivity());

        // The fragment keeps its list when the view is recreated, so clearing it first stops
        // slides piling up when onCreateView runs again. With the single slide added here, the
        // pager has one page and one dot.
        slides.clear();
        slides.add(new SlideItem(getResources().getDrawable(R.drawable.screen_00)));

        viewPager.setAdapter(slideAdapter);

        // Draws the dots for position 0 before any page change event arrives; after that,
        // pageChangeListener redraws them.
        rebuildDots(0);
        viewPager.addOnPageChangeListener(pageChangeListener);
        loginButton.setOnClickListener(buttonClickListener);
        registerButton.setOnClickListener(buttonClickListener);

        // Without a stored account the login button offers an account reset instead
        if (!isAccountAbsent()) {
            registerButton.setText(getText(R.string.btn_reset_account));
            loginButton.setText(getText(R.string.btn_login));
        } else {
            registerButton.setText(getText(R.string.btn_register));
            loginButton.setText(getText(R.string.btn_reset_account));
        }

        // Seeds intro_popup with "false" only when it is absent or empty, leaving any stored value
        // as it is.
        if (Prefs.getValue(getActivity(), "intro_popup") == null ||
                Prefs.getValue(getActivity(), "intro_popup").isEmpty()) {
            Prefs.setValue(getActivity(), "intro_popup", "false");
        }
        // checkLatestVersion assigns versionName synchronously before sending its request, so the
        // label normally shows the installed version. If the package lookup failed and versionName
        // is still null, the value an earlier run stored under version_name is shown instead.
        checkLatestVersion();
        versionText.setText(getString(R.string.ver).concat(versionName == null ? Prefs.getValue(getActivity(), "version_name") : versionName));
    }

    /**
     * True when the stored OTP secret is null or empty; both the button labels and the button
     * targets branch on it.
     */
    private boolean isAccountAbsent() {
        return OtpPreferences.getSecret(getActivity()) == null ||
                OtpPreferences.getSecret(getActivity()).isEmpty();
    }

    /**
     * Both buttons share this handler and the same gate. Nothing happens until the version reply
     * has arrived. When islatest is "0" and isAppVersionOutdated is true for the store minimum,
     * the version check runs again instead of navigating, which can show the update dialog again.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_reg:
                    if (minimumVersion == null || versionName == null) {
                        return;
                    }
                    if (latestFlag.equalsIgnoreCase("0") && isAppVersionOutdated(minimumVersion)) {
                        checkLatestVersion();
                        return;
                    }
                    // With a stored secret, the register button is labelled as an account reset
                    // and opens ReloginActivity; without one, it opens registration.
                    if (!isAccountAbsent()) {
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), ReloginActivity.class), false);
                    } else {
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), RegisterActivity.class), false);
                    }
                    break;
                case R.id.btn_login:
                    if (minimumVersion == null || versionName == null) {
                        return;
                    }
                    if (latestFlag.equalsIgnoreCase("0") && isAppVersionOutdated(minimumVersion)) {
                        checkLatestVersion();
                        return;
                    }

                    if (!isAccountAbsent()) {
                        // Marks the session with from = login before opening the PIN screen.
                        // Without a secret, this button is labelled as a reset and opens
                        // ReloginActivity.
                        SessionStore.data.put("from", "login");
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), SecurityPinActivity.class), false);
                    } else {
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), ReloginActivity.class), false);
                    }

                    break;
            }
        }
    };


    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Rebuilds the whole dot row so that only the newly selected page's dot is filled.
            rebuildDots(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void rebuildDots(int selected) {

        // The array and layout are rebuilt from scratch, so the dot count always equals
        // slides.size(), and selected must be below it whenever the list is not empty. Example:
        // with three slides and selected 1, dots 0 and 2 get pin_dot and dot 1 gets
        // pin_dot_filled.
        dots = new ImageView[slides.size()];
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(getActivity());
            dots[i].setImageDrawable(getResources().getDrawable(R.drawable.pin_dot));
            // The same padding resource on all four sides spaces the dots evenly.
            dots[i].setPadding(
                    getResources().getDimensionPixelOffset(R.dimen.slide_dots_padding),
                    getResources().getDimensionPixelOffset(R.dimen.slide_dots_padding),
                    getResources().getDimensionPixelOffset(R.dimen.slide_dots_padding),
                    getResources().getDimensionPixelOffset(R.dimen.slide_dots_padding));
            dotsLayout.addView(dots[i]);
        }
        // Skips the fill when there are no slides, because dots[selected] would then be out of
        // range.
        if (dots.length > 0) {
            dots[selected].setImageDrawable(getResources().getDrawable(R.drawable.pin_dot_filled));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen repeats the location check.
        checkLocationEnabled();
    }

    private void checkLatestVersion() {
        try {
            final HashMap<String, String> param = new HashMap<>();
            // versionName is read and stored under version_name before the request is built, so
            // the version label can show it even if no reply arrives.
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            Prefs.setValue(getActivity().getApplicationContext(), "version_name", versionName);
            param.put("version", versionName);
            param.put("platform", "android");
            // Only a non-empty message passed to onMessage is parsed. onStatusUpdate does nothing,
            // so any result delivered there leaves latestFlag and minimumVersion as they were.
            ApiRequests post = new ApiRequests(new StatusCallback() {
                @Override
                public void onStatusUpdate(String statusUpdate, int statusUpdateCode, String aliasname) {
                }

                @Override
                public void onMessage(String message, String json_response) {
                    if (message != null && message.length() > 0) {
                        handleVersionResponse(message);
                    }
                }
            }, param, getResources().getString(R.string.api_app_latest_vrersion), "", Request.Priority.NORMAL);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is only logged; versionName keeps its previous value and no
            // request is built.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the reply only when it has an islatest key; otherwise nothing changes. If islatest is
     * "0" and the install is outdated, the dialog has the cancel flag off and an empty cancel
     * label. If it is "1", nothing is shown. Any other value, including "0" when the install is
     * not outdated, shows the same message with a later button.
     */
    public void handleVersionResponse(String message) {
        try {
            JSONObject root = new JSONObject(message);
            if (root.has("islatest")) {
                latestFlag = root.getString("islatest");
                // optString yields an empty string, not null, when android_store_minimum is
                // missing, and an empty string counts as ready for the button gate.
                minimumVersion = root.optString("android_store_minimum");

                String msg, cancelstring = "";
                boolean cancel = false;
                DialogInterface.OnClickListener listener = null;
                if (latestFlag.equalsIgnoreCase("0") && isAppVersionOutdated(minimumVersion)) {
                    msg = getResources().getString(R.string.message_new_version);
                    cancelstring = "";
                    listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button acts, opening the store details page for
                            // the fixed package id; the non-forced listener below does the same.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Uri link = Uri.parse("market://details?id=" + "com.example.demoapp");
                                openStoreLink(link);
                            }
                        }
                    };
                } else if (latestFlag.equalsIgnoreCase("1")) {
                    return;
                } else {
                    cancel = true;
                    msg = getResources().getString(R.string.message_new_version);
                    cancelstring = getResources().getString(R.string.btn_later);
                    listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Uri link = Uri.parse("market://details?id=" + "com.example.demoapp");
                                openStoreLink(link);
                            }
                        }
                    };
                }

                // Both dialog variants share this call and differ only in the cancel flag and
                // cancel label built above.
                showConfirmDialog("New Version", msg, true,
                        "Update Now", cancel, cancelstring, false, false, "", listener);

            }
        } catch (JSONException e) {
            // A reply that is not valid JSON fails in the constructor, so it is only logged and
            // the fields stay unchanged.
            e.printStackTrace();
        }
    }

    public void openStoreLink(Uri link) {
        // Opens the market link with whichever app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(link);
        startActivity(intent);
    }
}
