/*
 * Stand-in for Google's consent SDK (not served by any registry): only the members the app calls.
 * Whether the user is inside the EEA is this stand-in's setting: the system property
 * "consent.inEea" ("true" = inside; default outside).
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
