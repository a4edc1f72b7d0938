// Stand-in for the Google ads consent library (com.google.ads.consent, not served on Maven Central):
// the user's ad consent status.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
