/*
 * Stand-in for Google's consent SDK (not served by any registry): only the members the app calls.
 * Whether the user is inside the EEA is this stand-in's setting: the system property
 * "consent.inEea" ("true" = inside; default outside).
 */
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
