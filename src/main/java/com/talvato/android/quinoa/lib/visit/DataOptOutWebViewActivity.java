/*
 * Shows a web page whose address comes from the launching intent's "url" extra, in a WebView set
 * up with JavaScript, DOM storage and a wide viewport. The page can call back into the app through
 * an object registered under the quinoa_js name: complete() closes the activity, and userOptOut()
 * records the data opt-out and stops the SDK. onCreate must run setupWebView before loading the
 * URL, because the webview field is only assigned there.
 */
package com.talvato.android.quinoa.lib.visit;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.R;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Sense360Internal;
import com.talvato.android.quinoa.lib.Tracer;

/**
 * This activity just displays a WebView with a URL contained in an {@link Intent} Extra with
 * the key "url".
 */
public class DataOptOutWebViewActivity extends AppCompatActivity {

    /**
     * Name under which page scripts reach CustomJavaScriptInterface, for example
     * window.quinoa_js.complete().
     */
    private final static String JS_NAMESPACE = "quinoa_js";
    private static final Tracer TRACER = new Tracer(DataOptOutWebViewActivity.class.getSimpleName());

    private WebView webview;

    private void loadUrlInWebView(String url) {
        webview.loadUrl(url);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupWebView() {
        webview = findViewById(R.id.webView);
        WebSettings webSettings = webview.getSettings();
        // LOAD_NO_CACHE: pages are never loaded from the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webview.setWebViewClient(new CustomWebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(new CustomJavaScriptInterface(), JS_NAMESPACE);
        webview.requestFocus(View.FOCUS_DOWN);
        // Gives the WebView focus on each press or release if it lacks it; returning false leaves
        // the event unconsumed, so the WebView still handles it as usual.
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_opt_out_web_view);

        // Stays empty when the intent has no extras; the key read below is the same one the
        // receiver's onMoreInfoClicked puts the URL under.
        String url = "";

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            url = intent.getStringExtra(ForegroundNotificationEventReceiver.MORE_INFO_URL_KEY);
        }

        setupWebView();
        loadUrlInWebView(url);
    }

    /**
     * Returning false lets the WebView load every URL it navigates to itself, instead of handing
     * the URL to another app.
     */
    private final class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    private final class CustomJavaScriptInterface {
        @JavascriptInterface
        public void complete() {
            TRACER.trace("Complete user");
            DataOptOutWebViewActivity.this.finish();
        }

        @JavascriptInterface
        public void userOptOut() {
            TRACER.trace("Opting out user.");
            // userOptOut stores the opt-out flag before stopping the SDK and does not finish the
            // activity; the page still has to call complete() to close it.
            SdkManager sdkManager = new SdkManager(new QuinoaContext(getApplicationContext()));
            sdkManager.setIsOptedOutOfData(true);
            Sense360Internal.stop(getApplicationContext());
        }
    }

}
