/*
 * Web page viewer that loads one fixed home page with JavaScript enabled and keeps every followed
 * link inside its own WebView. Page load progress drives the window's progress indicator, and load
 * errors show a short toast carrying the error description. The back key walks the WebView history
 * before falling back to the default handling, which leaves the activity. The lifecycle overrides
 * only log and then delegate to the superclass.
 */
package com.zendera.tcaudio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zendera.tcaudio.R;
import com.zendera.tcaudio.util.Logger;

public class OfficialWebsiteActivity extends Activity {
    private static String logTag = OfficialWebsiteActivity.class.getSimpleName();

    private static String homeUrl = "http://player-blog.example/p/player.html";

    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Activity activity = this;

        // FEATURE_PROGRESS has to be requested before setContentView; requestFeature throws once
        // content has been set.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_officialwebsite);

        webView = (WebView) findViewById(R.id.officialwebsite_webview);

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports progress from 0 to 100 while Activity.setProgress expects 0 to
                // 10000, so a progress of 50 becomes 5000.
                activity.setProgress(progress * 100);
            }
        });
        // One client keeps links in this view and reports loading errors.
        webView.setWebViewClient(new SameViewWebClient() {
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Logger.showToast(activity, "로딩오류" + description, Toast.LENGTH_SHORT);
            }
        });

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.loadUrl(homeUrl);
    }

    /**
     * Loading the URL in the same view and returning true keeps navigation here instead of handing
     * the link to another app.
     */
    private class SameViewWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            webView.loadUrl(url);
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        Logger.logInfo(logTag, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through page history; only when there is none left does the default
        // handling run, which normally finishes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        Logger.logInfo(logTag, "onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.logInfo(logTag, "onResume()");
        super.onResume();
    }
}
