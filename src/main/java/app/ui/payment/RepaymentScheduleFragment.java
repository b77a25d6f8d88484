/*
 * Shows the repayment schedule in a WebView loaded from the URL stored in SessionStore under
 * repayment_schedule_url. setupWebView, called from onCreateView, sets the toolbar title, turns
 * caching off, enables JavaScript and sends the app's session id as a JSESSIONID cookie header
 * when one exists.
 */
package app.ui.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.accountselection.AppFragment;
import app.session.SessionStore;

import java.util.HashMap;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

public class RepaymentScheduleFragment extends AppFragment {


    public final void setupWebView(View view) {
        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.btn_repayment_schedule));
        WebView webView = view.findViewById(R.id.webview);

        HashMap<String, String> headers = new HashMap<>();
        // Without a session id the page is requested with an empty header map, so no cookie is
        // sent.
        if (SessionStore.sessionId != null) {
            headers.put("Cookie", "JSESSIONID=" + SessionStore.sessionId);
        }

        WebSettings webSettings = webView.getSettings();
        // With the no-cache mode and app cache disabled, each opening fetches the schedule again
        // rather than showing a stored copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webSettings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        String url = SessionStore.data.get("repayment_schedule_url");
        webView.loadUrl(url, headers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_repayment_schedule, container, false);
        setupWebView(view);
        return view;
    }
}
