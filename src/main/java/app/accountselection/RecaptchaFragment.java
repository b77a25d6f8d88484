/*
 * Shows a captcha page in a web view and, after the user completes it, sends the registration data
 * gathered earlier to the upload endpoint. The page is loaded from the API domain with JavaScript
 * enabled and a bridge object exposed under the name "Android". Pressing continue runs the page's
 * check in the web view, which hands the token back to JsBridge.onData. A usable token is stored
 * in the shared session map and triggers submitRegistration, which builds its parameters entirely
 * from that map. Links that leave the API domain's host and scheme are handed to an external app
 * instead of loading here.
 */
package app.accountselection;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.util.Prefs;
import app.session.SessionStore;

import com.android.volley.Request;

import java.util.HashMap;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.ui.ScrollableWebview;

public class RecaptchaFragment extends AppFragment  {

    // Properties
    public String recaptchaToken = "";

    // Views
    public ScrollableWebview webView;
    public Button continueButton;

    // Core

    public WebChromeClient chromeClient = new WebChromeClient() {
        // Alerts and load progress are only logged; these handlers and the other dialog handlers
        // keep the default behaviour by calling super.
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.i("msg", message + "");
            return super.onJsAlert(view, url, message, result);
        }

        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return super.onJsBeforeUnload(view, url, message, result);
        }

        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            Log.i("progressing", newProgress + "");
        }
    };

    public WebViewClient webViewClient = new WebViewClient() {

        public boolean isFileUrl(String url) {
            return url.startsWith("file:");
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            String url = request.getUrl().toString();
            boolean isFile = isFileUrl(url);


            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            String url = request.getUrl().toString();
            if (!url.startsWith("http") && url.startsWith("https")) {
            }

            // Both overloads use openIfExternal: false lets the web view load the link itself,
            // true means it was handed off.
            return openIfExternal(view, request.getUrl());
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.startsWith("http") && url.startsWith("https")) {
            }

            return openIfExternal(view, Uri.parse(url));
        }
    };

    /**
     * Host and scheme are compared with api_domain ignoring case; a link on the same host but
     * using http when the domain uses https is still treated as external.
     */
    private boolean openIfExternal(WebView view, Uri uri) {
        Uri base = Uri.parse(getResources().getString(R.string.api_domain));
        if (base.getHost() != null && base.getHost().equalsIgnoreCase(uri.getHost())
                && base.getScheme() != null && base.getScheme().equalsIgnoreCase(uri.getScheme())) {
            // Same-domain links, including the captcha page itself, stay inside the web view.
            return false;
        }
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // With no app to open the link, the trace is printed and true is still returned, so
            // the web view does not load it either.
            e.printStackTrace();
        }
        return true;
    }

    public void loadRecaptcha(String url, ScrollableWebview recaptchaWebView) {

        WebSettings webSettings = recaptchaWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        // Needed both for the captcha page's scripts and for the javascript: URL the continue
        // button loads to call checkRecaptcha.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // The bridge name must match the "Android.onData" call in the continue button's script, or
        // the token never reaches JsBridge.
        recaptchaWebView.addJavascriptInterface(new JsBridge(), "Android");

        recaptchaWebView.setWebViewClient(webViewClient);
        recaptchaWebView.setWebChromeClient(chromeClient);

        // A secure page may not load insecure subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Clients are set before this first load so even the initial navigation passes through
        // openIfExternal.
        recaptchaWebView.loadUrl(url);


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_re_captca_web, container, false);

        bindViews(view);
        return view;
    }


    public final void bindViews(final View view) {
        ((BaseActivity) this.getActivity()).setToolbarTitle("reCaptcha-Liveliness");

        webView = view.findViewById(R.id.recaptcha_wv);
        continueButton = view.findViewById(R.id.btnContinue);

        // The two resource strings are joined with no separator, so any slash between them must
        // come from the resources themselves.
        loadRecaptcha(getResources().getString(R.string.api_domain) + getResources().getString(R.string.api_recaptcha_test), webView);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page's checkRecaptcha() result is passed back to JsBridge.onData
                webView.loadUrl("javascript:Android.onData(checkRecaptcha())");
            }
        });

    }

    // Validations
    public final boolean validateToken() {
        // Null and empty both count as unverified and show the prompt instead of submitting.
        if (recaptchaToken == null || recaptchaToken.isEmpty()) {
            showInfoDialog("", "Please verify your recaptcha before continue");
            return false;
        }
        return true;
    }

    public static boolean canSubmit(RecaptchaFragment object) {
        return object.validateToken();
    }


    public static void proceedWithRegistration(RecaptchaFragment object) {
        object.submitRegistration();
    }

    public final class JsBridge {
        @JavascriptInterface
        public void onData(String token) {
            // A null result gets its own prompt; an empty string passes here but then fails
            // validateToken, which shows the "verify your recaptcha" dialog.
            if(token != null) {
                Log.i("recaptcha token : ", token);
                recaptchaToken = token;
                if (canSubmit(RecaptchaFragment.this))
                {

                    // submitRegistration reads the token from the session map, not from
                    // recaptchaToken, so it must be stored before the call.
                    SessionStore.sessionData.put("live_test_data", recaptchaToken);
                    proceedWithRegistration(RecaptchaFragment.this);
                }
            }
            else
            {
                showInfoDialog("", "please verify you are humann!");
            }
        }
    }

    public final void submitRegistration() {
        // popAndResetStack runs before the request, and each callback path later calls
        // popIfNeeded.
        popAndResetStack();

        Log.i("Bundle data", SessionStore.sessionData.keySet().toString());
        HashMap<String, String> params = new HashMap<>();
        params.put("idImageName", SessionStore.sessionData.get("idImageName"));
        params.put("idImgString", SessionStore.sessionData.get("idImgString"));
        // Unlike the other image names, which are read directly from the session, this one is
        // built by buildFileName from the stored ID number.
        params.put("utilityImageName", buildFileName(SessionStore.sessionData.get("IDno"), false, true, false, false));
        params.put("utilityImgString", SessionStore.sessionData.get("utilityImgString"));
        params.put("userName", SessionStore.sessionData.get("userName"));
        params.put("mobileNo", SessionStore.sessionData.get("mobileNo"));
        params.put("IDno", SessionStore.sessionData.get("IDno"));
        params.put("isAdult", SessionStore.sessionData.get("isAdult"));
        params.put("motherMaidenName", SessionStore.sessionData.get("motherMaidenName"));
        params.put("address", SessionStore.sessionData.get("address"));
        params.put("postcode", SessionStore.sessionData.get("postcode"));
        params.put("city", SessionStore.sessionData.get("city"));
        params.put("ekyc_id", SessionStore.sessionData.get("ekyc_id"));
        params.put("state", SessionStore.sessionData.get("state"));
        params.put("province", SessionStore.sessionData.get("province"));
        params.put("add_country", SessionStore.sessionData.get("add_country"));

        // "nationality" wins when present; "doc_nationality" is used only when it is absent.
        if (SessionStore.sessionData.get("nationality") == null) {
            params.put("country", SessionStore.sessionData.get("doc_nationality"));
        } else {
            params.put("country", SessionStore.sessionData.get("nationality"));
        }

        params.put("selfieImageName", SessionStore.sessionData.get("selfieImageName"));
        params.put("selfieImgString", SessionStore.sessionData.get("selfieImgString"));

        // Always sent as the string "true" alongside the token stored under live_test_data.
        params.put("live_test", "true");
        params.put("live_test_data", SessionStore.sessionData.get("live_test_data"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String method, int responseCode, String errorMsg) {
                // Every status error shows the same text: a toast for 401, a dialog for any other
                // code.
                popIfNeeded();
                Log.i("responseCode", "" + responseCode);
                if (responseCode == 401) {
                    Toast.makeText(getActivity(), "Failed to upload id image.", Toast.LENGTH_LONG).show();
                } else {
                    showInfoDialog("", "Failed to upload id image.");
                }
            }

            @Override
            public void onMessage(String message, String method) {
                popIfNeeded();
                try {
                    // Only the exact success message (ignoring case) for the UploadImage request
                    // is acted on; any other message gives the user no feedback.
                    if (method.equalsIgnoreCase("UploadImage")) {
                        if (message.equalsIgnoreCase("File uploaded Successfully.")) {
                            // The completion flag is written to preferences only when session
                            // tracking of registration is on.
                            if(SessionStore.trackRegistration) Prefs.putString(getActivity(), "register_completed","true");
                            if (SessionStore.sessionData.get("photopath_uri") != null) {
                                SessionStore.sessionData.remove("photopath_uri");
                            }
                            showConfirmDialog("", message, true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            // -1 is DialogInterface.BUTTON_POSITIVE, so only the
                                            // OK button goes to the home screen in a cleared task.
                                            if(which == -1) {
                                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class),true);
                                            }
                                        }
                                    }

                            );
                        }
                    }
                } catch (Exception e) {
                    // Any exception while handling the reply is printed after popIfNeeded is
                    // called again.
                    popIfNeeded();
                    e.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_uploadImg), "UploadImage", Request.Priority.HIGH);
    }
}
