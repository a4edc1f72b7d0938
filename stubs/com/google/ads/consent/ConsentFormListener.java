// Stand-in for the Google ads consent library (com.google.ads.consent, not served on Maven Central):
// the callbacks of a ConsentForm.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    /**
     * All four are abstract here, unlike the real class, whose callbacks have empty bodies.
     */
    public abstract void onConsentFormLoaded();

    public abstract void onConsentFormOpened();

    public abstract void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);

    public abstract void onConsentFormError(String reason);
}
