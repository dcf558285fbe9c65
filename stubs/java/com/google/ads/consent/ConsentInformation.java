/*
 * Stand-in for Google's consent SDK (not served by any registry): only the members the app calls.
 * Whether the user is inside the EEA is this stand-in's setting: the system property
 * "consent.inEea" ("true" = inside; default outside).
 */
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;
    ConsentStatus status = ConsentStatus.UNKNOWN;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return Boolean.getBoolean("consent.inEea");
    }

    /** Inside the EEA the status stays UNKNOWN until the form reports the user's choice. */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        if (publisherIds == null || publisherIds.length == 0) {
            listener.onFailedToUpdateConsentInfo("no publisher id");
            return;
        }
        listener.onConsentInfoUpdated(isRequestLocationInEeaOrUnknown() ? status : ConsentStatus.PERSONALIZED);
    }
}
