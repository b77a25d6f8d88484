/*
 * Shows a marketplace web page in a WebView, with a progress bar that appears while a page loads
 * and hides at 100 percent. JavaScript is on and caching is off. On the request-based callback,
 * links with the app's own scheme prefix are turned into intents and handed to a matching
 * activity, or the intent's browser_fallback_url is loaded when none resolves. All other links
 * load in the WebView.
 */
package app.wallet.core.fragments.marketplace;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.accountselection.BaseFragment;

import java.net.URISyntaxException;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

public class MarketplaceFragment extends BaseFragment {

    public WebView webView;
    public ProgressBar progressBar;

    public final void setupWebView(View v) {

        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.txt_buy_malaysia));

        webView = v.findViewById(R.id.webview);
        progressBar = v.findViewById(R.id.pB1);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Shows the bar again when a new load reports under 100 after an earlier load hid
                // it.
                if (newProgress < 100 && getProgressBar(MarketplaceFragment.this).getVisibility() == ProgressBar.GONE) {
                    getProgressBar(MarketplaceFragment.this).setVisibility(ProgressBar.VISIBLE);
                }

                getProgressBar(MarketplaceFragment.this).setProgress(newProgress);
                // At 100 the bar is hidden until the next load reports progress.
                if (newProgress == 100) {
                    getProgressBar(MarketplaceFragment.this).setVisibility(ProgressBar.GONE);
                }

            }

        });

        String url = "https://marketplace.example/marketplace/";
        webView.loadUrl(url);
        //Settings
        WebSettings webSettings = webView.getSettings();
        // Pages are fetched from the network rather than the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            // Links using the app's own scheme are opened as intents instead of in the page
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String url = uri.toString();

                Context context = view.getContext();
                // Only URLs with the app's scheme prefix are handled here; any other URL returns
                // false so the WebView loads it itself.
                if (!url.startsWith("http") && !url.startsWith("https") && url.startsWith("mpay.apps.mpaywallet.scheme://mpay?")) {

                    Intent intent = null;

                    try {
                        // URI_INTENT_SCHEME parses an intent URI including its extras; a
                        // URISyntaxException skips to return false.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // Narrowed before launch: BROWSABLE category, no explicit component or
                            // selector, and no URI permission grant flags. This way the link can
                            // only reach activities that accept browsable intents and cannot grant
                            // URI access.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                        }

                        if (intent != null) {
                            // Loading stops before the intent is launched or the fallback is
                            // loaded.
                            view.stopLoading();

                            PackageManager packageManager = context.getPackageManager();
                            // MATCH_DEFAULT_ONLY finds only activities taking CATEGORY_DEFAULT.
                            // With none, browser_fallback_url is loaded in this WebView if the
                            // intent carries it; otherwise nothing is opened.
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (info != null) {
                                context.startActivity(intent);
                            } else {
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                if (fallbackUrl != null) {
                                    Log.i("fallbackurl", fallbackUrl);

                                    view.loadUrl(fallbackUrl);
                                }

                            }
                            // Returning true keeps the WebView from loading the custom-scheme URL
                            // itself.
                            return true;
                        }

                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                }
                return false;
            }

            // Called by WebView on releases before API 24 in place of the request overload; it
            // loads every URL in this WebView, with no custom-scheme handling.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                view.loadUrl(url);
                return false;
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_buy_malaysia, container, false);

        setupWebView(v);

        return v;
    }

    /**
     * Lets the anonymous WebChromeClient reach the progress bar field.
     */
    public static ProgressBar getProgressBar(MarketplaceFragment marketplaceFragment) {
        return marketplaceFragment.progressBar;
    }
}
