package com.google.ads.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.evlalor.mylightningtracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The privacy-policy screen and link taps handed to a listener. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ConsentScreensTest {
    /**
     * Passed through exactly, query string included.
     */
    private static final String POLICY = "https://www.developer.example/privacy?t=an-fr-15";

    @Test
    public void webViewLoadsTheGivenUrlWithUpAsBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsentWebView.class).putExtra("consentURL", POLICY);
        ConsentWebView screen = Robolectric.buildActivity(ConsentWebView.class, intent).setup().get();

        WebView webView = screen.findViewById(R.id.webView);
        assertEquals(POLICY, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        assertNotEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        screen.onSupportNavigateUp();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void linkTapGoesToTheListenerOrElseToTheBrowser() {
        final List<String> handled = new ArrayList<>();
        // An array so that the listener lambda can read a value the test changes.
        final boolean[] accept = {true};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView view = new TextView(activity);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        SpannableString text = new SpannableString("Read our privacy policy.");
        // Characters 9 to 23 are "privacy policy": "Read our " is 9 characters long.
        text.setSpan(new URLSpan(POLICY), 9, 23, 0);
        view.setText(text);
        // ArrayList.add returns true, so the listener's answer is accept[0].
        view.setMovementMethod(new InternalLinkMovementMethod(link -> handled.add(link) && accept[0]));

        LinkTaps.tapFirstLink(view);
        assertEquals(List.of(POLICY), handled);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // A declined link gets LinkMovementMethod's default: the link is opened for viewing.
        accept[0] = false;
        LinkTaps.tapFirstLink(view);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(POLICY), opened.getData());
    }
}
