/*
 * Loads a web page into a WebView, choosing and building its URL from the from value and other
 * entries in SessionStore.data plus string resources. onCreateView inflates the layout, initViews
 * picks a branch and calls configureWebView, and loadHomeInfo parses a cached JSON object from
 * Prefs. The WebViewClient passes links with the app's intent prefix to an Android activity or a
 * fallback URL. The WebChromeClient serves the page's file inputs through a dialog offering camera
 * or gallery. filePathCallback is state shared by onShowFileChooser, the dialog and
 * onActivityResult, which either deliver a result or null to it and then clear it.
 */
package app.mytv;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import app.accountselection.AppFragment;
import app.biometric.BitmapUtils;
import app.util.Prefs;
import app.session.SessionStore;
import mpay.apps.mpaywallet.R;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import static android.os.Environment.MEDIA_MOUNTED;
import static android.os.Environment.MEDIA_MOUNTED_READ_ONLY;

public class MyTvRedirectFragment extends AppFragment {

    /**
     * Read once when the fragment object is built; showChooserDialog compares this saved value
     * with the MEDIA_MOUNTED constants.
     */
    public final String storageState = Environment.getExternalStorageState();
    public WebView webView;
    public String url;
    /**
     * Rebuilt in each initViews branch and passed to BitmapUtils.buildUrl together with the base
     * address.
     */
    public HashMap<String,String> requestParams;

    /**
     * Stays null unless pref_home_info exists and parses as JSON.
     */
    public JSONObject homeInfo;

    /**
     * Non-null only while a page file request is waiting for an answer.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * A file: string for the camera's image file; onActivityResult parses it into the result for
     * request code 100.
     */
    public String photoPath;
    public Uri photoUri;

    @Override
    public void onPause() {
        super.onPause();
        // Pause, stop and destroy all clear the WebView, so history and cache are dropped whenever
        // the fragment leaves the foreground.
        clearWebView();
    }

    @Override
    public void onStop() {
        super.onStop();
        clearWebView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri[] results = null;
        // 100: camera capture, 1: file picker
        if (requestCode == 100) {
            // A cancelled or failed activity still answers the page, with null, via
            // cancelFileCallback.
            if (resultCode != Activity.RESULT_OK) {
                cancelFileCallback();
                return;
            }
            Log.i("test","testOK");
            if (filePathCallback == null){
                return;
            }

            // The camera writes into the file named by EXTRA_OUTPUT, so the result is built from
            // the saved photoPath, not from the returned Intent.
            results = new Uri[]{Uri.parse(photoPath)};
            filePathCallback.onReceiveValue(results);

        } else if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK) {
                cancelFileCallback();
                return;
            }

            if (filePathCallback == null){
                return;
            }

            // parseResult turns the picker's Intent into a Uri array, or null when it carries no
            // data.
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        } else {
            // Other request codes leave filePathCallback untouched.
            return;
        }
        // Cleared after delivery so the same callback is never answered twice.
        filePathCallback = null;


    }


    /**
     * Turns off caching so each load fetches fresh content, and turns on JavaScript, DOM storage
     * and script-opened windows for the page. The two clients are attached before loadUrl so the
     * first load already goes through them.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void configureWebView(String url, WebView webView) {

        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.loadUrl(url);

    }

    /**
     * Hands non-http links that start with the intent prefix to Android; returning false lets the
     * WebView load every other URL itself.
     */
    public WebViewClient webViewClient = new WebViewClient() {

        // True only when the URL text starts with file:.
        public boolean isFileUrl(String url) {
            if (url.startsWith("file:")) return true;
            return false;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            isFileUrl(url);
            return super.shouldInterceptRequest(view, request);

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        // String overload for older WebView versions; the request-based overload below repeats the
        // same steps, so a change to the rule belongs in both.
        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Anything starting with http, which includes https, skips this block and ends in
            // return false.
            if (!url.startsWith("http") && !url.startsWith("https")) {
                String intentor = "example.apps.wallet.scheme://app.example?";

                if (url.startsWith(intentor)) {
                    try {
                        Context context = view.getContext();
                        // Intent.parseUri turns the URL into an Intent; the fallback address below
                        // can only come from that Intent's extras.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                        if (intent != null) {
                            // Marked browsable and stripped of any explicit component and
                            // selector, so resolution only matches activities that accept
                            // browsable links through their intent filters.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            // Stops the WebView from trying to load the custom-scheme URL itself.
                            view.stopLoading();

                            PackageManager packageManager = context.getPackageManager();
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

                            // MATCH_DEFAULT_ONLY needs an activity with the DEFAULT category;
                            // without one, the browser_fallback_url extra, if present, is loaded
                            // in this WebView instead.
                            if (info != null) {
                                context.startActivity(intent);
                            } else {
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                if (fallbackUrl != null) {
                                    Log.i("fallbackurl",fallbackUrl);

                                    view.loadUrl(fallbackUrl);
                                }
                            }

                            // True tells the WebView the navigation was handled, even when neither
                            // an activity nor a fallback was found.
                            return true;
                        }
                    } catch (URISyntaxException e) {
                        // A malformed URL falls through to return false, so the WebView tries to
                        // load it.
                        e.printStackTrace();
                    }
                }
            }

            return false;
        }




        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            String intentor = "example.apps.wallet.scheme://app.example?";

            if (!url.startsWith("http") && !url.startsWith("https")) {
                if (url.startsWith(intentor)) {
                    try {
                        Context context = view.getContext();
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            view.stopLoading();

                            PackageManager packageManager = context.getPackageManager();
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

                            if (info != null) {
                                context.startActivity(intent);
                            } else {
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                if (fallbackUrl != null) {
                                    Log.i("fallbackurl",fallbackUrl);

                                    view.loadUrl(fallbackUrl);
                                }
                            }

                            return true;
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }

            return false;
        }


    };

    public WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            Log.i("progressing",""+newProgress);

        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // An empty VM policy replaces the current one, turning off StrictMode checks such as
            // file URI exposure, so the file: Uri in EXTRA_OUTPUT can reach the camera app.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            // Double check that we don't have any existing callbacks
            if (MyTvRedirectFragment.this.filePathCallback != null) {
                // An older request is answered with null before the new one is stored.
                MyTvRedirectFragment.this.filePathCallback.onReceiveValue(null);
                MyTvRedirectFragment.this.filePathCallback = null;
            }

            MyTvRedirectFragment.this.filePathCallback = filePathCallback;

            showChooserDialog();

            // Returning true means this fragment owns the callback and must answer it, through the
            // dialog or onActivityResult.
            return true;
        }
    };

    public final void showChooserDialog(){
        // Choices are matched by their localized text, so these three string resources must stay
        // distinct.
        final CharSequence[] items = {getString(R.string.btn_take_photo),getString(R.string.btn_choose_library),getString(R.string.btn_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Item Chooser");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                try {
                    if (items[item].equals(getString(R.string.btn_take_photo))) {

                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        File imageFile = null;
                        try {
                            // The new file is kept twice: photoPath as a file: string for the
                            // result and photoUri for EXTRA_OUTPUT.
                            imageFile = BitmapUtils.createImageFile();

                            // Each branch sets photoPath to file: followed by the file's absolute
                            // path.
                            if (!MEDIA_MOUNTED.equals(storageState) && !MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    photoPath = "file:" + imageFile.getAbsolutePath();
                                } else {
                                    photoPath = "file:" + imageFile.getAbsolutePath();
                                }

                                Uri newPhotoUri = Uri.fromFile(imageFile);
                                if (newPhotoUri == null) {
                                    photoPath = "file:" + imageFile.getAbsolutePath();
                                }
                            } else {
                                photoPath = "file:" + imageFile.getAbsolutePath();
                            }

                            photoUri = Uri.fromFile(imageFile);
                        } catch (IOException e) {
                            Log.d("unable to make file", "take photo");
                            e.printStackTrace();
                        }

                        // If createImageFile threw, no camera is launched and the page gets null
                        // instead.
                        if (imageFile != null) {
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                            startActivityForResult(takePictureIntent, 100);
                        } else {
                            cancelFileCallback();
                        }

                    } else if (items[item].equals(getString(R.string.btn_choose_library))) {

                        Intent filePickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        filePickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        filePickerIntent.setType("image/*");
                        // The picker Intent is wrapped in a system chooser; its result returns to
                        // onActivityResult with request code 1.
                        MyTvRedirectFragment.this.startActivityForResult(Intent.createChooser(filePickerIntent, "File Chooser"), 1);

                    } else if (items[item].equals(getString(R.string.btn_cancel))) {

                        dialog.dismiss();
                        cancelFileCallback();

                    }
                }catch (Exception e){
                    // Any exception while handling a choice answers the page with null, so the
                    // request isn't left pending.
                    e.printStackTrace();
                    cancelFileCallback();
                }
            }
        });

        // Back press or a touch outside cancels the dialog, and the page still receives null.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelFileCallback();
            }
        });
        builder.show();
    }

    /**
     * With no request pending it does nothing, so repeated calls have no further effect.
     */
    private void cancelFileCallback() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    /**
     * Drops history, remembered SSL choices and the cache including disk files, then blanks the
     * view. webView is used without a null check, so initViews must have run first.
     */
    public final void clearWebView() {
        webView.clearHistory();
        webView.clearSslPreferences();
        webView.clearCache(true);
        webView.clearView();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_my_tvredirect, container, false);

        initViews(v);

        loadHomeInfo();



        return v;
    }

    /**
     * A stored string that is not valid JSON is logged and leaves homeInfo as it was.
     */
    public final void loadHomeInfo(){
        try {

            if (Prefs.getString(getActivity(), "pref_home_info") != null) {
                homeInfo = new JSONObject(Prefs.getString(getActivity(), "pref_home_info"));
                Log.i("uid sharedpreferences", homeInfo.optString("uid"));

            }

        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearWebView();
    }

    /**
     * Looks up the WebView, then uses from to pick the page. mytv_chosen_redirect and
     * mytv_ladning_redirect send uid and choice to api_domain plus mytv_url; mytv_payment_redirect
     * sends acc_id, wallet_request_id and card_token to api_domain plus mytv_payment_url. A
     * missing or unmatched from value leaves the WebView with no URL loaded.
     */
    public final void initViews(View v){
        webView = v.findViewById(R.id.webview);

        if(SessionStore.data.get("from") != null){
            Log.i("from where webview",SessionStore.data.get("from"));

            //for webview request
            switch (SessionStore.data.get("from")) {
                case "mytv_chosen_redirect":
                    requestParams = new HashMap<>();
                    Log.i("uid",String.valueOf(SessionStore.data.get("uid")));
                    requestParams.put("uid",SessionStore.data.get("uid"));
                    requestParams.put("choice",SessionStore.data.get("choice"));

                    url = BitmapUtils.buildUrl(requestParams,getResources().getString(R.string.api_domain)+getResources().getString(R.string.mytv_url),true);
                    configureWebView(url, webView);
                    break;

                case "mytv_ladning_redirect":
                    requestParams = new HashMap<>();
                    requestParams.put("uid",SessionStore.data.get("uid"));
                    // This branch sends an empty choice, where the chosen branch forwards the
                    // user's selection.
                    requestParams.put("choice","");

                    // The language pref maps en to en, zh to cn and ms to my; any other value adds
                    // no lang parameter.
                    if (Prefs.getString(getActivity(), "language") != null) {
                        if (Prefs.getString(getActivity(), "language").equals("en")) {
                            requestParams.put("lang","en");
                        } else if (Prefs.getString(getActivity(), "language").equals("zh")) {
                            requestParams.put("lang","cn");
                        } else if (Prefs.getString(getActivity(), "language").equals("ms")) {
                            requestParams.put("lang","my");
                        }
                    }
                    url = BitmapUtils.buildUrl(requestParams,getResources().getString(R.string.api_domain)+getResources().getString(R.string.mytv_url),true);
                    configureWebView(url, webView);
                    break;

                case "mytv_payment_redirect":
                    requestParams = new HashMap<>();
                    requestParams.put("acc_id",SessionStore.data.get("accountId"));
                    requestParams.put("wallet_request_id",SessionStore.data.get("wallet_request_id"));
                    requestParams.put("card_token",SessionStore.data.get("card_token"));
                    url = BitmapUtils.buildUrl(requestParams,getResources().getString(R.string.api_domain)+getResources().getString(R.string.mytv_payment_url),true);
                    // Only this branch encodes spaces left in the built URL, so a value such as a
                    // b reaches the server as a%20b.
                    configureWebView(url.replace(" ","%20"), webView);
                    break;
            }
        }
    }

}
