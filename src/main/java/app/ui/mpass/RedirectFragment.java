/*
 * Loads redirect_url from SessionStore into a WebView with caching turned off and JavaScript and
 * DOM storage turned on, and then watches the page's navigation. Web links load inside the
 * WebView. A link that begins with the wallet deep-link prefix is turned into an Intent and handed
 * to a matching activity; if no activity matches, the Intent's browser_fallback_url extra loads
 * instead. Both shouldOverrideUrlLoading overloads apply the same steps, one for the string
 * callback and one for the request callback. The chrome client only logs alerts and load progress
 * and otherwise keeps WebView's default behaviour.
 */
package app.ui.mpass;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.accountselection.BaseFragment;
import app.session.SessionStore;

import java.net.URISyntaxException;

import mpay.apps.mpaywallet.R;

public class RedirectFragment extends BaseFragment {

    public WebView webView;

    public RedirectFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_m_pass_redirect, container, false);

        webView = view.findViewById(R.id.webview);

        // Settings and clients are applied inside loadRedirectUrl before loadUrl, so the first
        // page already uses them.
        loadRedirectUrl(SessionStore.sessionData.get("redirect_url"), webView);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void loadRedirectUrl(String url, WebView webView) {

        WebSettings webSettings = webView.getSettings();
        // LOAD_NO_CACHE sends every load to the network, so the redirect page is fetched fresh on
        // each visit.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Both clients are field initialisers created with the fragment, so they already exist
        // when this runs.
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        webView.loadUrl(url);
    }

    public WebViewClient webViewClient = new WebViewClient() {

        public boolean isFileUrl(String apiUrl) {
            return apiUrl.startsWith("file:");
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String apiUrl) {
            return super.shouldInterceptRequest(view, apiUrl);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            isFileUrl(request.getUrl().toString());
            return super.shouldInterceptRequest(view, request);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String apiUrl) {

            // Returning false lets the WebView load the URL itself; returning true tells it the
            // URL has been handled here.
            boolean override = false;

            // Only the app's own deep-link scheme is handed to an activity
            if (!apiUrl.startsWith("http") && !apiUrl.startsWith("https") &&
                    apiUrl.startsWith("walletapp.scheme://wallet.example?")) {

                override = true;

                try {

                    Context context = view.getContext();
                    // The browser_fallback_url extra used below is read from the Intent built from
                    // this URL.
                    Intent intent = Intent.parseUri(apiUrl, 1);

                    if (intent != null) {
                        // Clearing the component and selector means the activity is chosen by
                        // normal intent resolution, not by a target named inside the URL.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        // Stops the WebView's own attempt at the deep link before an activity
                        // starts or the fallback loads.
                        view.stopLoading();
                        PackageManager packageManager = context.getPackageManager();
                        ResolveInfo info =
                                packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (info != null) {
                            context.startActivity(intent);
                        } else {
                            // With no matching activity, the fallback URL loads in this WebView if
                            // there is one. Without it, nothing more happens, but the URL still
                            // counts as handled.
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            if (fallbackUrl != null) {
                                Log.i("fallbackurl", fallbackUrl);
                                view.loadUrl(fallbackUrl);
                            }
                        }
                    } else {
                        override = false;
                    }
                } catch (URISyntaxException e) {
                    // A malformed deep link is not claimed, so the WebView goes on to load it
                    // itself.
                    override = false;
                    e.printStackTrace();
                }
            }
            return override;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            boolean override = false;
            // The same steps as the string overload, with the URL read from the request.
            String url = request.getUrl().toString();
            if (!url.startsWith("http") && !url.startsWith("https") &&
                    url.startsWith("walletapp.scheme://wallet.example?")) {

                override = true;

                try {

                    Context context = view.getContext();
                    Intent intent = Intent.parseUri(url, 1);

                    if (intent != null) {
                        intent.setComponent(null);
                        intent.setSelector(null);
                        view.stopLoading();
                        PackageManager packageManager = context.getPackageManager();
                        ResolveInfo info =
                                packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (info != null) {
                            context.startActivity(intent);
                        } else {
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            if (fallbackUrl != null) {
                                Log.i("fallbackurl", fallbackUrl);
                                view.loadUrl(fallbackUrl);
                            }
                        }

                    } else {
                        override = false;
                    }
                } catch (URISyntaxException e) {
                    override = false;
                    e.printStackTrace();
                }
            }
            return override;
        }
    };

    /**
     * Each override defers to the default WebChromeClient behaviour; only alerts and progress are
     * logged as well.
     */
    public WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
            Log.i("msg", "" + message);
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return super.onJsBeforeUnload(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // newProgress runs from 0 to 100 as the page loads.
            Log.i("progressing", "" + newProgress);
        }
    };

}
