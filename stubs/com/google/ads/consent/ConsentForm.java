// Stand-in for the Google ads consent library (com.google.ads.consent, not served on Maven Central):
// the consent form, here a plain dialog offering the options the builder enabled and a link to the
// app's privacy policy. The link opens the app's ConsentWebView (extra "consentURL") through the
// app's InternalLinkMovementMethod; the chosen status is stored through ConsentInformation.
package com.google.ads.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final URL appPrivacyPolicyURL;
    private final ConsentFormListener listener;
    private final boolean personalizedConsentShown;
    private final boolean nonPersonalizedConsentShown;
    private final boolean adFreeShown;
    private AlertDialog dialog;

    private ConsentForm(Builder builder) {
        context = builder.context;
        appPrivacyPolicyURL = builder.appPrivacyPolicyURL;
        // A null listener makes load and show throw a NullPointerException here; the real form
        // falls back to a listener that does nothing.
        listener = builder.listener;
        personalizedConsentShown = builder.personalizedConsentShown;
        nonPersonalizedConsentShown = builder.nonPersonalizedConsentShown;
        adFreeShown = builder.adFreeShown;
    }

    public static class Builder {
        private final Context context;
        private final URL appPrivacyPolicyURL;
        private ConsentFormListener listener;
        private boolean personalizedConsentShown;
        private boolean nonPersonalizedConsentShown;
        private boolean adFreeShown;

        public Builder(Context context, URL appPrivacyPolicyURL) {
            if (appPrivacyPolicyURL == null) {
                throw new IllegalArgumentException("Must provide valid app privacy policy url to create a ConsentForm");
            }
            this.context = context;
            this.appPrivacyPolicyURL = appPrivacyPolicyURL;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedConsentShown = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedConsentShown = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFreeShown = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }

    /** Prepares the dialog and reports it loaded, or reports why it can't be. */
    public void load() {
        if (!(context instanceof Activity)) {
            listener.onConsentFormError("The consent form needs an Activity to show its dialog.");
            return;
        }
        if (!personalizedConsentShown && !nonPersonalizedConsentShown && !adFreeShown) {
            listener.onConsentFormError("The consent form has no option to offer.");
            return;
        }
        dialog = buildDialog((Activity) context);
        listener.onConsentFormLoaded();
    }

    public void show() {
        if (dialog == null) {
            listener.onConsentFormError("Consent form is not ready to be displayed.");
            return;
        }
        dialog.show();
        listener.onConsentFormOpened();
    }

    private AlertDialog buildDialog(final Activity activity) {
        CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        SpannableStringBuilder text = new SpannableStringBuilder(appName
                + " is free because of ads. Can we use your data to show you ads that are relevant to you? "
                + "You can change your choice later. Learn how we and our ad partners use your data in our ");
        int linkStart = text.length();
        text.append("privacy policy");
        text.setSpan(new URLSpan(appPrivacyPolicyURL.toString()), linkStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append(".");

        TextView message = new TextView(activity);
        int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, 0);
        message.setText(text);
        message.setMovementMethod(new InternalLinkMovementMethod(new InternalLinkMovementMethod.OnLinkClickedListener() {
            @Override
            public boolean onLinkClicked(String link) {
                activity.startActivity(new Intent(activity, ConsentWebView.class).putExtra("consentURL", link));
                return true;
            }
        }));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Your data and ads")
                .setView(message)
                .setCancelable(false);
        if (personalizedConsentShown) {
            builder.setPositiveButton("Yes, show relevant ads", (d, which) -> close(ConsentStatus.PERSONALIZED, false));
        }
        if (nonPersonalizedConsentShown) {
            builder.setNegativeButton("No, show ads that are less relevant", (d, which) -> close(ConsentStatus.NON_PERSONALIZED, false));
        }
        if (adFreeShown) {
            builder.setNeutralButton("Pay for the ad-free version", (d, which) -> close(ConsentStatus.UNKNOWN, true));
        }
        return builder.create();
    }

    private void close(ConsentStatus status, boolean userPrefersAdFree) {
        ConsentInformation.getInstance(context).setConsentStatus(status);
        listener.onConsentFormClosed(status, userPrefersAdFree);
    }
}
