/*
 * Shows a policy page in a WebView. onCreate reads the address from the launching intent's
 * "consentURL" extra, fixes portrait orientation, enables the up button and loads the page. The up
 * button then behaves like back.
 */
package com.google.ads.consent;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.evlalor.mylightningtracker.R;

/** Activity for showing ad provider privacy policy. */
public class ConsentWebView extends AppCompatActivity {
    private WebView webView;

    /** URL to privacy policy. */
    public String consentURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A missing extra leaves consentURL null.
            consentURL = getIntent().getStringExtra("consentURL");
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_webview);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        try {
            // getSupportActionBar() returns null when the theme has no action bar; the catch lets
            // onCreate continue without the up button.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        webView = findViewById(R.id.webView);

        webView.loadUrl(consentURL);

        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks the up action as handled after it has been passed on as a back
        // press.
        onBackPressed();
        return true;
    }
}
